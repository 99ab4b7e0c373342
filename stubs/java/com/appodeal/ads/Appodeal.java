/*
 * Imitates Appodeal's static ad API with settings that do nothing; unlike the SDK, which loads
 * over the network and calls back later, cache reports a native failure at once on the caller's
 * thread and ignores count.
 */
package com.appodeal.ads;

import android.app.Activity;

import com.appodeal.ads.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Appodeal ad SDK, which no registry here serves. An ad service is not rebuilt:
 * this accepts the app's settings and loads no ads. A native cache request is answered with
 * onNativeFailedToLoad, no native ad arrives, no interstitial is ever loaded, and showing one
 * answers false.
 */
public class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int NATIVE = 512;

    private static NativeCallbacks nativeCallbacks;

    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void setAutoCacheNativeIcons(boolean autoCache) {
    }

    public static void setAutoCacheNativeMedia(boolean autoCache) {
    }

    public static void setNativeAdType(Native.NativeAdType type) {
    }

    public static void setTesting(boolean testing) {
    }

    public static void setLogLevel(Log.LogLevel level) {
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
        nativeCallbacks = callbacks;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static void cache(Activity activity, int adTypes, int count) {
        if ((adTypes & NATIVE) != 0 && nativeCallbacks != null) {
            nativeCallbacks.onNativeFailedToLoad();
        }
    }

    public static List<NativeAd> getNativeAds(int count) {
        return new ArrayList<>();
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }

    static void onNativeClicked(NativeAd nativeAd) {
        if (nativeCallbacks != null) {
            nativeCallbacks.onNativeClicked(nativeAd);
        }
    }
}
