/*
 * Event object holding only the int request code given at construction.
 */
package otv.zedtema.video.eventbus.event.permission;

public class PermissionRequestStartEvent {

    private final int requestCode;

    public PermissionRequestStartEvent(int requestCode) {
        this.requestCode = requestCode;
    }
}
