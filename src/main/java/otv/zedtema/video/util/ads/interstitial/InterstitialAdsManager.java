package otv.zedtema.video.util.ads.interstitial;

import android.app.Activity;
import android.os.Bundle;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;

import otv.zedtema.video.util.AnalyticsHelper;

/**
 * Shows Appodeal interstitials over an activity. An ad on screen is remembered, also across the
 * activity's recreation, so that no second one is shown over it.
 */
public class InterstitialAdsManager {

    private static final String AD_SHOWING_KEY = "interstitial_ad_showing";

    private static final String AD_ID = "appodeal_interstitial";

    private final Activity activity;

    /**
     * Set from the result of Appodeal.show and cleared only in onInterstitialClosed; saved and
     * restored, so a recreated activity does not try a second ad while one is on screen.
     */
    private boolean adShowing;

    /**
     * Reflects the kind of the latest loaded ad, as reported to onInterstitialLoaded.
     */
    private boolean precacheLoaded;

    public InterstitialAdsManager(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        // Without saved state the flag starts false.
        this.adShowing = savedInstanceState != null
                && savedInstanceState.getBoolean(AD_SHOWING_KEY, false);
        // The callbacks are registered through a static call on every construction.
        Appodeal.setInterstitialCallbacks(new AdCallbacks());
    }

    public void saveInstanceState(Bundle outState) {
        outState.putBoolean(AD_SHOWING_KEY, adShowing);
    }

    /**
     * Shows the loaded interstitial. A precache ad (the cheaper one Appodeal loads first) is shown
     * only when allowPrecache is true. Returns true when an ad is being shown; the activity is
     * resumed when it is closed.
     */
    public boolean showAd(boolean allowPrecache) {
        if (adShowing || !Appodeal.isLoaded(Appodeal.INTERSTITIAL)
                || (precacheLoaded && !allowPrecache)) {
            return false;
        }
        // If Appodeal declines to show, the flag stays false and a later call may try again.
        adShowing = Appodeal.show(activity, Appodeal.INTERSTITIAL);
        return adShowing;
    }

    private class AdCallbacks implements InterstitialCallbacks {
        @Override
        public void onInterstitialLoaded(boolean isPrecache) {
            // Overwritten on every load, so a full ad loaded after a precache one lifts the
            // allowPrecache restriction.
            precacheLoaded = isPrecache;
        }

        @Override
        public void onInterstitialFailedToLoad() {
        }

        @Override
        public void onInterstitialShown() {
            AnalyticsHelper.trackAdShown(AD_ID);
        }

        @Override
        public void onInterstitialClicked() {
        }

        @Override
        public void onInterstitialClosed() {
            adShowing = false;
        }
    }
}
