package otv.zedtema.video.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerel.recordvideoview.view.recordvideoview.RecordEMVideoView;
import com.yandex.metrica.YandexMetrica;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoActivityTest.ShadowYandexMetrica.class, instrumentedPackages = "com.yandex.metrica")
public class VideoActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;
    private ChannelVideoFragment fragment;
    private RecordEMVideoView videoView;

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
        StandInBackend.await(() -> programs.contains(title.getText().toString()));
    }

    @Test
    public void forwardAndBackSwitchToTheNextAndPreviousChannel() throws Exception {
        open("101");
        List<TvChannel> channels = OrmliteDatabaseManager.getInstance(activity).getChannels();
        int index = 0;
        while (!channels.get(index).getRemoteId().equals("101")) {
            index++;
        }

        activity.findViewById(R.id.videoActivityForwardButtonIv).performClick();
        awaitPlaying(channels.get((index + 1) % channels.size()).getRemoteId());
        activity.findViewById(R.id.videoActivityBackButtonIv).performClick();
        awaitPlaying("101");
    }

    @Test
    public void okInTheErrorDialogPlaysTheChannelAgain() throws Exception {
        open("102");
        int port = backend.server.getPort();
        backend.server.stop();
        StandInBackend.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_video_dialog_message_unknown),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        backend.server = BackendServer.start(port);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInBackend.await(() -> !videoView.isPlaying());
        awaitPlaying("102");
        assertTrue(!activity.isFinishing() && !dialog.isShowing());
    }

    @Test
    public void testChannelAsksForARatingOnceAndReportsTheAnswer() throws Exception {
        open("1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);

        ListView list = (ListView) dialog.getView().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Диалог оценки тестового канала: Оценка Тестовый канал Good"), ShadowYandexMetrica.events);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        fragment.playChannel(fragment.getChannel());
        awaitPlaying("1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    private void open(String channelId) throws Exception {
        ApiManager.getInstance(RuntimeEnvironment.getApplication()).fetchChannels();
        StandInBackend.await(() -> OrmliteDatabaseManager.getInstance(RuntimeEnvironment.getApplication()).countChannels() == 4);
        controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra(VideoActivity.EXTRA_URL, channelId)).setup();
        activity = controller.get();
        fragment = (ChannelVideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.videoActivityChannelVideoFragment);
        videoView = (RecordEMVideoView) activity.findViewById(R.id.video_view);
        awaitPlaying(channelId);
    }

    private void awaitPlaying(final String channelId) throws Exception {
        StandInBackend.await(() -> videoView.isPlaying() && channelId.equals(fragment.getChannel().getRemoteId()));
    }

    /** Keeps the events that the app reports to analytics. */
    @Implements(YandexMetrica.class)
    public static class ShadowYandexMetrica {

        static final List<String> events = new ArrayList<>();

        @Implementation
        protected static void reportEvent(String name, Map<String, Object> params) {
            if (name.contains("тестового канала: Оценка")) {
                events.add(name + " " + params.get("Канал") + " " + params.get("Выбранный пункт"));
            }
        }
    }
}
