/*
 * Plain Serializable value for one schedule entry, holding a title, start and stop timestamps and
 * icons, with no ORMLite annotations.
 */
package otv.zedtema.video.db.ormlite.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TvProgram implements Serializable {

    private String id;
    private String title;
    /**
     * Boxed Longs, so either timestamp can be null and unboxing it into a long would throw.
     */
    private Long stop_time_ts;
    private Long start_time_ts;
    private ArrayList<String> icon;

    /**
     * Stop time is passed before start time.
     */
    public TvProgram(String title, Long stop_time_ts, Long start_time_ts,
                     ArrayList<String> icon) {
        this.title = title;
        this.stop_time_ts = stop_time_ts;
        this.start_time_ts = start_time_ts;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Long getStopTimeTs() {
        return stop_time_ts;
    }

    public Long getStartTimeTs() {
        return start_time_ts;
    }

    public ArrayList<String> getIcon() {
        return icon;
    }

}
