/*
 * Event object holding only the int request code given at construction.
 */
package otv.zedtema.video.eventbus.event.permission;

public class PermissionRequestFinishEvent {
    private final int requestCode;

    public PermissionRequestFinishEvent(int requestCode) {
        this.requestCode = requestCode;
    }
}
