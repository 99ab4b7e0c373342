/*
 * Turns an alarm broadcast into a notification and plays a sound. A program extra is looked up in
 * the ORMLite database and supplies the title, the formatted time and the icon carried in the
 * intent. Otherwise a serialized Reminder from the intent supplies the title and time, plus the
 * large icon when a bundled channel icon exists. Both kinds open the main activity when tapped.
 */
package otv.zedtema.video.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import otv.zedtema.video.R;
import otv.zedtema.video.activity.MainActivity;
import otv.zedtema.video.db.Reminder;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;
import otv.zedtema.video.util.HardcodeUtils;
import otv.zedtema.video.util.Logger;
import otv.zedtema.video.util.TimeFormatUtils;

public class AlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    String programTitle = null;
    String subtitle = null;
    Bitmap icon = null;
    Bundle extras = intent.getExtras();

    // An intent with no extras carries neither a program nor a reminder, so nothing can be shown.
    if (extras == null) {
      return;
    }

    // Bundle.getLong returns 0 when the program id extra is absent, as in a reminder armed again
    // after a reboot, which the reminder branch below shows. If the program is no longer stored
    // and no reminder came along, nothing is shown.
    FullTvProgram program = OrmliteDatabaseManager.getInstance(context)
        .getFullTvProgram(extras.getLong(AlarmHelper.EXTRA_PROGRAM_ID));
    if (program == null && !extras.containsKey(AlarmHelper.EXTRA_REMINDER)) {
      return;
    }

    int id = 0;
    NotificationCompat.Builder builder = null;
    // A stored program takes precedence: when it is found, any reminder extra in the same intent
    // is ignored.
    if (program != null) {
      // The row id set by AlarmHelper becomes the notification id, so each reminder has its own
      // notification.
      id = intent.getExtras().getInt(AlarmHelper.EXTRA_ID);
      // The icon arrives as a Parcelable Bitmap extra, put under the same key by
      // AlarmHelper.scheduleProgram.
      icon = (Bitmap) intent.getExtras().get("ic");
      Logger.logMessage("received program: " + program.getTitle());
      programTitle = program.getTitle();
      subtitle = TimeFormatUtils.getInstance(context).formatProgramTime(program);
      Intent resultIntent = new Intent(context, MainActivity.class);
      resultIntent.setAction(Intent.ACTION_MAIN);
      resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      // Request code 0 and flags 0 are used with an identical launcher intent, so every
      // notification shares one PendingIntent that brings up the app.
      PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
      //normal  notification
      builder = new NotificationCompat.Builder(context)
          .setSmallIcon(R.drawable.ic_notification)
          .setLargeIcon(icon)
          .setContentTitle(programTitle)
          .setContentIntent(resultPendingIntent)
          .setContentText(subtitle)
          .setShowWhen(false).setAutoCancel(true);
    } else {
      Reminder reminder = (Reminder) intent.getExtras().get(AlarmHelper.EXTRA_REMINDER);
      id = reminder.id;
      programTitle = reminder.title;
      subtitle = TimeFormatUtils.getInstance(context).formatReminderTime(reminder);

      Intent resultIntent = new Intent(context, MainActivity.class);
      resultIntent.setAction(Intent.ACTION_MAIN);
      resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
      //normal  notification
      builder = new NotificationCompat.Builder(context)
          .setSmallIcon(R.drawable.ic_notification)
          .setContentTitle(programTitle)
          .setContentIntent(resultPendingIntent)
          .setContentText(subtitle)
          .setShowWhen(false).setAutoCancel(true);
      // Reminder stores the channel id as an int, so it is turned back into a string to match the
      // keys of the bundled icon lookup.
      Integer channelIconResId = HardcodeUtils.getChannelIconResId(String.valueOf(reminder.channelId));
      if (channelIconResId != null) {
        icon = BitmapFactory.decodeResource(context.getResources(), channelIconResId);
        builder.setLargeIcon(icon);
      }
    }

    // A failure here is only logged, so the notification is still posted.
    try {
      Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
      ringtone.play();
    } catch (Exception e) {
      Logger.logException(e);
    }

    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(id, builder.build());

  }

}
