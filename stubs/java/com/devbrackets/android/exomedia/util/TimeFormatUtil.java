/*
 * Turns milliseconds into minutes and seconds: 123000 gives 02:03, 3723000 gives 1:02:03.
 */
package com.devbrackets.android.exomedia.util;

import java.util.Locale;

/**
 * Stand-in for ExoMedia 3.1's TimeFormatUtil, which no registry here serves: formats a time in
 * milliseconds as minutes and seconds, with hours in front when there are any ("1:02:03", "02:03").
 */
public class TimeFormatUtil {

    public static String formatMs(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
