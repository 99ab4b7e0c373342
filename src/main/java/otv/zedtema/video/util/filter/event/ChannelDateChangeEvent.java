/*
 * Posted by FilterManager.setChannelDate with the changed channel id as key.
 */
package otv.zedtema.video.util.filter.event;

public class ChannelDateChangeEvent extends BaseFilterEvent {

    public ChannelDateChangeEvent(String key) {
        super(key);
    }
}
