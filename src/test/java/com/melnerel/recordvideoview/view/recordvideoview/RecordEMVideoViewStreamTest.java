/*
 * Robolectric tests for RecordEMVideoView's recording path. One test plays a local HLS playlist
 * served by the JDK HttpServer and captures the bytes through the view's onSourceOpened and
 * onSourceRead callbacks. The others call those callbacks directly with fake 188-byte packets,
 * then start and stop recording and wait for RecordEventsListener events. Each wait loop idles the
 * Robolectric main looper and sleeps briefly, so posted results get delivered while other work
 * goes on.
 */
package com.melnerel.recordvideoview.view.recordvideoview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordEMVideoViewStreamTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hlsSegmentsReachTheViewThroughTheRenderBuildersDataSource() throws Exception {
        // 376 bytes is two 188-byte packets per segment. Each segment has its own fill value, so a
        // mix-up shows in the comparison.
        byte[] seg0 = new byte[376], seg1 = new byte[376];
        Arrays.fill(seg0, (byte) 1);
        Arrays.fill(seg1, (byte) 2);
        // Port 0 lets the system pick a free port, which is read back when building the playlist
        // URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An ENDLIST playlist of two 2-second segments, so playback reaches completion instead of
        // waiting for more.
        serve(server, "/live.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes("UTF-8"));
        serve(server, "/seg0.ts", seg0);
        serve(server, "/seg1.ts", seg1);
        server.start();

        final Map<String, ByteArrayOutputStream> received = new ConcurrentHashMap<>();
        final RecordEMVideoView view = new RecordEMVideoView(RuntimeEnvironment.getApplication()) {
            // Buffer for the segment opened most recently; reads append to it, so only one source
            // can be open at a time for the capture to be right.
            private ByteArrayOutputStream current;

            @Override
            public void onSourceOpened(DataSpec dataSpec, long openLength, DataSource source) {
                // super is called first, so the view's own handling still runs before the test
                // records anything.
                super.onSourceOpened(dataSpec, openLength, source);
                current = new ByteArrayOutputStream();
                received.put(dataSpec.uri.getLastPathSegment(), current);
            }

            @Override
            public void onSourceRead(byte[] buffer, int offset, int readLength, int bytesRead, DataSource source) {
                super.onSourceRead(buffer, offset, readLength, bytesRead, source);
                // A read can return -1 at end of input, and that must not be written.
                if (bytesRead > 0) {
                    current.write(buffer, offset, bytesRead);
                }
            }
        };
        final AtomicBoolean prepared = new AtomicBoolean(), completed = new AtomicBoolean();
        view.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                prepared.set(true);
                // Playback starts only once the stream is prepared.
                view.start();
            }
        });
        view.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                completed.set(true);
            }
        });
        try {
            view.setVideoURI(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/live.m3u8"));
            // Up to 10 s: each pass runs the posted main-thread work, then sleeps 10 ms so loading
            // can progress.
            for (long end = System.currentTimeMillis() + 10000; !completed.get() && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } finally {
            // In finally, so a timeout still releases the player and the port before the asserts
            // fail.
            view.stopPlayback();
            server.stop(0);
        }

        assertTrue(prepared.get());
        assertTrue(completed.get());
        // Keyed by last path segment, so each segment's bytes are compared on their own.
        assertArrayEquals(seg0, received.get("seg0.ts").toByteArray());
        assertArrayEquals(seg1, received.get("seg1.ts").toByteArray());
    }

    @Test
    public void aStopWithAnOpenSegmentFinishesOnItsOwnViewWhenANewerViewExists() throws Exception {
        RecordEMVideoView first = new RecordEMVideoView(RuntimeEnvironment.getApplication());
        // A second view is constructed and never used; it only has to exist and be newer than
        // first.
        new RecordEMVideoView(RuntimeEnvironment.getApplication());
        Events events = new Events();
        first.setRecordEventsListener(events);
        first.startRecord(tmp.newFolder("out"), tmp.newFolder("tmp"));
        // Opens a segment by hand and feeds it one packet, leaving it open when stopRecord runs.
        first.onSourceOpened(new DataSpec(Uri.parse("http://127.0.0.1/seg0.ts")), 188, null);
        first.onSourceRead(packet(1), 0, 188, 188, null);
        first.stopRecord();

        // Advances the looper clock by 6 s, so work posted with a delay also runs.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertTrue(events.ended);
    }

    @Test
    public void cachedSegmentsWithEqualModificationTimesAreMergedInTheOrderTheyPlayed() throws Exception {
        RecordEMVideoView view = new RecordEMVideoView(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            // Each segment is opened, fed one packet whose fill is its index, and closed. The 5 ms
            // sleep puts them apart in time.
            view.onSourceOpened(new DataSpec(Uri.parse("http://127.0.0.1/seg" + i + ".ts")), 188, null);
            view.onSourceRead(packet(i), 0, 188, 188, null);
            view.onSourceClosed(null);
            Thread.sleep(5);
        }
        // A directory may list its files in any order.
        File tmpDir = new File(tmp.getRoot(), "tmp") {
            @Override
            public File[] listFiles() {
                File[] files = super.listFiles();
                Arrays.sort(files, Collections.reverseOrder());
                return files;
            }
        };
        Events events = new Events();
        view.setRecordEventsListener(events);
        view.startRecord(tmp.newFolder("out"), tmpDir);
        // After startRecord, every file in tmpDir gets the same modification time, so sorting by
        // time cannot recover the order either.
        for (File file : tmpDir.listFiles()) {
            file.setLastModified(1500000000000L);
        }
        view.stopRecord();
        // Waits up to 10 s for onRecordSaved to set the merged file.
        for (long end = System.currentTimeMillis() + 10000; events.saved == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            expected.write(packet(i));
        }
        // Packets 0, 1, 2 is the order the segments were played.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(events.saved.toPath()));
    }

    /**
     * Fills first and then writes the 4-byte header over the start, so the fill value survives
     * only in the payload.
     */
    private static byte[] packet(int fill) {
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) fill);
        p[0] = 0x47;
        p[1] = 0x01;
        p[2] = 0x00;
        p[3] = 0x10;
        return p;
    }

    /**
     * The fields are volatile so that values set by callbacks are seen by the polling test loop.
     */
    private static class Events implements RecordEMVideoView.RecordEventsListener {
        volatile boolean ended;
        volatile File saved;

        @Override public void onRecordStarted() { }
        @Override public void onRecordSaved(File recordedFile) { saved = recordedFile; }
        @Override public void onRecordFailed(Exception e) { }
        @Override public void onRecordStopped() { }
        @Override public void onRecordEnded() { ended = true; }
        @Override public void onMergeStarted() { }
        @Override public void onMergeEnded() { }
        @Override public void onRecordReset() { }
    }

    /**
     * Answers every request to the path with status 200, a fixed content length and the same body.
     */
    private static void serve(HttpServer server, String path, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
    }
}
