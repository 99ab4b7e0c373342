package com.devbrackets.android.exomedia.listener;

/**
 * Stand-in for ExoMedia 3.1's OnErrorListener, which no registry here serves: told on the main
 * thread when loading a stream fails. Returns whether the error was handled.
 */
public interface OnErrorListener {
    boolean onError();
}
