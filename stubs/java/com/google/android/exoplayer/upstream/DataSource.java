/*
 * The open, read and close calls that DefaultUriDataSource implements.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer r1's DataSource, which no registry here serves: a source that is opened on
 * a DataSpec, read until it answers -1 and then closed. close() is called even when open() threw.
 */
public interface DataSource {

    /** Returns the length of the data, or -1 when it is not known. */
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;

    /** Returns the number of bytes read, or -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;
}
