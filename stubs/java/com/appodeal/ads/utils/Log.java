package com.appodeal.ads.utils;

/**
 * Stand-in for the Appodeal SDK's log settings, which no registry here serves.
 */
public class Log {

    /**
     * Only none exists here; the SDK's enum also has debug and verbose.
     */
    public enum LogLevel {
        none
    }
}
