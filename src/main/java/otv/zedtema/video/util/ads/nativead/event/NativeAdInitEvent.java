/*
 * Marker event for native ad setup; it carries no data.
 */
package otv.zedtema.video.util.ads.nativead.event;

public class NativeAdInitEvent {

    public NativeAdInitEvent() {}
}
