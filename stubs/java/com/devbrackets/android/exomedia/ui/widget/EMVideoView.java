/*
 * Imitates the view's playback control with no surface or decoder: the scale type is kept but
 * never applied, and start and pause only flip a flag that the loader thread waits on, whereas
 * ExoMedia drives a real player and rescales the video.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.devbrackets.android.exomedia.core.builder.HlsRenderBuilder;
import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

/**
 * Stand-in for ExoMedia 3.1's EMVideoView, which no registry here serves. A video player is not
 * rebuilt: this view decodes and draws nothing. Its render builder loads the stream's data (see
 * HlsRenderBuilder); prepared, completion and errors reach the listeners on the main thread.
 * start, pause, stopPlayback and isPlaying keep a plain state; a paused stream loads no further
 * segments, and stopPlayback stops loading.
 */
public class EMVideoView extends View {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object playLock = new Object();
    private boolean playing;
    private HlsRenderBuilder renderBuilder;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private ScaleType scaleType = ScaleType.FIT_CENTER;

    public EMVideoView(Context context) {
        super(context);
    }

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EMVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EMVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /** Plays the HLS stream at the URI; null stops the current one. */
    public void setVideoURI(Uri uri) {
        String userAgent = "EMVideoView / Android " + Build.VERSION.RELEASE + " / " + Build.MODEL;
        setVideoURI(uri, uri == null ? null : new HlsRenderBuilder(getContext(), userAgent, uri.toString(), null, AudioManager.STREAM_MUSIC));
    }

    public void setVideoURI(Uri uri, HlsRenderBuilder renderBuilder) {
        release();
        this.renderBuilder = renderBuilder;
        if (renderBuilder != null) {
            renderBuilder.buildRenderers(new LoaderPlayer(renderBuilder));
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        // Stored only; nothing here reads it, while ExoMedia rescales the video surface when it is
        // set.
        this.scaleType = scaleType;
    }

    public void start() {
        synchronized (playLock) {
            playing = true;
            playLock.notifyAll();
        }
    }

    public void pause() {
        synchronized (playLock) {
            playing = false;
        }
    }

    public boolean isPlaying() {
        synchronized (playLock) {
            return playing;
        }
    }

    public void stopPlayback() {
        pause();
        release();
    }

    private void release() {
        if (renderBuilder != null) {
            renderBuilder.cancel();
            renderBuilder = null;
        }
    }

    /** Passes the loader's reports of one render builder on to the main thread while it is current. */
    private class LoaderPlayer implements HlsRenderBuilder.Player {

        private final HlsRenderBuilder builder;

        LoaderPlayer(HlsRenderBuilder builder) {
            this.builder = builder;
        }

        @Override
        public void awaitPlaying() throws InterruptedException {
            synchronized (playLock) {
                while (!playing) {
                    playLock.wait();
                }
            }
        }

        @Override
        public void onPrepared() {
            deliver(new Runnable() {
                @Override
                public void run() {
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared();
                    }
                }
            });
        }

        @Override
        public void onCompletion() {
            deliver(new Runnable() {
                @Override
                public void run() {
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion();
                    }
                }
            });
        }

        @Override
        public void onError(Exception e) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    if (onErrorListener != null) {
                        onErrorListener.onError();
                    }
                }
            });
        }

        private void deliver(final Runnable report) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (renderBuilder == builder) {
                        report.run();
                    }
                }
            });
        }
    }
}
