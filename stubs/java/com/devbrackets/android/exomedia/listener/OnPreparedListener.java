package com.devbrackets.android.exomedia.listener;

/**
 * Stand-in for ExoMedia 3.1's OnPreparedListener, which no registry here serves: told on the main
 * thread once the first segment of a stream has been loaded.
 */
public interface OnPreparedListener {
    void onPrepared();
}
