package otv.melnerel.video.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import otv.melnerel.video.alarm.AlarmHelper;
import otv.melnerel.video.db.HelperDb;
import otv.melnerel.video.db.Reminder;
import otv.melnerel.video.service.TvProgramSyncJobIntentService;
import otv.melnerel.video.util.Logger;

public class BootReceiver extends BroadcastReceiver
{
    /**
     * Alarms are cleared on reboot. So every stored reminder is armed again and the next program
     * sync is rescheduled.
     */
    @Override public void onReceive(Context context, Intent intent)
    {
        Logger.logMessage("Boot broadcast received");
        for (Reminder r : HelperDb.getInstance(context).getReminders())
            AlarmHelper.getInstance(context).setAlarm(r, context);
        TvProgramSyncJobIntentService.scheduleNextSync(context);
    }
}
