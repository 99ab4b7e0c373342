package otv.zedtema.video.common;

import com.android.vending.billing.InAppBillingServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's Google Play services under Robolectric. Robolectric takes this class
 * (Test + the manifest's application name, on the test class path) in place of App: the
 * advertising-id service that the analytics library binds is declared unbindable, as on a device
 * without Play services, and the store's billing service is its stand-in (unpaid); then App starts
 * whole.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        InAppBillingServiceStandIn.register(this);
        super.onCreate();
    }
}
