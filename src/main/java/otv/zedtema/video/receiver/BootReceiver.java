/*
 * Runs on the boot broadcast, after a restart has dropped every alarm set before it. It
 * re-registers an alarm for each stored reminder, then schedules the next TV program sync, which
 * is either a week ahead or a retry in thirty minutes.
 */
package otv.zedtema.video.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import otv.zedtema.video.alarm.AlarmHelper;
import otv.zedtema.video.db.HelperDb;
import otv.zedtema.video.db.Reminder;
import otv.zedtema.video.service.TvProgramSyncJobIntentService;
import otv.zedtema.video.util.Logger;

public class BootReceiver extends BroadcastReceiver
{
    @Override public void onReceive(Context context, Intent intent)
    {
        Logger.logMessage("Boot broadcast received");
        for (Reminder r : HelperDb.getInstance(context).getReminders())
            AlarmHelper.getInstance(context).scheduleReminder(r, context);
        TvProgramSyncJobIntentService.scheduleNextSync(context);
    }
}
