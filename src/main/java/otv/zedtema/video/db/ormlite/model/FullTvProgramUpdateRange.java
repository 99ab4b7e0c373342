/*
 * ORMLite entity that records, for one TV channel, a time interval with a start and an end plus
 * the time it was last synced. Nothing in the table is unique, so several ranges can exist for the
 * same channel. The interval and sync time are held in plain longs with no checks, so nothing
 * enforces that the start lies before the end.
 */
package otv.zedtema.video.db.ormlite.model;

import com.j256.ormlite.field.DatabaseField;

public class FullTvProgramUpdateRange {

    public static final String COLUMN_CHANNEL_INTERVAL_START = "intervalStart";
    public static final String COLUMN_CHANNEL_INTERVAL_END = "intervalEnd";
    public static final String COLUMN_CHANNEL_ID = "tvChannel";

    /**
     * Generated by ORMLite on create; it is 0 on an instance that has not been saved.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = COLUMN_CHANNEL_INTERVAL_START)
    private long timeIntervalStart;

    @DatabaseField(columnName = COLUMN_CHANNEL_INTERVAL_END)
    private long timeIntervalEnd;

    @DatabaseField
    private long lastSyncTime;

    /**
     * Set only through the constructor, since there is no setter, so a range keeps the channel it
     * was built with.
     */
    @DatabaseField(foreign = true, columnName = COLUMN_CHANNEL_ID)
    private TvChannel tvChannel;

    public FullTvProgramUpdateRange() {
        // ORMLite needs a no-arg constructor
    }

    public FullTvProgramUpdateRange(long timeIntervalStart, long timeIntervalEnd, long lastSyncTime, TvChannel tvChannel) {
        this.timeIntervalStart = timeIntervalStart;
        this.timeIntervalEnd = timeIntervalEnd;
        this.lastSyncTime = lastSyncTime;
        this.tvChannel = tvChannel;
    }

    public long getTimeIntervalStart() {
        return timeIntervalStart;
    }

    public long getTimeIntervalEnd() {
        return timeIntervalEnd;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public TvChannel getTvChannel() {
        return tvChannel;
    }

    /**
     * These setters change only the in-memory object; a DAO update is needed to write the new
     * values back to the table.
     */
    public void setTimeIntervalStart(long timeIntervalStart) {
        this.timeIntervalStart = timeIntervalStart;
    }

    public void setTimeIntervalEnd(long timeIntervalEnd) {
        this.timeIntervalEnd = timeIntervalEnd;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
