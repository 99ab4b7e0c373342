package com.devbrackets.android.exomedia.listener;

/**
 * Stand-in for ExoMedia 3.1's OnCompletionListener, which no registry here serves: told on the
 * main thread when the last segment of a stream that ends (#EXT-X-ENDLIST) has been loaded.
 */
public interface OnCompletionListener {
    void onCompletion();
}
