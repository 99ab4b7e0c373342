/*
 * Drives TabletMainActivity through Robolectric against the server of the StandInBackend rule. It
 * checks that the launcher hands off to this screen on a wide display, that a tapped channel plays
 * in the embedded ChannelVideoFragment with its programmes listed, and that the stretch button
 * starts VideoActivity. It also checks that the rate prompt and the test channel's rating dialog
 * each appear only once. Every test except the launcher one calls open() first, which builds the
 * activity and caches the controller, activity and player fragment; close() later winds the
 * controller down. JobSchedulerStandIn is reset before and after each test so jobs scheduled in
 * one test are not seen by the next.
 */
package otv.zedtema.video.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerel.recordvideoview.view.recordvideoview.RecordEMVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.StandInBackend;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.db.ormlite.model.TvProgram;
import otv.zedtema.video.fragment.ChannelVideoFragment;
import otv.zedtema.video.fragment.RateDialogFragment;
import otv.zedtema.video.start.JobSchedulerStandIn;
import otv.zedtema.video.util.prefs.PromoPreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The class-level shadow list applies to every test; a test that declares its own shadows replaces
 * this list and must name JobSchedulerStandIn again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobSchedulerStandIn.class)
public class TabletMainActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    /**
     * Set only by open(), so it stays null in the launcher test, which is why close() checks it
     * before tearing down.
     */
    private ActivityController<TabletMainActivity> controller;
    private TabletMainActivity activity;
    private ChannelVideoFragment player;

    @Before
    public void freshJobScheduler() {
        JobSchedulerStandIn.reset();
    }

    @After
    public void close() {
        if (controller != null) {
            // Pausing, stopping and destroying in that order runs the teardown callbacks, so
            // playback and fragments from one test do not outlive it.
            controller.pause().stop().destroy();
        }
        JobSchedulerStandIn.reset();
    }

    /**
     * The sw600dp qualifier makes Robolectric report a smallest width of 600dp, the tablet case in
     * which MainActivity is expected to start this screen.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void theLauncherHandsOverToThisScreenOnATablet() {
        // Only create() is run, so the handoff and the finish must both happen during onCreate.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(TabletMainActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aTappedChannelPlaysInThePlayerAndItsProgramsAreShown() throws Exception {
        open();
        final ListView channels = (ListView) fragmentView(R.id.mainActivityChannelsListFragment, R.id.list);
        // The backend serves four channels; the one at index 1 has remote id "1", the channel the
        // rating test later taps.
        StandInBackend.await(() -> channels.getAdapter() != null && channels.getAdapter().getCount() == 4);
        assertEquals("1", ((TvChannel) channels.getAdapter().getItem(1)).getRemoteId());
        // The embedded player gets the channel ready paused; its play button starts it.
        awaitPreparedAndPlay(((TvChannel) channels.getAdapter().getItem(0)).getRemoteId());

        // Calling performItemClick with a row from getView for position 3 and id 3 fires the
        // list's item listener as a tap would, without needing laid-out children.
        channels.performItemClick(channels.getAdapter().getView(3, null, channels), 3, 3);
        assertEquals("103", ((TvChannel) channels.getAdapter().getItem(3)).getRemoteId());
        awaitPreparedAndPlay("103");
        // The tapped row must stay checked, so the list shows which channel is playing.
        assertEquals(3, channels.getCheckedItemPosition());

        final RecyclerView programs = (RecyclerView) fragmentView(R.id.mainActivityChannelProgramFragment, R.id.list);
        // Waiting for more than one item makes the loop below check a filled programme list rather
        // than a single row.
        StandInBackend.await(() -> programs.getAdapter() != null && programs.getAdapter().getItemCount() > 1);
        for (int i = 0; i < programs.getAdapter().getItemCount(); i++) {
            // Every programme of channel 103 must be titled Комедия or Драма; titles are read
            // through programTitle, which binds its own holder for each position.
            assertTrue(Arrays.asList("Комедия", "Драма").contains(programTitle(programs, i)));
        }
    }

    @Test
    public void theStretchButtonOpensTheChannelFullScreenAtOnceWhenNoAdIsShown() throws Exception {
        open();
        // The player picks a channel by itself once the list loads; the test only needs whichever
        // one it chose.
        StandInBackend.await(() -> player.getChannel() != null);
        String channelId = player.getChannel().getRemoteId();

        // With no ad shown, a single click must start VideoActivity at once, passing the playing
        // channel's remote id under EXTRA_URL.
        activity.findViewById(R.id.videoStretchIb).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(channelId, started.getStringExtra(VideoActivity.EXTRA_URL));
    }

    @Test
    public void theRatePromptIsShownOnceAndRateOpensTheStorePage() throws Exception {
        // Setting the rate-requested flag before the activity is built makes RateDialogFragment
        // appear on the first start.
        PromoPreferencesManager.getInstance(RuntimeEnvironment.getApplication()).setRateRequested(true);
        open();
        RateDialogFragment prompt = ratePrompt();
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work posted by the click, so the store intent has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=otv.zedtema.video"), store.getData());

        // Cycling pause, stop, restart, start and resume replays the start-up callbacks; the
        // prompt must not come back and the flag must now be cleared.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ratePrompt());
        assertFalse(PromoPreferencesManager.getInstance(activity).isRateRequested());
    }

    /**
     * This list replaces the class-level one, so JobSchedulerStandIn is repeated next to the
     * analytics shadow; instrumentedPackages lets Robolectric apply the shadow to YandexMetrica.
     */
    @Test
    @Config(shadows = {JobSchedulerStandIn.class, VideoActivityTest.ShadowYandexMetrica.class},
            instrumentedPackages = "com.yandex.metrica")
    public void theTestChannelAsksForARatingOnceAfterPlayingAMinute() throws Exception {
        // events is a static list shared with VideoActivityTest, which clears it only in its own
        // close(), so it is emptied here before anything is reported.
        VideoActivityTest.ShadowYandexMetrica.events.clear();
        open();
        final ListView channels = (ListView) fragmentView(R.id.mainActivityChannelsListFragment, R.id.list);
        StandInBackend.await(() -> channels.getAdapter() != null && channels.getAdapter().getCount() == 4);
        channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1);
        awaitPreparedAndPlay("1");
        // Idling 61 seconds of looper time carries playback of channel "1" past one minute without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView answers = (ListView) dialog.getView().findViewById(android.R.id.list);
        // Item 1 of the answers is the choice that the report records as Good.
        answers.performItemClick(answers.getAdapter().getView(1, null, answers), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Диалог оценки тестового канала: Оценка Тестовый канал Good"),
                VideoActivityTest.ShadowYandexMetrica.events);

        // Two clicks on the switch button pause and resume playback; a further 61 seconds must not
        // bring the dialog back, since it has already been answered.
        activity.findViewById(R.id.switch_button).performClick();
        activity.findViewById(R.id.switch_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void channelOneAloneIsListedAndHandedToThePlayer() throws Exception {
        // With the server stopped, the database is the only source of channels, so the list must
        // hold exactly the one row inserted below.
        backend.server.stop();
        OrmliteDatabaseManager.getInstance(RuntimeEnvironment.getApplication()).insertChannels(
                Collections.singletonList(new TvChannel("1", "Тестовый канал", null, new ArrayList<TvProgram>(), true)));
        open();
        final ListView channels = (ListView) fragmentView(R.id.mainActivityChannelsListFragment, R.id.list);
        StandInBackend.await(() -> channels.getAdapter() != null);
        assertEquals(1, channels.getAdapter().getCount());
        assertEquals("1", player.getChannel().getRemoteId());
    }

    private void open() {
        // setup() runs create, start, postCreate, resume and visible, so the fragments are
        // attached and their views exist by the time they are looked up.
        controller = Robolectric.buildActivity(TabletMainActivity.class).setup();
        activity = controller.get();
        player = (ChannelVideoFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.mainActivityChannelVideoFragment);
    }

    private android.view.View fragmentView(int fragmentId, int viewId) {
        // Throws NullPointerException if the fragment is not attached or has no view yet.
        return activity.getSupportFragmentManager().findFragmentById(fragmentId).getView().findViewById(viewId);
    }

    /**
     * Scans all attached fragments instead of looking one up by tag; null means no prompt is
     * showing.
     */
    private RateDialogFragment ratePrompt() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RateDialogFragment) {
                return (RateDialogFragment) fragment;
            }
        }
        return null;
    }

    /**
     * The embedded player readies a channel paused, so this waits until it holds the given channel
     * and the switch button shows the ic_play drawable, then clicks it and expects playback to
     * have started at once.
     */
    private void awaitPreparedAndPlay(final String channelId) throws Exception {
        final RecordEMVideoView videoView = (RecordEMVideoView) activity.findViewById(R.id.video_view);
        final ImageButton playButton = (ImageButton) activity.findViewById(R.id.switch_button);
        StandInBackend.await(() -> channelId.equals(player.getChannel().getRemoteId()) && playButton.isShown()
                && shadowOf(playButton.getDrawable()).getCreatedFromResId() == R.drawable.ic_play);
        playButton.performClick();
        assertTrue(videoView.isPlaying());
    }

    /**
     * A fresh holder of view type 0 is created and bound for the position, so a title can be read
     * for any row whether or not it is on screen.
     */
    private static String programTitle(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.simpleProgramListItemTitleTv)).getText().toString();
    }
}
