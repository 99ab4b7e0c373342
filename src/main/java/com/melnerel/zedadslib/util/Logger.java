/*
 * Tag-bound wrapper over Android logging, gated by a level. NONE suppresses everything, BASIC
 * allows info messages, and FULL also prints error stack traces. A logger built with only a tag
 * starts at NONE.
 */
package com.melnerel.zedadslib.util;

import android.util.Log;

public class Logger {

    public static enum LogLevel {
        NONE(0),
        BASIC(1),
        FULL(2);
        private int value;

        LogLevel(int value) {
            this.value = value;
        }
    }

    private LogLevel level;

    private final String tag;

    public Logger(String tag) {
        this(tag, LogLevel.NONE);
    }

    public Logger(String tag, LogLevel level) {
        setLevel(level);
        this.tag = tag;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public void info(String message) {
        if (isLoggable()) {
            Log.i(tag, message);
        }
    }

    private boolean isLoggable() {
        // Only NONE is excluded, so a null level counts as loggable.
        return !LogLevel.NONE.equals(level);
    }

    public void logError(Throwable throwable) {
        // Stack traces go to standard error through printStackTrace, not through the tag.
        if (isFullLogging()) {
            throwable.printStackTrace();
        }
    }

    private boolean isFullLogging() {
        return LogLevel.FULL.equals(level);
    }
}
