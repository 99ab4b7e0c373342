/*
 * Immutable event carrying an API version, a float set once at construction.
 */
package otv.zedtema.video.eventbus.event.network;

public class ApiInitializationEvent {

    private final float apiVersion;

    public ApiInitializationEvent(float apiVersion) {
        this.apiVersion = apiVersion;
    }

    public float getApiVersion() {
        return apiVersion;
    }
}
