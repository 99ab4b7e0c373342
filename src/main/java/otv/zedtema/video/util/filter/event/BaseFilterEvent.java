/*
 * Base filter change event; FilterManager passes the channel id as key.
 */
package otv.zedtema.video.util.filter.event;

public abstract class BaseFilterEvent {

    private final String key;

    public BaseFilterEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
