/*
 * Handles the sync alarm by enqueuing a default-interval program sync for every channel; the last
 * channel's work item then sets the next alarm.
 */
package otv.zedtema.video.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import otv.zedtema.video.service.TvProgramSyncJobIntentService;

public class TvProgramSyncReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        TvProgramSyncJobIntentService.scheduleSync(context);
    }
}
