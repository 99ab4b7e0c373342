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
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordEMVideoViewStreamTest {

    @Test
    public void hlsSegmentsReachTheViewThroughTheRenderBuildersDataSource() throws Exception {
        byte[] seg0 = new byte[376], seg1 = new byte[376];
        Arrays.fill(seg0, (byte) 1);
        Arrays.fill(seg1, (byte) 2);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/live.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes("UTF-8"));
        serve(server, "/seg0.ts", seg0);
        serve(server, "/seg1.ts", seg1);
        server.start();

        final Map<String, ByteArrayOutputStream> received = new ConcurrentHashMap<>();
        final RecordEMVideoView view = new RecordEMVideoView(RuntimeEnvironment.getApplication()) {
            private ByteArrayOutputStream current;

            @Override
            public void onSourceOpened(DataSpec dataSpec, long openLength, DataSource source) {
                super.onSourceOpened(dataSpec, openLength, source);
                current = new ByteArrayOutputStream();
                received.put(dataSpec.uri.getLastPathSegment(), current);
            }

            @Override
            public void onSourceRead(byte[] buffer, int offset, int readLength, int bytesRead, DataSource source) {
                super.onSourceRead(buffer, offset, readLength, bytesRead, source);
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
            for (long end = System.currentTimeMillis() + 10000; !completed.get() && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } finally {
            view.stopPlayback();
            server.stop(0);
        }

        assertTrue(prepared.get());
        assertTrue(completed.get());
        assertArrayEquals(seg0, received.get("seg0.ts").toByteArray());
        assertArrayEquals(seg1, received.get("seg1.ts").toByteArray());
    }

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
