/*
 * Immutable bus event: all four values are fixed by the constructor.
 */
package otv.zedtema.video.eventbus.event.network;

/**
 * Posted when the guide of one channel has been synced for the interval from startTime to
 * endTime (millis).
 */
public class TvProgramSyncEvent {

    /**
     * False when the sync failed; the channel and interval still identify the request, so a
     * subscriber can match the event to the guide it is waiting for.
     */
    private final boolean success;
    private final String channelId;
    private final long startTime;
    private final long endTime;

    public TvProgramSyncEvent(boolean success, String channelId, long startTime, long endTime) {
        this.success = success;
        this.channelId = channelId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getChannelId() {
        return channelId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
