/*
 * ORMLite entity for one program in a TV channel's schedule, with a foreign channel, an optional
 * foreign category, start and stop timestamps and a serialized icon list. The constructor fills
 * only the descriptive fields, so the channel and category are attached afterwards through their
 * setters before the row is created.
 */
package otv.zedtema.video.db.ormlite.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

public class FullTvProgram {

    /**
     * Column names shared by the annotations below, so queries built with these constants match
     * the table's columns.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CHANNEL_ID = "tvChannel";
    public static final String COLUMN_START_TIME = "startTimeTs";
    public static final String COLUMN_STOP_TIME = "stopTimeTs";
    public static final String COLUMN_CATEGORY_ID = "categoryId";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private long id;

    /**
     * Channel, start time and stop time together form one unique combination, so inserting a
     * second program with the same channel and both times fails with a constraint error.
     */
    @DatabaseField(foreign = true, uniqueCombo = true, columnName = COLUMN_CHANNEL_ID)
    private TvChannel tvChannel;

    @DatabaseField
    private String title;

    @DatabaseField(uniqueCombo = true, columnName = COLUMN_START_TIME)
    private long startTimeTs;

    @DatabaseField(uniqueCombo = true, columnName = COLUMN_STOP_TIME)
    private long stopTimeTs;

    @DatabaseField
    private String fullDescription;

    /**
     * DataType.SERIALIZABLE writes the whole list as one Java-serialized blob, so the database
     * cannot filter or search by individual icon entries.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> icon;

    @DatabaseField(foreign = true, columnName = COLUMN_CATEGORY_ID)
    private FullTvProgramCategory category;

    public FullTvProgram() {
        // ORMLite needs a no-arg constructor
    }

    /**
     * Note the argument order: stop time comes before start time, which is the reverse of the
     * field order in the table.
     */
    public FullTvProgram(String title, long stopTimeTs, long startTimeTs,
                         String fullDescription, ArrayList<String> icon) {
        this.title = title;
        this.stopTimeTs = stopTimeTs;
        this.startTimeTs = startTimeTs;
        this.fullDescription = fullDescription;
        this.icon = icon;
    }

    public void setTvChannel(TvChannel tvChannel) {
        this.tvChannel = tvChannel;
    }

    /**
     * Stays 0 on a new instance until ORMLite assigns the generated id when the row is created.
     */
    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getStopTime() {
        return stopTimeTs;
    }

    public long getStartTime() {
        return startTimeTs;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public ArrayList<String> getIcon() {
        return icon;
    }

    public TvChannel getTvChannel() {
        return tvChannel;
    }

    public void setCategory(FullTvProgramCategory category) {
        this.category = category;
    }

    public FullTvProgramCategory getCategory() {
        return category;
    }

}
