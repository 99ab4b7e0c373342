/*
 * Schedules wakeup alarms that later become program notifications. addProgramReminder stores the
 * program as a reminder row and picks a large icon: a bundled channel icon, else the channel logo
 * loaded by Picasso, else a default. It then passes that icon to scheduleProgram. The row id is
 * the request code for every alarm, so scheduleReminder and cancelReminder reach the same alarm
 * through that id.
 */
package otv.zedtema.video.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import otv.zedtema.video.db.HelperDb;
import otv.zedtema.video.db.Reminder;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.network.PicassoImageLoader;
import otv.zedtema.video.util.AnalyticsHelper;
import otv.zedtema.video.util.HardcodeUtils;

public class AlarmHelper {
  /**
   * Thirty seconds, or 30000 ms, by which an alarm fires ahead of the start time.
   */
  public static long LEAD_TIME_MS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
  public static String EXTRA_PROGRAM_ID = "tv_program_id";
  public static String EXTRA_REMINDER = "reminder";
  public static String EXTRA_ID = "id";
  public static String ALARM_ACTION = "otv.zedtema.video.alarm";

  private static AlarmHelper _instance;

  private AlarmManager alarmManager;

  private final Context context;

  private final Set<Target> logoTargets = new HashSet<>();

  /**
   * Only the context passed on the first call builds the instance; contexts passed on later calls
   * are ignored.
   */
  public static AlarmHelper getInstance(Context context) {
    if (_instance == null) {
      _instance = new AlarmHelper(context);
    }
    return _instance;
  }

  public AlarmHelper(Context context) {
    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The application context is kept so the singleton does not hold on to an activity.
    this.context = context.getApplicationContext();
  }

  public void addProgramReminder(final FullTvProgram program, TvChannel channel) {
    AnalyticsHelper.trackInstallNotification(channel.getName(), program.getTitle());

    final String channelId = channel.getRemoteId();
    // The inserted row id, narrowed to int, becomes the alarm request code and the notification
    // id. SQLiteDatabase.insert returns -1 when the row cannot be written.
    final int id = (int) HelperDb.getInstance(context).insertReminder(program, channelId);

    final Integer iconResId = HardcodeUtils.getChannelIconResId(channel.getRemoteId());
    final Integer defaultIconResId = HardcodeUtils.getDefaultIconResId();
    if (iconResId == null) {
      String url = channel.getLogoUrl();
      if (url != null) {
        Picasso pic = PicassoImageLoader.getInstance(context).getPicasso();
        // The logo is scaled to the platform's large notification icon size, and the default icon
        // serves as the error image.
        RequestCreator creator = pic.load(url).resize(context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
            context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height))
            .error(defaultIconResId);

        // The alarm is set only from these callbacks, so scheduling waits until the image loads or
        // fails. Picasso keeps a Target only weakly, so it stays in logoTargets until then.
        Target target = new Target() {
          @Override
          public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            logoTargets.remove(this);
            scheduleProgram(program, bitmap, id, context);
          }

          @Override
          public void onBitmapFailed(Drawable errorDrawable) {
            logoTargets.remove(this);
            scheduleProgramWithResource(program, defaultIconResId, id, context);
          }

          @Override
          public void onPrepareLoad(Drawable placeHolderDrawable) {

          }
        };
        logoTargets.add(target);
        creator.into(target);
      } else {
        scheduleProgramWithResource(program, defaultIconResId, id, context);
      }
    } else {
      scheduleProgramWithResource(program, iconResId, id, context);
    }

  }

  private void scheduleProgramWithResource(FullTvProgram program, int resId, int id, Context context) {
    scheduleProgram(program, BitmapFactory.decodeResource(context.getResources(), resId), id, context);
  }

  public void scheduleProgram(FullTvProgram program, Bitmap icon, int id, Context context) {
    Intent alarmBroadcastReceiverIntent = new Intent(ALARM_ACTION);
    alarmBroadcastReceiverIntent.putExtra(EXTRA_PROGRAM_ID, program.getId());
    alarmBroadcastReceiverIntent.putExtra(EXTRA_ID, id);
    alarmBroadcastReceiverIntent.putExtra("ic", icon);
    // Using the row id as the request code gives each reminder its own PendingIntent, so
    // scheduling another reminder does not replace this one.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmBroadcastReceiverIntent, 0);
    long startTime = Calendar.getInstance().getTimeInMillis();
    long delta = program.getStartTime() - startTime;
    long requestedTime;
    // Fire a little ahead of the start when there is enough time left
    if (delta > LEAD_TIME_MS) {
      requestedTime = program.getStartTime() - LEAD_TIME_MS;
    } else {
      requestedTime = program.getStartTime();
    }
    alarmManager.set(AlarmManager.RTC_WAKEUP, requestedTime, pendingIntent);
  }


  /**
   * Unlike scheduleProgram, this always subtracts the lead time, however close the start is. It
   * sends the whole Reminder as a serialized extra instead of a program id.
   */
  public void scheduleReminder(Reminder reminder, Context context) {
    Intent alarmBroadcastReceiverIntent = new Intent(ALARM_ACTION);
    alarmBroadcastReceiverIntent.putExtra(EXTRA_REMINDER, reminder);
    alarmBroadcastReceiverIntent.putExtra(EXTRA_ID, reminder.id);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminder.id, alarmBroadcastReceiverIntent, 0);
    long requestedTime = reminder.startTime - LEAD_TIME_MS;
    alarmManager.set(AlarmManager.RTC_WAKEUP, requestedTime, pendingIntent);
  }

  public void cancelReminder(int id, Context context) {
    Intent alarmBroadcastReceiverIntent = new Intent(ALARM_ACTION);
    // PendingIntent matching ignores extras, so an intent with only the action and the row id as
    // request code finds the alarm set by either schedule method.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmBroadcastReceiverIntent, 0);
    alarmManager.cancel(pendingIntent);
  }

}
