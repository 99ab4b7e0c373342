package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer r1's TransferListener, which no registry here serves. The app only hands
 * it on to a data source; the player stand-in measures no bandwidth, so it has no members.
 */
public interface TransferListener {
}
