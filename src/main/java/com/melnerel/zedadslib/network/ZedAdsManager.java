package com.melnerel.zedadslib.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.melnerel.zedadslib.activity.ZedAdsBannerActivity;
import com.melnerel.zedadslib.database.DatabaseManager;
import com.melnerel.zedadslib.database.model.Banner;
import com.melnerel.zedadslib.receiver.BannerPrepareReceiver;
import com.melnerel.zedadslib.receiver.CampaignsSyncReceiver;
import com.melnerel.zedadslib.service.ZedAdsBannerPrepareService;
import com.melnerel.zedadslib.service.ZedAdsCampaignsSyncService;
import com.melnerel.zedadslib.util.Logger;
import com.melnerel.zedadslib.util.ZedAdsPreferencesManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Owns the ad session. It syncs campaigns through alarms and a sync service, picks the next banner
 * and gets it prepared, and shows it once enough actions and time have passed, a network is up,
 * the banner is prepared and the show limit allows it.
 */
public class ZedAdsManager {

    private static final String TAG = ZedAdsManager.class.getSimpleName();

    /**
     * Default campaign fetch interval
     */
    private static final long defaultMinFetchInterval = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
    /**
     * Default time interval between update attempts when update failed
     */
    private static final long defaultRetryInterval = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
    /**
     * Default time interval between update attempts when no campaigns received
     */
    private static final long defaultNoUpdateInterval = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
    /**
     * Application context
     */
    private final Context context;
    /**
     * Alarm manager
     */
    private AlarmManager alarmManager;
    /**
     * Max retries to update campaigns when failed
     */
    private Integer maxRetries;
    /**
     * Current retries count when campaigns update failed
     */
    private Integer retriesLeft = null;
    /**
     * Whether SDK is enabled
     */
    private boolean enabled = true;
    /**
     * App start time measured in milliseconds
     */
    private Long appStartTime = null;
    /**
     * Next update time measured in milliseconds
     */
    private Long nextUpdateTime = null;
    /**
     * Campaign fetch interval
     */
    private long campaignsMinFetchInterval;
    /**
     * Time interval between update attempts when update failed
     */
    private long campaignsRetryInterval;
    /**
     * Time interval between update attempts when no campaigns received
     */
    private long noCampaignsUpdateInterval;
    /**
     * Client identifier
     */
    private String clientId;
    /**
     * Client secret
     */
    private String clientSecret;

    /**
     * Actions logged since the last start or the last banner shown. It is compared against the
     * current banner's getTotalClicks.
     */
    private int actionsCounter;
    /**
     * Current banner to display
     */
    private Banner currentBanner;
    /**
     * Network client for the ads API
     */
    private ZedAdsNetworkClient networkClient;

    private Logger logger;
    /**
     * Maximum limit for banners to display per session
     */
    private int bannerShowLimit = -1;

    /**
     * Counts displays reported through onBannerDisplayed, and start() resets it. It is checked
     * against bannerShowLimit, where a negative limit turns the check off.
     */
    private int bannerShownCount = 0;
    private static ZedAdsManager instance;
    /**
     * Order matters here. The logger must exist before setLogLevel, and before initNetworkClient
     * hands it to the client. The application context is kept so the static instance never holds
     * on to an Activity. Every construction registers two more local receivers.
     */
    public ZedAdsManager(Context context, String clientId, String clientSecret){
        this.context = context.getApplicationContext();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        registerReceivers();
        initLogger();
        setLogLevel(Logger.LogLevel.NONE);
        applyDefaultIntervals();
        initNetworkClient();
        initAlarmManager();
    }

    /**
     * The first call wins. Later calls are ignored, even when they pass different credentials.
     */
    public static void init(Context context, String clientId, String clientSecret){
        if (instance != null){
            return;
        }
        instance = new ZedAdsManager(context, clientId, clientSecret);
    }

    /**
     * Throws IllegalStateException until init has run.
     */
    public static ZedAdsManager getInstance() {
        if (instance == null){
            throw new IllegalStateException("Instance is not initialized");
        }
        return instance;
    }

    /**
     * Set max retries to update campaigns when failed
     *
     * @param maxRetries null for infinite updates
     */
    public void setMaxRetries(Integer maxRetries) {
        // Also resets the remaining budget, so a new value takes effect at once. A null value
        // removes the retry limit.
        this.maxRetries = maxRetries;
        this.retriesLeft = this.maxRetries;
    }

    /**
     * Max limit for banners to display per session
     *
     * @param limit limit count
     */
    public void setBannerShowLimit(int limit) {
        // Zero blocks every banner. Any negative value means no limit.
        this.bannerShowLimit = limit;
    }

    private void initAlarmManager() {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Register broadcast receivers for all intents
     */
    private void registerReceivers() {
        // These are local broadcasts, so only in-process intents with these actions reach the
        // handlers.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(new SyncIntentsBroadcastReceiver(), new IntentFilter("com.melnerel.zedadslib.SYNC_COMPLETE"));
        manager.registerReceiver(new BannerPrepareIntentsBroadcastReceiver(), new IntentFilter("com.melnerel.zedadslib.BANNER_PREPARE"));
    }


    /**
     * Initialize logger
     */
    private void initLogger() {
        logger = new Logger(TAG);
    }

    /**
     * Initialize network client
     */
    private void initNetworkClient() {
        networkClient = new ZedAdsNetworkClient.Builder()
                .setClientId(clientId)
                .setClientSecret(clientSecret)
                .setLogger(logger)
                .build();
    }

    public ZedAdsNetworkClient getNetworkClient() {
        return networkClient;
    }

    /**
     * Set log level
     *
     * @param level log level (NONE by default)
     */
    public void setLogLevel(Logger.LogLevel level) {
        // Null is treated as NONE instead of being passed to the logger.
        if (level == null) {
            level = Logger.LogLevel.NONE;
        }
        logger.setLevel(level);
        log("Setting log level: " + level.toString());
    }

    /**
     * Set intervals to defaults
     */
    private void applyDefaultIntervals() {
        setCampaignsMinFetchInterval(defaultMinFetchInterval);
        setCampaignsRetryInterval(defaultRetryInterval);
        setNoCampaignsUpdateInterval(defaultNoUpdateInterval);
    }

    /**
     * Set min fetch interval for campaigns
     *
     * @param minFetchInterval min fetch interval in milliseconds
     */
    public void setCampaignsMinFetchInterval(long minFetchInterval) {
        log("Setting campaigns min fetch interval to " + minFetchInterval);
        campaignsMinFetchInterval = minFetchInterval;
    }

    /**
     * Set retry interval for campaigns update attempts
     *
     * @param retryInterval retry interval in milliseconds
     */
    public void setCampaignsRetryInterval(long retryInterval) {
        log("Setting campaigns fetch retry interval to " + retryInterval);
        campaignsRetryInterval = retryInterval;
    }

    /**
     * Set retry interval for update attempts when no campaigns received
     *
     * @param updateInterval retry interval in milliseconds
     */
    public void setNoCampaignsUpdateInterval(long updateInterval) {
        log("Setting no campaigns update interval to " + updateInterval);
        noCampaignsUpdateInterval = updateInterval;
    }

    /**
     * Reset counters
     */
    private void resetAndRefresh() {
        resetState();
        log("Started");
        log("Trying to refresh campaigns information");
        refreshCampaigns(true);
    }

    /**
     * Both alarms are cancelled and nextUpdateTime is cleared. This stops an alarm from an earlier
     * session from firing, and stops scheduleCampaignsUpdate from treating that alarm as still
     * pending.
     */
    private void resetState() {
        retriesLeft = maxRetries;
        resetAppStartTime();
        resetActionsCounter();
        currentBanner = null;
        nextUpdateTime = null;
        bannerShownCount = 0;
        cancelCampaignsAlarm();
        cancelBannerPrepareAlarm();
    }

    private void cancelCampaignsAlarm() {
        log("Canceling campaigns update alarm");
        // Request code 0 and the receiver class match what scheduleAlarm uses for campaigns.
        // PendingIntent matching ignores flags, so this finds the alarm that was set with
        // FLAG_CANCEL_CURRENT.
        PendingIntent pendingIntent = createPendingIntentWithFlags(0, CampaignsSyncReceiver.class, 0);
        alarmManager.cancel(pendingIntent);
    }

    private void cancelBannerPrepareAlarm() {
        log("Canceling banner prepare alarm");
        // Request code 1 is the banner prepare alarm, kept apart from campaigns (0).
        PendingIntent pendingIntent = createPendingIntentWithFlags(1, BannerPrepareReceiver.class, 0);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Update campaigns
     *
     * @param force refresh campaigns even if min fetch interval has not passed
     */
    public void refreshCampaigns(boolean force) {
        // With force, the min fetch interval check is skipped. A pending update time is dropped
        // when a sync is about to run or its time has passed, so a later failure can arm a new
        // alarm. A fresh cache goes straight to banner selection without a network request.
        boolean isCampaignsStale = force || isCampaignsStale();
        if (nextUpdateTime != null && (isCampaignsStale || nextUpdateTime <= System.currentTimeMillis())) {
            nextUpdateTime = null;
        }
        if (isCampaignsStale) {
            log("Refreshing campaigns information");
            ZedAdsCampaignsSyncService.startSync(context, force);
        } else {
            log("No need to refresh campaigns information");
            onCampaignsFetchSuccess();
        }
    }

    /**
     * Handle campaigns sync result
     *
     * @param isSynced true if campaigns synced successfully, false otherwise
     */
    private void onCampaignsSynced(boolean isSynced) {
        // The sync time is stored only on success, so after a failure the campaigns stay stale and
        // the next refresh syncs again.
        if (isSynced) {
            getPreferences().setLastCampaignsSyncTime(System.currentTimeMillis());
            onCampaignsFetchSuccess();
        } else {
            onCampaignsFetchFailure();
        }
    }

    /**
     * When campaigns synced successfully
     */
    private void onCampaignsFetchSuccess() {
        log("Campaigns fetch success");
        showNextBanner();
    }

    /**
     * When campaigns sync failed
     */
    private void onCampaignsFetchFailure() {
        log("Campaigns fetch failure");
        scheduleCampaignsUpdate(campaignsRetryInterval);
    }

    /**
     * Schedule campaigns update with given minTime in ms
     *
     * @param minTime in ms
     */
    private void scheduleCampaignsUpdate(long minTime) {
        // A null retriesLeft means unlimited retries. A retry is used only when no alarm is
        // pending. An alarm already due at or before the new time is kept, so repeated calls never
        // push an update later. At zero nothing is scheduled until setMaxRetries or start()
        // restores the budget. The no-banner path draws from this same budget.
        boolean hasLimitedRetries = retriesLeft != null;
        if (!hasLimitedRetries || retriesLeft > 0) {
            boolean alarmScheduled = nextUpdateTime != null;
            if (!alarmScheduled && hasLimitedRetries) {
                retriesLeft--;
            }
            // For example, now = 1_000_000 and minTime = 300_000 give an update at 1_300_000 ms
            // wall-clock time.
            long time = System.currentTimeMillis() + minTime;
            if (alarmScheduled && nextUpdateTime <= time) {
                return;
            }
            nextUpdateTime = time;
            log("Scheduling campaigns update in " + minTime + " millis");
            scheduleAlarm(nextUpdateTime, 0, CampaignsSyncReceiver.class);
        }

    }

    private void scheduleAlarm(long nextUpdateTime, int requestCode, Class<?> clazz) {
        PendingIntent pendingIntent = createPendingIntent(requestCode, clazz);
        // Below KitKat, set() already fires exactly. From KitKat, setExact is needed because set()
        // became inexact. From M, setExactAndAllowWhileIdle also fires during Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTime, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextUpdateTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextUpdateTime, pendingIntent);
        }
    }

    private PendingIntent createPendingIntent(int pendingIntentId, Class<?> clazz) {
        // FLAG_CANCEL_CURRENT replaces any earlier intent with the same code and class, so at most
        // one alarm of each kind is live.
        return createPendingIntentWithFlags(pendingIntentId, clazz, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent createPendingIntentWithFlags(int pendingIntentId, Class<?> clazz, int flags) {
        Intent intent = new Intent(context, clazz);
        return PendingIntent.getBroadcast(context, pendingIntentId, intent, flags);
    }

    /**
     * Check if banner prepared successfully, or try to do it again if not
     */
    private void handleBannerPrepareResult(String bannerId) {
        if (isBannerPrepared(bannerId)) {
            logBannerPrepared(bannerId);
        } else {
            onBannerPrepareFailed(bannerId);
        }
    }

    private void logBannerPrepared(String bannerId) {
        log("Banner prepared with id " + bannerId);
    }

    private void onBannerPrepareFailed(String bannerId) {
        log("Failed to prepare banner with id " + bannerId);
        // The retry delay is fixed at 5 minutes, and there is no retry count here. Request code 1
        // lets cancelBannerPrepareAlarm remove it.
        long time = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        scheduleAlarm(System.currentTimeMillis() + time, 1, BannerPrepareReceiver.class);
    }

    /**
     * Find next banner to show and prepare it
     */
    public void showNextBanner() {
        log("Searching for next banner to show");
        // When no banner is found, another campaign update is scheduled, and that draws on the
        // retry budget.
        currentBanner = getDatabase().findBannerToShow();
        if (currentBanner != null) {
            // Used only for logging. It is zero or negative when enough actions have already been
            // logged.
            int clicksLeft = currentBanner.getTotalClicks() - actionsCounter;
            log("Showing banner with id " + currentBanner.getBannerId() + " in " + clicksLeft + " action(s) and " + currentBanner.getTimeViews() + " second(s)");
            prepareBanner(currentBanner);
        } else {
            log("No banners to show for now");
            scheduleCampaignsUpdate(noCampaignsUpdateInterval);
        }
    }

    private void prepareBanner(Banner banner) {
        // If either image path is already set, the prepare service is not started.
        if (hasPreparedFiles(banner)) {
            return;
        }
        log("Preparing banner with id " + banner.getBannerId());
        ZedAdsBannerPrepareService.startBannerPrepare(context, banner.getBannerId());
    }

    /**
     * Check whether banner is prepared
     *
     * @param bannerId banner id
     */
    public boolean isBannerPrepared(String bannerId) {
        // Expects the id to exist in the database, because the looked-up banner is read directly.
        return hasPreparedFiles(getDatabase().findBanner(bannerId));
    }

    private boolean hasPreparedFiles(Banner banner) {
        // Either orientation counts as prepared.
        return banner.getImagePathVertical() != null ||
                banner.getImagePathHorizontal() != null;
    }

    /**
     * Start library work for a new session.
     */
    public void start() {
        resetAndRefresh();
    }

    /**
     * Reset actions counter
     */
    private void resetActionsCounter() {
        log("Actions counter has been reset");
        actionsCounter = 0;
    }

    /**
     * Reset app start time
     */
    private void resetAppStartTime() {
        log("App start time has been reset");
        appStartTime = System.currentTimeMillis();
    }

    /**
     * Call this method when user performed an action. Check if it is time to display an ads banner
     */
    public void onActionLogged() {
        // Checks run cheapest first, and the database lookups come last. Actions are counted only
        // after start(), because appStartTime is null until then. Actions still count while no
        // banner is selected.
        if (!enabled) {
            return;
        }
        if (appStartTime == null) {
            log("Cannot log action - app start is not logged");
            return;
        }
        log("Action logged");
        actionsCounter++;
        if (currentBanner == null) {
            return;
        }
        if (actionsCounter < currentBanner.getTotalClicks()) {
            return;
        }
        if (!hasInternetConnection()) {
            log("Cannot show banner - no internet connection");
            return;
        }
        // check if enough time has passed since app start time
        long timePassed = System.currentTimeMillis() - appStartTime;
        // getTimeViews is in seconds. For example, 30 needs 30_000 ms since start() or since the
        // last banner shown.
        if (timePassed < TimeUnit.MILLISECONDS.convert(currentBanner.getTimeViews(), TimeUnit.SECONDS)) {
            log("Cannot show banner for now, too little time passed");
            return;
        }
        boolean isBannerPrepared = isBannerPrepared(currentBanner.getBannerId());
        if (!isBannerPrepared) {
            log("Cannot show banner for now, banner is not prepared");
            return;
        }
        // check if banner show count limit has been reached
        if (bannerShowLimit >= 0 && bannerShownCount >= bannerShowLimit) {
            log("Cannot display banner - banner show count limit reached");
            return;
        }
        // all preconditions met
        resetActionsCounter();
        resetAppStartTime();
        // update views count locally
        currentBanner = getDatabase().findBanner(currentBanner.getBannerId());
        currentBanner.setViewsCount(currentBanner.getViewsCount() + 1);
        getDatabase().saveBanner(currentBanner);
        showBannerActivity(currentBanner.getBannerId());
        // this will select next banner to show
        refreshCampaigns(true);
    }

    private void showBannerActivity(String bannerId) {
        log("Showing banner with id = " + bannerId);
        Intent intent = new Intent(context, ZedAdsBannerActivity.class);
        // Starting an activity from the application context requires NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        extras.putString("banner_id", bannerId);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    public void onBannerDisplayed(String bannerId) {
        log("Banner displayed: " + bannerId);
        bannerShownCount++;
        Banner banner = getDatabase().findBanner(bannerId);
        // Once views reach the banner's number of views, only the vertical image is removed. The
        // path is cleared and saved before the file is deleted. A banner that still has a
        // horizontal path counts as prepared.
        if (banner.getViewsCount() >= banner.getNumberViews()) {
            log("Cleaning up images for banner with id " + bannerId);
            String vertImage = banner.getImagePathVertical();
            if (vertImage != null) {
                banner.setImagePathVertical(null);
                getDatabase().saveBanner(banner);
                new File(vertImage).delete();
            }
        }
    }

    private boolean hasInternetConnection() {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, any connected network counts.
            for (Network network : connMgr.getAllNetworks()) {
                NetworkInfo info = connMgr.getNetworkInfo(network);
                if (info != null && info.isConnected()) {
                    return true;
                }
            }
        } else {
            // The older API may return null, so that case is checked.
            NetworkInfo[] networkInfo = connMgr.getAllNetworkInfo();
            if (networkInfo != null) {
                for (NetworkInfo info : networkInfo) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if campaigns should be updated with network request.
     */
    public boolean isCampaignsStale() {
        long lastSyncTime = getPreferences().getLastCampaignsSyncTime();
        // Uses a strict comparison. With the 30-minute default (1_800_000 ms), exactly 1_800_000
        // ms since the last sync is still fresh, and one more ms makes it stale.
        return (System.currentTimeMillis() - lastSyncTime) > campaignsMinFetchInterval;
    }

    private void log(String msg) {
        // Allows logging calls before initLogger has run.
        if (logger == null)
            return;
        logger.info(msg);
    }

    public Logger getLogger() {
        return logger;
    }

    private DatabaseManager getDatabase (){
        return  DatabaseManager.getInstance(context);
    }
    private ZedAdsPreferencesManager getPreferences(){
        return ZedAdsPreferencesManager.getInstance(context);
    }

    /**
     * Broadcast receiver that handles synchronization intents
     */
    private class SyncIntentsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps the sync service result intent to a success or failure.
            onCampaignsSynced(ZedAdsCampaignsSyncService.getResultData(intent).isSuccess());
        }
    }

    /**
     * Broadcast receiver that handles banner prepare intents
     */
    private class BannerPrepareIntentsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the banner id is used. Whether the banner is prepared is re-read from the
            // database.
            handleBannerPrepareResult(ZedAdsBannerPrepareService.getResultData(intent).getBannerId());
        }
    }
}
