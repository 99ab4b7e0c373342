/*
 * Wraps each data source the HLS render builder creates in a pass-through DataSource that reports
 * creation, open, read and close to an optional listener. Every call is forwarded to the
 * superclass's source and its result returned unchanged. The listener is read at each call, so it
 * can be set or replaced at any time, but sources created before it is set miss onSourceCreated.
 */
package com.melnerel.recordvideoview;

import android.content.Context;

import com.devbrackets.android.exomedia.core.builder.HlsRenderBuilder;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.TransferListener;

import java.io.IOException;

@SuppressWarnings("unused")
public class CacheDataSourceHlsRenderBuilder extends HlsRenderBuilder {

    private DataSourceListener listener;

    public CacheDataSourceHlsRenderBuilder(Context context, String userAgent, String url, MediaDrmCallback drmCallback, int downloadKbs) {
        super(context, userAgent, url, drmCallback, downloadKbs);
    }

    @SuppressWarnings("unused")
    public void setDataSourceListener(DataSourceListener listener) {
        this.listener = listener;
    }

    @Override
    protected DataSource createDataSource(Context context, TransferListener bufferListener, String userAgent) {
        CacheUriDataSource dataSource = new CacheUriDataSource(super.createDataSource(context, bufferListener, userAgent));
        if (listener != null) {
            listener.onSourceCreated(dataSource);
        }
        return dataSource;
    }

    /**
     * An inner class, not static, so every wrapper reads the builder's current listener.
     */
    private class CacheUriDataSource implements DataSource {
        private final DataSource upstream;

        CacheUriDataSource(DataSource actualDataSource) {
            this.upstream = actualDataSource;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // The listener hears of the open only after upstream.open returns; if it throws,
            // nothing is reported.
            long length = upstream.open(dataSpec);
            if (listener != null) {
                listener.onSourceOpened(dataSpec, length, this);
            }
            return length;
        }

        @Override
        public void close() throws IOException {
            // Closes upstream first, so the listener is told only after the source is closed, and
            // not at all if closing throws.
            upstream.close();
            if (listener != null) {
                listener.onSourceClosed(this);
            }
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            // The result, which may be ExoPlayer's end-of-input value, reaches the listener as
            // bytesRead beside the requested length; when positive, only that many bytes from
            // offset hold new data.
            int read = upstream.read(bytes, offset, length);
            if (listener != null) {
                listener.onSourceRead(bytes, offset, length, read, this);
            }
            return read;
        }
    }

    public interface DataSourceListener {
        void onSourceCreated(DataSource source);

        void onSourceOpened(DataSpec dataSpec, long openLength, DataSource source);

        void onSourceClosed(DataSource source);

        void onSourceRead(byte[] bytes, int offset, int length, int bytesRead, DataSource source);
    }
}
