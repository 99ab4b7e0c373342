/*
 * Holds the native ads that the Appodeal SDK loads and hands them to the screen that shows them.
 * cacheAds clears the held list and asks the SDK to load. The inner callback object, registered in
 * the constructor, refills the list on load and drops an ad once it is clicked, and it forwards
 * both events to the optional AppodealNativeAdManagerCallbacks. The single nativeAds list is the
 * state that the outer and inner class share.
 */
package otv.zedtema.video.util.ads.nativead;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import otv.zedtema.video.util.Logger;

public class AppodealNativeAdManager {

    private static final String TAG = "AppodealNativeAdManager";

    private final Activity activity;
    private AppodealNativeAdManagerCallbacks callbacks;

    private List<NativeAd> nativeAds;

    public AppodealNativeAdManager(Activity activity) {
        this.activity = activity;
        nativeAds = new ArrayList<NativeAd>();
        // The SDK reports load and click results to this object, and that is what fills nativeAds.
        Appodeal.setNativeCallbacks(new AppodealNativeCallbacks());
    }

    public void setCallbacks(AppodealNativeAdManagerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void cacheAds(int count) {
        if (count <= 0) {
            return;
        }
        log("Caching native ad: " + count);
        // Old ads are released from their views before new ones are requested.
        clearAds();
        Appodeal.cache(activity, Appodeal.NATIVE, count);
    }

    private void clearAds() {
        unregisterViews();
        nativeAds.clear();
    }

    public void unregisterViews() {
        for (NativeAd ad : nativeAds) {
            ad.unregisterViewForInteraction();
        }
    }

    public int getAdCount() {
        return nativeAds.size();
    }

    /**
     * Views are unregistered first so the caller can register the chosen ads again. With 5 held
     * and count 3, random indices are drawn and repeats skipped until 3 distinct ads are picked.
     * With 2 held and count 3, the whole held list comes back as a read-only view. A count of zero
     * or less gives an empty list when any ads are held.
     */
    public List<NativeAd> getRandomAds(int count) {
        unregisterViews();
        List<NativeAd> list = nativeAds;
        if (list.size() > count) {
            list = new ArrayList<>(count);
            Random random = new Random();
            while (list.size() < count) {
                NativeAd ad = nativeAds.get(random.nextInt(nativeAds.size()));
                if (list.contains(ad)) {
                    continue;
                }
                list.add(ad);
            }
        }
        return Collections.unmodifiableList(list);
    }

    private void log(String message) {
        Logger.logTagged(TAG, message);
    }

    private class AppodealNativeCallbacks implements NativeCallbacks {
        @Override
        public void onNativeLoaded() {
            // The local list shadows the field, hence the qualified outer reference below. The
            // listener is still told when the SDK returns null.
            List<NativeAd> nativeAds = Appodeal.getNativeAds(512);
            int count = nativeAds != null ? nativeAds.size() : 0;
            log("Loaded: " + count);
            if (nativeAds != null) {
                clearAds();
                AppodealNativeAdManager.this.nativeAds.addAll(nativeAds);
            }
            if (AppodealNativeAdManager.this.callbacks != null) {
                AppodealNativeAdManager.this.callbacks.onAdsLoaded(nativeAds);
            }
        }

        @Override
        public void onNativeFailedToLoad() {
            log("Failed to load");
        }

        @Override
        public void onNativeShown(NativeAd nativeAd) {
            log("Shown");
        }

        @Override
        public void onNativeClicked(NativeAd nativeAd) {
            log("Clicked");
            // This is the outer field, so a clicked ad is not handed out again.
            nativeAds.remove(nativeAd);
            nativeAd.unregisterViewForInteraction();
            if (AppodealNativeAdManager.this.callbacks != null) {
                AppodealNativeAdManager.this.callbacks.onAdClicked(nativeAd);
            }
        }
    }

    public interface AppodealNativeAdManagerCallbacks {

        void onAdClicked(NativeAd ad);

        void onAdsLoaded(List<NativeAd> nativeAds);
    }
}
