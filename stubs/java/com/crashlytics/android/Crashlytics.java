package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-report kit, which no registry here serves. A crash-report
 * service is not rebuilt: this accepts the app's calls and sends nothing.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
    }
}
