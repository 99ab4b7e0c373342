package com.appodeal.ads;

/**
 * Stand-in for the Appodeal SDK's native ad callbacks, which no registry here serves. The stand-in
 * loads no ads, so only onNativeFailedToLoad and, for a NativeAd made by a test, onNativeClicked
 * are ever called.
 */
public interface NativeCallbacks {
    void onNativeLoaded();

    void onNativeFailedToLoad();

    void onNativeShown(NativeAd nativeAd);

    void onNativeClicked(NativeAd nativeAd);
}
