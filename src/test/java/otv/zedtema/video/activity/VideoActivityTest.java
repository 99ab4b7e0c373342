/*
 * Exercises VideoActivity, the full-screen player, against the server of the StandInBackend rule.
 * It covers playback with the current programme, switching channels, recovery through the error
 * dialog after the server drops, the test channel's one-time rating dialog, and recording to .mp4
 * or .ts. open() first has ApiManager fetch channels into the database and waits for all four,
 * then starts the activity with the channel's remote id under EXTRA_URL and waits for it to play.
 * ShadowYandexMetrica captures rating reports in a static list that close() clears. The recording
 * tests wrap the video view's events listener by reflection to keep a copy of the merged stream;
 * one test covers ConversionNotificationManager on its own.
 */
package otv.zedtema.video.activity;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerel.recordvideoview.view.recordvideoview.RecordEMVideoView;
import com.yandex.metrica.YandexMetrica;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import otv.zedtema.video.R;
import otv.zedtema.video.StandInBackend;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.fragment.ChannelVideoFragment;
import otv.zedtema.video.network.ApiManager;
import otv.zedtema.video.stubserver.BackendServer;
import otv.zedtema.video.util.video.ConversionNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric applies shadows only to instrumented classes, so the analytics package has to be
 * listed for ShadowYandexMetrica to take effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoActivityTest.ShadowYandexMetrica.class, instrumentedPackages = "com.yandex.metrica")
public class VideoActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;
    private ChannelVideoFragment fragment;
    private RecordEMVideoView videoView;
    /**
     * Filled by the listener installed in record() with a copy of the merged stream that the view
     * reports saved; REPLACE_EXISTING lets each recording overwrite it.
     */
    private final File merged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "merged.ts");

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ShadowYandexMetrica.events.clear();
    }

    @Test
    public void playsTheChannelAndShowsItsCurrentProgram() throws Exception {
        open("101");

        final TextView title = (TextView) activity.findViewById(R.id.videoActivityCurrentProgramTitleTv);
        final List<String> programs = Arrays.asList("Новости", "Следствие", "Большой фильм", "Утреннее шоу");
        // Which programme is current depends on the clock, so any of the four served titles is
        // accepted.
        StandInBackend.await(() -> programs.contains(title.getText().toString()));
    }

    @Test
    public void forwardAndBackSwitchToTheNextAndPreviousChannel() throws Exception {
        open("101");
        List<TvChannel> channels = OrmliteDatabaseManager.getInstance(activity).getChannels();
        int index = 0;
        // Finds where channel 101 sits in stored order; the loop assumes it is present and would
        // run past the end otherwise.
        while (!channels.get(index).getRemoteId().equals("101")) {
            index++;
        }

        activity.findViewById(R.id.videoActivityForwardButtonIv).performClick();
        // Forward must go to the next stored channel, wrapping through the modulo: with four
        // channels and 101 at index 3, (3 + 1) % 4 expects index 0.
        awaitPlaying(channels.get((index + 1) % channels.size()).getRemoteId());
        activity.findViewById(R.id.videoActivityBackButtonIv).performClick();
        awaitPlaying("101");
    }

    @Test
    public void okInTheErrorDialogPlaysTheChannelAgain() throws Exception {
        open("102");
        // The port is kept so the server can be restarted at the address the app already uses.
        int port = backend.server.getPort();
        backend.server.stop();
        // Losing the server makes playback fail, and the activity must show an AlertDialog with
        // the unknown-error message.
        StandInBackend.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_video_dialog_message_unknown),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        backend.server = BackendServer.start(port);
        // OK must restart playback: the view first stops, then plays channel 102 again, and the
        // activity stays open with the dialog gone.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInBackend.await(() -> !videoView.isPlaying());
        awaitPlaying("102");
        assertTrue(!activity.isFinishing() && !dialog.isShowing());
    }

    @Test
    public void testChannelAsksForARatingOnceAndReportsTheAnswer() throws Exception {
        open("1");
        // 61 seconds of looper time pass the one-minute mark; the extra idle runs work posted
        // while the clock advanced, so the dialog is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);

        ListView list = (ListView) dialog.getView().findViewById(android.R.id.list);
        // Item 1 is the answer reported as Good; answering must also remove the dialog.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Диалог оценки тестового канала: Оценка Тестовый канал Good"), ShadowYandexMetrica.events);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        // Replaying the same channel restarts the minute, and after it passes the dialog must not
        // be asked again.
        fragment.playChannel(fragment.getChannel());
        awaitPlaying("1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void recordingIsConvertedToAnMp4WithTheRecordedFrames() throws Exception {
        open("101");
        final File dir = record();
        StandInBackend.await(() -> dated(dir, "mp4") != null);

        int frames = 0;
        byte[] data = Files.readAllBytes(merged.toPath());
        // Walks the merged file in 188-byte MPEG-TS packets and counts those that begin a video
        // PES packet, one per frame.
        for (int i = 0; i + 188 <= data.length; i += 188) {
            // The payload starts after the 4-byte header, plus the adaptation field when bit 0x20
            // of byte 3 is set: one length byte and that many bytes, so a length of 7 puts the
            // payload at i + 12.
            int payload = i + 4 + ((data[i + 3] & 0x20) != 0 ? 1 + (data[i + 4] & 0xff) : 0);
            // Bit 0x40 of byte 1 marks the start of a payload unit; the payload must open with the
            // 00 00 01 start code and a stream id from 0xE0 to 0xEF, the MPEG video range, and the
            // bound keeps the four reads inside the packet.
            if ((data[i + 1] & 0x40) != 0 && payload + 4 <= i + 188 && data[payload] == 0 && data[payload + 1] == 0
                    && data[payload + 2] == 1 && (data[payload + 3] & 0xf0) == 0xe0) {
                frames++;
            }
        }
        // At least ten frames must have been captured in the three seconds recorded.
        assertTrue(frames >= 10);
        DemuxerTrackMeta video = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(dated(dir, "mp4"))).getVideoTrack().getMeta();
        // Conversion must keep every frame: the MP4 video track has as many frames as PES starts
        // were counted, and its duration is frames times 0.2, so 15 frames give 3.0.
        assertEquals(frames, video.getTotalFrames());
        assertEquals(frames * 0.2, video.getTotalDuration(), 0.001);
        // No .ts file may be left in the folder once the MP4 is written.
        assertEquals(0, dir.listFiles((d, name) -> name.endsWith(".ts")).length);
    }

    @Test
    public void recordingIsKeptAsTsWhenThatFormatIsChosen() throws Exception {
        // commit() writes synchronously, so the format is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("rec_output_format", "ts").commit();
        open("101");
        final File dir = record();
        StandInBackend.await(() -> dated(dir, "ts") != null);

        byte[] data = Files.readAllBytes(dated(dir, "ts").toPath());
        // A kept .ts must be a whole number of 188-byte packets, more than one, beginning with the
        // sync byte 0x47.
        assertTrue(data.length > 188 && data.length % 188 == 0 && data[0] == 0x47);
        assertEquals(0, dir.listFiles((d, name) -> name.endsWith(".mp4")).length);
    }

    @Test
    public void cancellingTheFirstOfTwoConversionsCancelsThatOne() throws Exception {
        final List<String> cancelled = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        new ConversionNotificationManager(RuntimeEnvironment.getApplication(), "first.ts", () -> cancelled.add("first")).start();
        // The first notification is captured before the second conversion adds its own.
        Notification first = shadowOf(notifications).getAllNotifications().get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        new ConversionNotificationManager(RuntimeEnvironment.getApplication(), "second.ts", () -> cancelled.add("second")).start();
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());

        // Sending the first notification's delete intent must run only the first callback, so each
        // notification's intent has to be tied to its own conversion.
        first.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("first"), cancelled);
    }

    /**
     * Records three seconds of the playing channel; answers the recordings folder. A copy of the
     * merged .ts is kept in merged when the view reports it saved.
     */
    private File record() throws Exception {
        // eventsListener is not accessible from outside, so reflection reads the current listener
        // and replaces it with a proxy.
        Field field = RecordEMVideoView.class.getDeclaredField("eventsListener");
        field.setAccessible(true);
        final Object listener = field.get(videoView);
        field.set(videoView, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RecordEMVideoView.RecordEventsListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRecordSaved")) {
                        Files.copy(((File) args[0]).toPath(), merged.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    return method.invoke(listener, args);
                }));
        // Storage permission is granted up front so the recording button starts recording
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.videoFragmentRecRootLl).performClick();
        // The stop control being shown confirms that recording has begun.
        assertTrue(activity.findViewById(R.id.videoFragmentStopRecRootLl).isShown());
        // The three seconds are measured in wall-clock time, so the wait depends on real elapsed
        // time rather than on looper time.
        final long end = System.currentTimeMillis() + 3000;
        StandInBackend.await(() -> System.currentTimeMillis() > end);
        activity.findViewById(R.id.videoFragmentStopRecRootLl).performClick();
        // Recordings are expected in a folder named after app_name_en under external storage.
        return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name_en));
    }

    /** The recording moved to its dated name, dd:MM:yyyy_HH:mm.ext. */
    private static File dated(File dir, final String extension) {
        // Matches two-digit fields separated by colons, a four-digit field and the given
        // extension; null comes back when the folder does not exist, when no file matches yet, or
        // when more than one does.
        File[] files = dir.listFiles((d, name) -> name.matches("\\d\\d:\\d\\d:\\d{4}_\\d\\d:\\d\\d\\." + extension));
        return files != null && files.length == 1 ? files[0] : null;
    }

    private void open(String channelId) throws Exception {
        ApiManager.getInstance(RuntimeEnvironment.getApplication()).fetchChannels();
        // Starting before all four channels are stored could leave the requested one missing.
        StandInBackend.await(() -> OrmliteDatabaseManager.getInstance(RuntimeEnvironment.getApplication()).countChannels() == 4);
        controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra(VideoActivity.EXTRA_URL, channelId)).setup();
        activity = controller.get();
        fragment = (ChannelVideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.videoActivityChannelVideoFragment);
        videoView = (RecordEMVideoView) activity.findViewById(R.id.video_view);
        awaitPlaying(channelId);
    }

    private void awaitPlaying(final String channelId) throws Exception {
        // Both conditions must hold together, so a view still playing the previous channel does
        // not count.
        StandInBackend.await(() -> videoView.isPlaying() && channelId.equals(fragment.getChannel().getRemoteId()));
    }

    /** Keeps the events that the app reports to analytics. */
    @Implements(YandexMetrica.class)
    public static class ShadowYandexMetrica {

        /**
         * Static so the shadow's static method can reach it; it outlives a test and must be
         * cleared, as close() and TabletMainActivityTest do.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected static void reportEvent(String name, Map<String, Object> params) {
            // Only rating events are kept, each as the event name followed by the channel and the
            // chosen item, the form the assertions expect.
            if (name.contains("тестового канала: Оценка")) {
                events.add(name + " " + params.get("Канал") + " " + params.get("Выбранный пункт"));
            }
        }
    }
}
