/*
 * Robolectric tests of program reminders, from setting one to its notification. A reminder is set
 * through the guide's program dialog, stored with HelperDb and re-armed by BootReceiver, or added
 * through AlarmHelper. Each path is checked by its AlarmManager entry, filtered to
 * AlarmHelper.ALARM_ACTION, and by firing that alarm's PendingIntent and reading the notification
 * that is posted. The last two tests remove a reminder in ReminderActivity, by a swipe on the
 * phone list and by a confirmed click on the tablet grid, and check both the database and the
 * alarm.
 */
package otv.zedtema.video.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import otv.zedtema.video.GuideTestSupport;
import otv.zedtema.video.R;
import otv.zedtema.video.StandInBackend;
import otv.zedtema.video.alarm.AlarmHelper;
import otv.zedtema.video.db.HelperDb;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.db.ormlite.model.TvProgram;
import otv.zedtema.video.fragment.TvChannelProgramFragment;
import otv.zedtema.video.fragment.TvProgramInformationDialogFragment;
import otv.zedtema.video.receiver.BootReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest {

    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @Rule
    public StandInBackend backend = new StandInBackend();

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // The shadow records every alarm the app schedules, so reminderAlarms filters them by
        // action.
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private List<ShadowAlarmManager.ScheduledAlarm> reminderAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> result = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (AlarmHelper.ALARM_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                result.add(alarm);
            }
        }
        return result;
    }

    /**
     * Fires the one reminder alarm and returns the notification that AlarmReceiver posts.
     */
    private Notification fireReminder() throws Exception {
        assertEquals(1, reminderAlarms().size());
        // Sending the PendingIntent delivers its broadcast on the main looper; idle runs it so the
        // notification is posted before it is read.
        reminderAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> notifications = shadowOf((NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        return notification;
    }

    @Test
    public void reminderSetOnAFutureProgramFiresANotification() throws Exception {
        GuideTestSupport.fetchChannels();
        ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        String channelId = OrmliteDatabaseManager.getInstance(context).getChannels().get(0).getRemoteId();
        TvChannelProgramFragment page = GuideTestSupport.programPage(activity, channelId);
        GuideTestSupport.sync(channelId, page.getWindowStart(), page.getWindowEnd());
        final ListView list = (ListView) page.getView().findViewById(R.id.list_program);
        // A visible, non-empty list means the guide has loaded the synced programs.
        StandInBackend.await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        list.measure(0, 0);
        // The list is laid out in a tall area so that every row has a child view; because the list
        // starts at its top, child indices match adapter positions.
        list.layout(0, 0, 1000, 100000);
        int future = 0;
        // Finds the first program that starts after now, since a reminder needs a future start; if
        // none is left in the window, getItem gets a position past the end.
        while (((FullTvProgram) list.getAdapter().getItem(future)).getStartTime() <= System.currentTimeMillis()) {
            future++;
        }
        FullTvProgram program = (FullTvProgram) list.getAdapter().getItem(future);

        list.getChildAt(future).findViewById(R.id.program_item_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TvProgramInformationDialogFragment dialog = null;
        // The program dialog is found among the page's fragments; if there are several, the last
        // match wins.
        for (Fragment fragment : page.getFragmentManager().getFragments()) {
            if (fragment instanceof TvProgramInformationDialogFragment) {
                dialog = (TvProgramInformationDialogFragment) fragment;
            }
        }
        TextView positiveText = (TextView) dialog.getDialog().findViewById(R.id.programInformationDialogPositiveTextTv);
        // For a program that has no reminder yet, the positive button reads remind.
        assertEquals(activity.getString(R.string.remind), positiveText.getText().toString());
        ((View) positiveText.getParent()).performClick();
        // Picasso hands its results over in batches after a delay of the (paused) clock.
        StandInBackend.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return reminderAlarms().size() == 1;
        });

        // The reminder is stored under the program's start time and channel id, and the alarm is
        // set LEAD_TIME_MS before the start.
        assertTrue(HelperDb.getInstance(context).hasReminder(program.getStartTime(), channelId));
        assertEquals(program.getStartTime() - AlarmHelper.LEAD_TIME_MS, reminderAlarms().get(0).triggerAtTime);
        // The guide opened again syncs the same day: the stored programs keep their ids.
        GuideTestSupport.sync(channelId, page.getWindowStart(), page.getWindowEnd());
        Notification notification = fireReminder();
        // The notification's title is the program's title.
        assertEquals(program.getTitle(), notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void reminderArmedAgainAfterARebootNotifies() throws Exception {
        long start = System.currentTimeMillis() + HOUR;
        // Stored straight in HelperDb, so no alarm exists until BootReceiver arms one; the program
        // starts an hour from now and lasts an hour.
        HelperDb.getInstance(context).insertReminder(new FullTvProgram("Вечерний фильм", start + HOUR, start, "", new ArrayList<String>()), "101");

        // onReceive is called directly with the boot action to act as a device restart.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(start - AlarmHelper.LEAD_TIME_MS, reminderAlarms().get(0).triggerAtTime);
        assertEquals("Вечерний фильм", fireReminder().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void remindersScreenListsAReminderAndASwipeRemovesItAndItsAlarm() throws Exception {
        long start = System.currentTimeMillis() + HOUR;
        // AlarmHelper stores the reminder and schedules its alarm in one call, unlike
        // insertReminder above.
        AlarmHelper.getInstance(context).addProgramReminder(
                new FullTvProgram("Вечерний фильм", start + HOUR, start, "", new ArrayList<String>()),
                new TvChannel("101", "Тест Первый", null, new ArrayList<TvProgram>(), true));
        assertEquals(1, reminderAlarms().size());

        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.reminders_list);
        list.measure(0, 0);
        // Manual layout gives the list a child view for its single row.
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Вечерний фильм", ((TextView) list.getChildAt(0).findViewById(R.id.reminder_item_title)).getText().toString());

        long now = SystemClock.uptimeMillis();
        // A horizontal drag from x=100 to x=900 with y near 20, down and up 100 ms apart, hits the
        // first row and removes it.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 900, 25, 0));

        // The adapter drops the row at once, while the database row and the alarm are removed
        // asynchronously, hence the wait.
        assertEquals(0, list.getAdapter().getCount());
        StandInBackend.await(() -> HelperDb.getInstance(context).getReminders().isEmpty() && reminderAlarms().isEmpty());
        // With no reminders left, the empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list).getVisibility());
    }

    /**
     * The sw600dp qualifier selects the tablet resources: a grid of reminders and a landscape
     * orientation.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletGridRemovesAReminderAfterConfirmationEvenWhenLeftAtOnce() throws Exception {
        long start = System.currentTimeMillis() + HOUR;
        HelperDb.getInstance(context).insertReminder(new FullTvProgram("Вечерний фильм", start + HOUR, start, "", new ArrayList<String>()), "101");

        ActivityController<ReminderActivity> controller = Robolectric.buildActivity(ReminderActivity.class).setup();
        ReminderActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        GridView grid = (GridView) activity.findViewById(R.id.reminders_list);
        // Clicking the first grid item opens a confirmation AlertDialog instead of removing it at
        // once.
        grid.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<Runnable> removals = new ArrayList<>();
        // AsyncTask work is captured in removals instead of being run, so the test decides when
        // the removal happens.
        ShadowPausedAsyncTask.overrideExecutor(removals::add);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The grid and the toast update as soon as the removal is confirmed, before the captured
        // removal runs.
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(activity.getString(R.string.reminder_removed), ShadowToast.getTextOfLatestToast());
        // The screen is left before the removal runs in the background.
        controller.pause().stop().destroy();
        // The captured removal runs after destroy and still deletes the stored reminder.
        removals.get(0).run();
        assertTrue(HelperDb.getInstance(context).getReminders().isEmpty());
    }
}
