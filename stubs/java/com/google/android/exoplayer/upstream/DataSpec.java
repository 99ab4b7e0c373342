/*
 * Keeps only the URI.
 */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer r1's DataSpec, which no registry here serves: the URI that a data source
 * is opened on.
 */
public class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
