/*
 * Keeps the local TV program tables filled for a fixed interval, one channel at a time.
 * enqueueSync turns a channel list into queued work items. onHandleWork fetches one channel's
 * programs, replaces overlapping stored data, records the covered range and posts a
 * TvProgramSyncEvent. In a sync that named no channels, the last channel's item calls
 * scheduleNextSync, which checks the stored ranges and sets one alarm, either a week ahead plus a
 * per-device offset or thirty minutes ahead. That alarm reaches TvProgramSyncReceiver, which calls
 * scheduleSync and starts the cycle again.
 */
package otv.zedtema.video.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import otv.zedtema.video.db.ormlite.DataMapUtils;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;
import otv.zedtema.video.db.ormlite.model.FullTvProgramCategory;
import otv.zedtema.video.db.ormlite.model.FullTvProgramUpdateRange;
import otv.zedtema.video.eventbus.EventHelper;
import otv.zedtema.video.eventbus.event.network.TvProgramSyncEvent;
import otv.zedtema.video.network.ApiManager;
import otv.zedtema.video.network.model.DataResponse;
import otv.zedtema.video.network.model.TvChannel;
import otv.zedtema.video.receiver.TvProgramSyncReceiver;
import otv.zedtema.video.util.Logger;
import otv.zedtema.video.util.StringUtils;
import otv.zedtema.video.util.TimeUtils;

import retrofit.RetrofitError;

public class TvProgramSyncJobIntentService extends JobIntentService
{
    /**
     * 30 minutes, that is 1,800,000 ms: the delay before a retry when any channel still lacks a
     * stored range for the default interval.
     */
    private static final long RETRY_INTERVAL_MILLIS =
            TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
    private static final String TAG = "TvProgramSyncJobIntentService";

    public static void scheduleSync(Context context, String... channelIds)
    {
        // With no ids, as from the receiver, enqueueSync uses every stored channel; when ids are
        // passed, no queued item reschedules.
        enqueueSync(context, getDefaultStartMillis(),
                getDefaultEndMillis(), channelIds);
    }

    /**
     * Enqueue program sync for display interval in millis from/to.
     * If channel ids array is blank, then it sync all channels
     */
    public static void enqueueSync(Context context, long millisFrom,
                                   long millisTo, String... channelIds)
    {
        // syncAll is decided before the ids are filled in, so only a call that named no channels
        // can mark an item for rescheduling.
        boolean syncAll = channelIds == null || channelIds.length == 0;
        if (syncAll) {
            channelIds = getChannelIds(context);
        }
        // When the database has no channels, nothing is queued, so no item calls scheduleNextSync
        // and this call sets no further alarm.
        if (channelIds != null && channelIds.length > 0) {
            // Only the last item gets the reschedule flag. JobIntentService runs queued work one
            // item at a time, so the earlier channels have been handled by then. For ids a, b, c
            // only c gets true.
            String lastChannel = channelIds[channelIds.length - 1];
            for (String id : channelIds) {
                Intent intent = new Intent(context,
                        TvProgramSyncJobIntentService.class);
                intent.putExtra("channel_id", id);
                intent.putExtra("start_date", millisFrom);
                intent.putExtra("end_date", millisTo);
                intent.putExtra("reschedule_required",
                        syncAll && id.equals(lastChannel));
                enqueueWork(context, TvProgramSyncJobIntentService.class,
                        0, intent);
            }
        }
    }

    private static long getDefaultEndMillis()
    {
        return TimeUtils.getSyncIntervalEnd().getTimeInMillis();
    }

    private static long getDefaultStartMillis()
    {
        return TimeUtils.getSyncIntervalStart().getTimeInMillis();
    }

    private static long getNextSyncMillis()
    {
        // The next weekly run is the interval start plus 7 days and 4 hours; Calendar.add carries
        // over month and year ends.
        Calendar nextSyncTime = TimeUtils.getSyncIntervalStart();
        nextSyncTime.add(Calendar.DAY_OF_MONTH, 7);
        nextSyncTime.add(Calendar.HOUR_OF_DAY, 4);
        return nextSyncTime.getTimeInMillis();
    }

    public static long now()
    {
        return System.currentTimeMillis();
    }

    /**
     * Schedule update on all available channels: a week later with a device specific
     * offset if all channels are synced, otherwise a retry after a short interval.
     */
    public static void scheduleNextSync(Context context)
    {
        Logger.logMessage("Scheduling next update");
        long scheduleInMillis;
        // Every channel needs a stored range for the default interval. With no channels at all,
        // the check passes and the weekly time is used.
        if (isAllChannelsSynced(context)) {
            Logger.logMessage("All channels program synced");
            scheduleInMillis = getSyncTimeWithOffset(context, getNextSyncMillis());
            Logger.logMessage("Next sync date(millis): " + scheduleInMillis);
        } else {
            Logger.logMessage(StringUtils.concat("Not all channels program synced, retry in ",
                    String.valueOf(RETRY_INTERVAL_MILLIS),
                    " millis"));
            scheduleInMillis = now() + RETRY_INTERVAL_MILLIS;
        }
        scheduleAlarm(context, scheduleInMillis);
    }

    private static long getSyncTimeWithOffset(Context context, long baseTime)
    {
        // random seed from android id, offset within one day
        Random deviceRandom;
        int offsetSeed;
        // Seeding Random with the hash of ANDROID_ID gives the same offset on every call on one
        // device, so the weekly time differs between devices but stays stable for each one.
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        offsetSeed = (id != null) ? id.hashCode() : 0;
        // A null id, or one that hashes to 0, falls back to an unseeded Random, so the offset then
        // changes each time it is scheduled.
        deviceRandom = offsetSeed == 0
                ? new Random()
                : new Random(offsetSeed);
        // The offset lies in [0, 86,400,000) ms, which is under one day. For example, 3,600,000
        // moves the alarm one hour past the base time.
        long timeOffset = randomBelow(deviceRandom,
                TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
        Logger.logMessage(StringUtils.concat("Base sync date(millis): ", String.valueOf(baseTime),
                "; Device specific additional value(millis): ", String.valueOf(timeOffset)));
        return baseTime + timeOffset;
    }

    /**
     * Uniformly distributed non-negative value below the given bound.
     */
    private static long randomBelow(Random random, long exclusiveMax)
    {
        long check;
        for (;;) {
            // clears the sign bit
            long nonNegativeCandidate = random.nextLong() << 1 >>> 1;
            long remainder = nonNegativeCandidate % exclusiveMax;
            // check is the last value of the block of exclusiveMax numbers that holds the
            // candidate. If that block runs past Long.MAX_VALUE, the sum overflows to a negative
            // number and the candidate is drawn again, because keeping it would favour small
            // remainders. With a one-day bound nearly every draw passes.
            check = nonNegativeCandidate - remainder + (exclusiveMax - 1);
            if (check >= 0) return remainder;
        }
    }

    private static OrmliteDatabaseManager getDatabaseManager(Context context)
    {
        return OrmliteDatabaseManager.getInstance(context);
    }

    private long getEndDate(Intent intent)
    {
        // A missing extra reads as 0 and selects the default end. An explicit 0 is treated the
        // same way, as is the start date below.
        long result = intent.getLongExtra("end_date", 0);
        if (result == 0) {
            result = getDefaultEndMillis();
        }
        return result;
    }

    private static long getStartDate(Intent intent)
    {
        long result = intent.getLongExtra("start_date", 0);
        if (result == 0) {
            result = getDefaultStartMillis();
        }
        return result;
    }

    private static boolean isRangeMissing(String channelId,
                                          long timeIntervalStart,
                                          long timeIntervalEnd,
                                          Context context)
    {
        // A channel counts as synced only when at least one stored update range matches both the
        // channel and the interval.
        long matchingNum = getDatabaseManager(context)
                .countUpdateRanges(channelId, timeIntervalStart, timeIntervalEnd);
        return matchingNum == 0;
    }

    private static boolean isAllChannelsSynced(Context context)
    {
        long timeIntervalStart = getDefaultStartMillis();
        long timeIntervalEnd = getDefaultEndMillis();
        String[] ids = getChannelIds(context);
        for (String id : ids) {
            if (isRangeMissing(id, timeIntervalStart, timeIntervalEnd, context)) {
                return false;
            }
        }
        return true;
    }

    public static void scheduleAlarm(Context context, long inMillis)
    {
        log("Scheduling update on " + inMillis);
        Intent intent = new Intent(context, TvProgramSyncReceiver.class);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending broadcast to this
        // receiver, so at most one sync alarm is outstanding.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // Below API 19, set is already exact; levels 19 to 22 need setExact; from 23 on,
        // setExactAndAllowWhileIdle also fires in Doze idle mode. RTC_WAKEUP uses wall-clock time
        // and wakes the device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, inMillis, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, inMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    inMillis, pendingIntent);
        }
    }

    private static void log(String msg)
    {
        Logger.logTagged(TAG, msg);
    }

    private static String[] getChannelIds(Context context)
    {
        String[] result;
        OrmliteDatabaseManager dataManager = getDatabaseManager(context);
        result = dataManager.getChannelRemoteIds();
        // Null from the database becomes an empty array, so callers can loop over the result
        // without a null check.
        if (result == null) {
            result = new String[0];
        }
        return result;
    }

    @Override protected void onHandleWork(Intent intent)
    {
        long timeIntervalStart = getStartDate(intent);
        long timeIntervalEnd = getEndDate(intent);
        String channelRemoteId = intent.getStringExtra("channel_id");
        OrmliteDatabaseManager dbManager = getDatabaseManager();
        // A new range starts with lastSyncTime set to now and is saved only after a successful
        // fetch.
        FullTvProgramUpdateRange currentUpdateRange =
                dbManager.getUpdateRange(channelRemoteId, timeIntervalStart,
                        timeIntervalEnd);
        boolean syncNotNeeded;
        if (currentUpdateRange == null) {
            currentUpdateRange = new FullTvProgramUpdateRange(timeIntervalStart,
                    timeIntervalEnd, now(),
                    dbManager.getChannelByRemoteId(channelRemoteId));
            syncNotNeeded = false;
        } else {
            long lastSyncTime = currentUpdateRange.getLastSyncTime();
            long currentIntervalEnd = currentUpdateRange.getTimeIntervalEnd();
            // Because isChannelSyncNotNeeded returns true, any stored range is skipped in both
            // branches; only a channel and interval with no stored range leads to a request.
            syncNotNeeded = lastSyncTime < currentIntervalEnd
                    ? isChannelSyncNotNeeded(currentUpdateRange.getTvChannel().getRemoteId(),
                            lastSyncTime)
                    : true;
        }

        try {
            DataResponse<List<TvChannel>> result = null;
            if (!syncNotNeeded) {
                try {
                    result = getApiManager()
                            .fetchChannelProgram(currentUpdateRange.getTvChannel().getRemoteId(),
                                    currentUpdateRange.getTimeIntervalStart(),
                                    currentUpdateRange.getTimeIntervalEnd());
                    // Stored data changes only when the reply succeeds with data. Programs of
                    // overlapping ranges are deleted before the range and the new programs are
                    // saved, so overlapping intervals keep no duplicate entries.
                    if (result.isSuccess() && result.getData() != null) {
                        currentUpdateRange.setLastSyncTime(now());
                        dbManager.deleteFullTvPrograms(
                                dbManager.getOverlappingUpdateRanges(currentUpdateRange));
                        dbManager.saveUpdateRange(currentUpdateRange);
                        storeTvPrograms(result);
                    }
                } catch (RetrofitError e) {
                    Logger.logException(e);
                }
            }
            // Success follows the reply flag alone: a skipped sync reports false, and a successful
            // reply with null data reports true even though nothing was stored.
            boolean isSuccessResult
                    = result != null && result.isSuccess();
            EventHelper.postEvent(new TvProgramSyncEvent(isSuccessResult,
                    currentUpdateRange.getTvChannel().getRemoteId(),
                    currentUpdateRange.getTimeIntervalStart(),
                    currentUpdateRange.getTimeIntervalEnd()));
        } finally {
            // This sits in finally so that the weekly or retry alarm is still set when this item
            // throws.
            boolean rescheduleRequired =
                    intent.getBooleanExtra("reschedule_required", false);
            if (rescheduleRequired) {
                scheduleNextSync(getApplicationContext());
            }
        }
    }

    @SuppressWarnings("MethodMayBeStatic")
    private boolean isChannelSyncNotNeeded(String channelRemoteId, long lastSyncTime)
    {
        return true;
    }

    private ApiManager getApiManager()
    {
        return ApiManager.getInstance(getApplicationContext());
    }

    private OrmliteDatabaseManager getDatabaseManager()
    {
        return getDatabaseManager(getApplicationContext());
    }

    /**
     * Each returned channel's programs are mapped, linked to the local channel found by its remote
     * id, and inserted. Categories are inserted first, before the programs that hold them.
     */
    private void storeTvPrograms(DataResponse<List<TvChannel>> result)
    {
        List<TvChannel> apiChannels = result.getData();

        if (apiChannels != null && apiChannels.size() > 0) {
            OrmliteDatabaseManager dbManager = getDatabaseManager();

            for (TvChannel apiChannel : apiChannels) {
                otv.zedtema.video.db.ormlite.model.TvChannel dbChannel =
                        dbManager.getChannelByRemoteId(apiChannel.getId());
                List<FullTvProgram> fullTvPrograms = DataMapUtils.mapFullTvPrograms(apiChannel);
                List<FullTvProgramCategory> programCategories = new ArrayList<>();
                for (FullTvProgram fullTvProgram : fullTvPrograms) {
                    fullTvProgram.setTvChannel(dbChannel);
                    programCategories.add(fullTvProgram.getCategory());
                }
                dbManager.insertFullTvProgramCategories(programCategories);
                dbManager.insertFullTvPrograms(fullTvPrograms);
            }
        }
    }
}
