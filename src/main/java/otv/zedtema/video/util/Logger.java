/*
 * Gives a single place for logging: messages are dropped, and exceptions reach Crashlytics only
 * when logExceptionIfEnabled is called with true.
 */
package otv.zedtema.video.util;

import com.crashlytics.android.Crashlytics;

public class Logger {
    public static final String OTV_TAG = "O-tv";

    public static void logMessage(String message) {
        logTagged(OTV_TAG, message);
    }

    public static void logTagged(String tag, String message) {
        // Intentionally does nothing
    }

    public static void logException(Exception exception) {
        // Passes false, so exceptions logged through here are not sent to Crashlytics.
        logExceptionIfEnabled(exception, false);
    }

    public static void logExceptionIfEnabled(Exception exception, boolean withCrashlytics) {
        if (withCrashlytics) {
            Crashlytics.logException(exception);
        }
    }
}
