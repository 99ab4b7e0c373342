/*
 * Imitates only the builder's loading: drmCallback and streamType are accepted and ignored, while
 * ExoMedia uses them for the DRM session and the audio renderer.
 */
package com.devbrackets.android.exomedia.core.builder;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.TrackData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

/**
 * Stand-in for ExoMedia 3.1's HlsRenderBuilder (on ExoPlayer r1), which no registry here serves.
 * A player is not rebuilt: this builds no renderers and decodes nothing, but it loads an HLS
 * stream's data as the player's loader does, on a "Loader:HLS" thread. The playlist at the URI is
 * fetched through a plain source; a master playlist's first variant, the refreshes of a live media
 * playlist and every segment go through the source that createDataSource returns, each opened,
 * read until it answers -1 and closed, even when the open failed.
 */
public class HlsRenderBuilder {

    /** What the loader tells its player, on the loader thread. */
    public interface Player {
        /** Blocks while playback is paused. */
        void awaitPlaying() throws InterruptedException;

        void onPrepared();

        void onCompletion();

        void onError(Exception e);
    }

    private final Context context;
    private final String userAgent;
    private final String uri;
    private volatile boolean cancelled;
    private Thread loader;

    public HlsRenderBuilder(Context context, String userAgent, String uri, MediaDrmCallback drmCallback, int streamType) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    protected DataSource createDataSource(Context context, TransferListener transferListener, String userAgent) {
        return new DefaultUriDataSource(context, transferListener, userAgent, true);
    }

    /** Starts loading: prepared after the first segment, then more segments while playing. */
    public void buildRenderers(final Player player) {
        loader = new Thread("Loader:HLS") {
            @Override
            public void run() {
                try {
                    load(player);
                } catch (InterruptedException e) {
                    // cancelled
                } catch (Exception e) {
                    if (!cancelled) {
                        player.onError(e);
                    }
                }
            }
        };
        loader.start();
    }

    public void cancel() {
        cancelled = true;
        if (loader != null) {
            loader.interrupt();
        }
    }

    private void load(Player player) throws Exception {
        DataSource dataSource = createDataSource(context, null, userAgent);
        Uri playlistUri = Uri.parse(uri);
        Playlist playlist = parse(load(new DefaultUriDataSource(context, null, userAgent, true), playlistUri));
        // Only the first variant is ever loaded here; ExoPlayer's HLS source chooses and switches
        // variants by bandwidth.
        if (playlist.hasMasterPlaylist()) {
            playlistUri = resolve(playlistUri, playlist.getMasterPlaylist().getPlaylists().get(0).getUri());
            playlist = parse(load(dataSource, playlistUri));
        }
        boolean prepared = false;
        long nextSequence = Long.MIN_VALUE;
        while (!cancelled) {
            MediaPlaylist media = playlist.getMediaPlaylist();
            long sequence = media.getMediaSequenceNumber();
            for (TrackData track : media.getTracks()) {
                if (sequence >= nextSequence) {
                    if (prepared) {
                        // Waiting for play before each later segment means nothing is buffered
                        // ahead while paused, whereas ExoPlayer keeps filling its buffer while
                        // paused.
                        player.awaitPlaying();
                    }
                    load(dataSource, resolve(playlistUri, track.getUri()));
                    if (cancelled) {
                        return;
                    }
                    nextSequence = sequence + 1;
                    if (!prepared) {
                        prepared = true;
                        player.onPrepared();
                    }
                }
                sequence++;
            }
            if (!media.isOngoing()) {
                player.onCompletion();
                return;
            }
            // A live playlist is fetched again after half its target duration.
            Thread.sleep(Math.max(1, media.getTargetDuration()) * 500L);
            player.awaitPlaying();
            playlist = parse(load(dataSource, playlistUri));
        }
    }

    private byte[] load(DataSource dataSource, Uri uri) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        try {
            dataSource.open(new DataSpec(uri));
            int read;
            while (!cancelled && (read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                data.write(buffer, 0, read);
            }
        } finally {
            dataSource.close();
        }
        return data.toByteArray();
    }

    private static Playlist parse(byte[] data) throws Exception {
        return new PlaylistParser(new ByteArrayInputStream(data), Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT).parse();
    }

    private static Uri resolve(Uri base, String reference) {
        return Uri.parse(URI.create(base.toString()).resolve(reference).toString());
    }
}
