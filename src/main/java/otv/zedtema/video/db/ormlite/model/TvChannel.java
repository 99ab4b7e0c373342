/*
 * TV channel row for ORMLite keyed by the remote id. Its short programme list is kept as one
 * serialized ArrayList column, while the full programme and its update ranges sit in other tables
 * reached through foreign collections, which ORMLite fills only when the channel is read through a
 * DAO. Column names are fixed by constants so the schema and queries use the same strings.
 */
package otv.zedtema.video.db.ormlite.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.ArrayList;

public class TvChannel {

    /**
     * Public so queries elsewhere can name this column; the other column constants are private and
     * used only inside this class.
     */
    public static final String COLUMN_ID = "remoteId";

    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_LOGO_URL = "logoUrl";
    private static final String COLUMN_TV_PROGRAM = "tvprogram";
    private static final String COLUMN_FULL_TV_PROGRAM = "fullTvProgram";
    private static final String COLUMN_FULL_TV_PROGRAM_UR = "fullTvProgramUpdateRanges";
    private static final String COLUMN_FROM_SERVER = "fromServer";

    @DatabaseField(id = true, generatedId = false, columnName = COLUMN_ID)
    private String remoteId;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_LOGO_URL)
    private String logoUrl;

    /**
     * Serialized as a whole, so its elements must be Serializable, and changing their class can
     * make rows stored earlier unreadable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = COLUMN_TV_PROGRAM)
    private ArrayList<TvProgram> tvprogram;

    @ForeignCollectionField(columnName = COLUMN_FULL_TV_PROGRAM)
    private ForeignCollection<FullTvProgram> fullTvProgram;

    @ForeignCollectionField(columnName = COLUMN_FULL_TV_PROGRAM_UR)
    private ForeignCollection<FullTvProgramUpdateRange> fullTvProgramUpdateRanges;

    @DatabaseField(columnName = COLUMN_FROM_SERVER)
    private boolean fromServer;

    public TvChannel() {
        // ORMLite needs a no-arg constructor
    }

    /**
     * Leaves both foreign collections null; they exist only on channels loaded by ORMLite.
     */
    public TvChannel(String remoteId, String name, String logoUrl,
                     ArrayList<TvProgram> tvprogram, boolean fromServer) {
        this.remoteId = remoteId;
        this.name = name;
        this.logoUrl = logoUrl;
        this.tvprogram = tvprogram;
        this.fromServer = fromServer;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public ArrayList<TvProgram> getTvProgram() {
        return tvprogram;
    }

    public ForeignCollection<FullTvProgram> getFullTvProgram() {
        return fullTvProgram;
    }

    public ForeignCollection<FullTvProgramUpdateRange> getFullTvProgramUpdateRanges() {
        return fullTvProgramUpdateRanges;
    }

    public boolean isFromServer() {
        return fromServer;
    }

}
