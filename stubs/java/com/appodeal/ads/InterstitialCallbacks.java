package com.appodeal.ads;

/**
 * Stand-in for the Appodeal SDK's interstitial listener (see Appodeal): the callbacks the app
 * implements. The stand-in loads no interstitial, so none of them is called.
 */
public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShown();

    void onInterstitialClicked();

    void onInterstitialClosed();
}
