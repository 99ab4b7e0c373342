/*
 * Downloads and caches a banner's images on the IntentService worker thread. startBannerPrepare
 * takes the shared wake lock and queues an intent carrying the banner id. Unless the manager
 * already reports that banner as prepared, onHandleIntent loads it from the database and fetches a
 * vertical and then a horizontal image sized to the screen. It writes each image to private
 * storage, stores the file path on the banner and saves it. It then sends a local BANNER_PREPARE
 * broadcast with the id and releases the wake lock.
 */
package com.melnerel.zedadslib.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.melnerel.zedadslib.database.DatabaseManager;
import com.melnerel.zedadslib.database.model.Banner;
import com.melnerel.zedadslib.network.ZedAdsManager;
import com.melnerel.zedadslib.util.IOUtils;

public class ZedAdsBannerPrepareService extends IntentService {

    /**
     * Acquiring before startService keeps the device awake until onHandleIntent releases, so each
     * call is balanced by one handled intent.
     */
    public static void startBannerPrepare(Context context, String bannerId) {
        BackgroundWakeLockManager.getInstance(context).acquire();
        Intent intent = new Intent(context, ZedAdsBannerPrepareService.class);
        intent.putExtra("banner_id", bannerId);
        context.startService(intent);
    }

    /**
     * Reads the banner id from a BANNER_PREPARE broadcast intent; the result is null if the extra
     * is absent.
     */
    public static ResultData getResultData(Intent intent) {
        return new ResultData(intent.getStringExtra("banner_id"));
    }

    public ZedAdsBannerPrepareService() {
        super(ZedAdsBannerPrepareService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String bannerId = intent.getStringExtra("banner_id");
        // A banner that is already prepared is skipped, but the lock is still released below,
        // which balances the acquire in startBannerPrepare.
        if (!ZedAdsManager.getInstance().isBannerPrepared(bannerId)) {
            Banner banner = DatabaseManager.getInstance(this).findBanner(bannerId);
            // 1 = vertical, 2 = horizontal
            prepareBanner(banner, 1);
            // Both calls work on the same Banner object, so the horizontal pass saves a banner
            // that already holds the vertical path from the first pass.
            prepareBanner(banner, 2);
            // The broadcast is sent even when one or both image fetches produced nothing.
            broadcastBannerPrepared(bannerId);
        }
        BackgroundWakeLockManager.getInstance(getApplicationContext()).release();
    }

    private void broadcastBannerPrepared(String bannerId) {
        Intent broadcastIntent = new Intent("com.melnerel.zedadslib.BANNER_PREPARE");
        broadcastIntent.putExtra("banner_id", bannerId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * bannerType 2 selects horizontal; 1 and any other value fall back to vertical, both for the
     * orientation string sent to the server and for the path setter used below.
     */
    private void prepareBanner(Banner banner, int bannerType) {
        String orientation;
        switch (bannerType) {
        case 2:
            orientation = "horizontal";
            break;
        case 1:
            orientation = "vertical";
            break;
        default:
            orientation = "vertical";
        }
        // The current display's full width and height in pixels are sent for both orientations, so
        // the orientation string is the only thing that differs between the two requests.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthPx = metrics.widthPixels;
        int heightPx = metrics.heightPixels;
        Bitmap bannerBitmap = ZedAdsManager.getInstance().getNetworkClient()
                .fetchBannerImage(banner.getBannerId(), banner.getCampaignId(), widthPx, heightPx,
                        orientation);
        // A null bitmap or a failed save leaves the banner unchanged and does not save it.
        if (bannerBitmap != null) {
            // The file name is the current time in milliseconds, so a stamp of 123 gives 123.png.
            String imagePath = saveBitmap(bannerBitmap, String.valueOf(System.currentTimeMillis()));
            if (imagePath != null) {
                switch (bannerType) {
                case 2:
                    banner.setImagePathHorizontal(imagePath);
                    break;
                case 1:
                    banner.setImagePathVertical(imagePath);
                    break;
                default:
                    banner.setImagePathVertical(imagePath);
                }
                DatabaseManager.getInstance(getApplicationContext()).saveBanner(banner);
            }
        }
    }

    private String saveBitmap(Bitmap bitmap, String name) {
        // Writes into the app-private directory zed_ads_cache_files and returns the absolute path,
        // or null on failure.
        return IOUtils.saveBitmap(this, "zed_ads_cache_files", bitmap, name + ".png");
    }

    /**
     * Typed view of a BANNER_PREPARE broadcast; the private constructor means instances come only
     * from getResultData.
     */
    public static class ResultData {

        private final String bannerId;

        private ResultData(String bannerId) {
            this.bannerId = bannerId;
        }

        public String getBannerId() {
            return bannerId;
        }
    }
}
