package com.appodeal.ads;

/**
 * Stand-in for the Appodeal SDK's native ad settings, which no registry here serves.
 */
public class Native {

    /**
     * Only NoVideo exists here; the SDK's enum also has Auto and Video.
     */
    public enum NativeAdType {
        NoVideo
    }
}
