/*
 * Starts the app's ad, analytics and crash reporting libraries when the process is created, and
 * stores the first run time once. It also wires a single listener to both foreground changes and
 * network responses. That listener notes whether a successful response arrived while the app was
 * in the foreground, and reports this flag when the app goes to the background.
 */
package otv.zedtema.video.common;

import android.support.multidex.MultiDexApplication;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.Native;
import com.appodeal.ads.utils.Log;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.sjl.util.Foreground;
import com.yandex.metrica.YandexMetrica;
import com.melnerel.zedadslib.network.ZedAdsManager;
import com.melnerel.zedadslib.util.Logger;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import otv.zedtema.video.R;
import otv.zedtema.video.network.ApiManager;
import otv.zedtema.video.network.RequestsInterceptor;
import otv.zedtema.video.util.AnalyticsHelper;
import otv.zedtema.video.util.prefs.PromoPreferencesManager;

public class App extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        configureAppodeal();

        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        YandexMetrica.activate(getApplicationContext(), getString(R.string.yandex_metrica_api_key));
        YandexMetrica.enableActivityAutoTracking(this);

        // A stored value of 0 means no run has been recorded, so the time is set on the first
        // launch and kept after that.
        if (PromoPreferencesManager.getInstance(this).getFirstRunTime() == 0) {
            PromoPreferencesManager.getInstance(this).setFirstRunTime(System.currentTimeMillis());
        }

        Fabric.with(this, new Crashlytics());

        // Foreground must be initialized first, because the logger's constructor reads
        // Foreground.get() to learn the current state.
        Foreground.init(this);
        final ForegroundAndRequestsEventLogger eventLogger = new ForegroundAndRequestsEventLogger();
        Foreground.get().addListener(eventLogger);
        // The same object receives request callbacks from the API manager, which is how onSuccess
        // sees responses.
        getApiManager().setRequestsListener(eventLogger);

        configureZedAds();
    }

    private void configureAppodeal() {
        // The second ad type flag is passed as a raw value
        Appodeal.setAutoCache(Appodeal.INTERSTITIAL, false);
        Appodeal.setAutoCache(128, false);
        Appodeal.setAutoCacheNativeIcons(false);
        Appodeal.setAutoCacheNativeMedia(false);
        Appodeal.setNativeAdType(Native.NativeAdType.NoVideo);
        Appodeal.setTesting(false);
        Appodeal.setLogLevel(Log.LogLevel.none);
    }

    private void configureZedAds() {
        ZedAdsManager.init(getApplicationContext(), "YOUR_ZEDADS_APP_ID", "YOUR_ZEDADS_API_KEY");
        ZedAdsManager zedAdsManager = ZedAdsManager.getInstance();
        // In milliseconds: 20 min is 1200000, 1 min is 60000 and 30 min is 1800000.
        zedAdsManager.setCampaignsMinFetchInterval(TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES));
        zedAdsManager.setCampaignsRetryInterval(TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
        zedAdsManager.setNoCampaignsUpdateInterval(TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES));
        zedAdsManager.setMaxRetries(1);
        zedAdsManager.setBannerShowLimit(1);
        zedAdsManager.setLogLevel(Logger.LogLevel.NONE);
    }

    private ApiManager getApiManager() {
        return ApiManager.getInstance(getApplicationContext());
    }

    /**
     * Keeps a flag per foreground session: onForeground clears responseLogged, the first
     * successful response while in the foreground sets it, and onBackground reports it. Example:
     * open the app, two requests succeed, go to the background, and true is reported. Reopen with
     * no requests, go to the background, and false is reported.
     */
    private static class ForegroundAndRequestsEventLogger implements Foreground.Listener, RequestsInterceptor.RequestsListener {

        private boolean inForeground;
        private boolean responseLogged;

        public ForegroundAndRequestsEventLogger() {
            resetSession();
            inForeground = Foreground.get().isForeground();
        }

        private void resetSession() {
            responseLogged = false;
        }

        @Override
        public void onForeground() {
            inForeground = true;
            resetSession();
            AnalyticsHelper.trackAppOpened();
        }

        @Override
        public void onBackground() {
            inForeground = false;
            AnalyticsHelper.trackAppLifecycleState(responseLogged);
        }

        @Override
        public void onRequest(Request request) {
        }

        @Override
        public void onSuccess(Response response) {
            // Responses that arrive while the app is in the background do not count toward the
            // session.
            if (!inForeground) {
                return;
            }
            if (responseLogged) {
                return;
            }
            responseLogged = true;
        }

        @Override
        public void onFailure(Response response) {
        }
    }

}
