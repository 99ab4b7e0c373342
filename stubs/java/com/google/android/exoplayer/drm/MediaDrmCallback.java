package com.google.android.exoplayer.drm;

/**
 * Stand-in for ExoPlayer r1's DRM callback, which no registry here serves. The app passes null
 * for it and plays no protected streams, so it has no members.
 */
public interface MediaDrmCallback {
}
