/*
 * Streams a URI through java.net; open() returns the connection's content length, which is -1 when
 * unknown.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for ExoPlayer r1's DefaultUriDataSource, which no registry here serves: reads a URI
 * (http, https or file) through java.net, sending the given user agent. An HTTP answer outside
 * 2xx fails the open.
 */
public class DefaultUriDataSource implements DataSource {

    private final String userAgent;
    private URLConnection connection;
    private InputStream input;

    /**
     * Context, listener and redirect flag are ignored, so the listener hears no transfers, unlike
     * ExoPlayer, which reports them.
     */
    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent,
                                boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        connection = new URL(dataSpec.uri.toString()).openConnection();
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setRequestProperty("User-Agent", userAgent);
            int code = http.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + dataSpec.uri);
            }
        }
        input = connection.getInputStream();
        return connection.getContentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return input.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        try {
            if (input != null) {
                input.close();
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            input = null;
            connection = null;
        }
    }
}
