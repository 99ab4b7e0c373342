/*
 * Fetches the campaign list from the network and writes it to the database in the background.
 * startSync takes the shared wake lock and queues an intent carrying the force flag. If the sync
 * is not forced and the manager says campaigns are not stale, onHandleIntent stops early.
 * Otherwise it fetches, converts each campaign item and its banners into database models, saves
 * them, and sends a local SYNC_COMPLETE broadcast with a success flag. Both exits of
 * onHandleIntent release the wake lock taken in startSync.
 */
package com.melnerel.zedadslib.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melnerel.zedadslib.database.DatabaseManager;
import com.melnerel.zedadslib.database.model.Banner;
import com.melnerel.zedadslib.database.model.Campaign;
import com.melnerel.zedadslib.network.ZedAdsManager;
import com.melnerel.zedadslib.network.model.DataResponse;
import com.melnerel.zedadslib.network.model.ZedAdsBannerItem;
import com.melnerel.zedadslib.network.model.ZedAdsCampaignItem;

import java.util.ArrayList;
import java.util.List;

public class ZedAdsCampaignsSyncService extends IntentService {

    public static void startSync(Context context, boolean forceRefresh) {
        BackgroundWakeLockManager.getInstance(context).acquire();
        Intent intent = new Intent(context, ZedAdsCampaignsSyncService.class);
        intent.putExtra("force_refresh", forceRefresh);
        context.startService(intent);
    }

    /**
     * Reads the success flag from a SYNC_COMPLETE broadcast; a missing extra reads as false.
     */
    public static ResultData getResultData(Intent intent) {
        return new ResultData(intent.getBooleanExtra("success", false));
    }

    public ZedAdsCampaignsSyncService() {
        super(ZedAdsCampaignsSyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ZedAdsManager manager = ZedAdsManager.getInstance();
        if (!intent.getBooleanExtra("force_refresh", false)) {
            //not forced refresh
            if (!manager.isCampaignsStale()) {
                // Releasing before the early return balances the acquire in startSync; no
                // broadcast is sent in this case.
                BackgroundWakeLockManager.getInstance(getApplicationContext()).release();
                return;
            }
        }
        // success is true only for a non-null response whose status is "success"; a null response
        // or any other status leaves it false and items null.
        boolean success = false;
        List<ZedAdsCampaignItem> items = null;
        DataResponse<List<ZedAdsCampaignItem>> dataResponse = manager.getNetworkClient().fetchCampaigns();
        if (dataResponse != null && dataResponse.isSuccess()) {
            success = true;
        }
        if (success) {
            items = dataResponse.getData();
        }
        // A successful response with null data saves nothing, yet the broadcast still reports
        // success as true.
        if (items != null) {
            saveCampaigns(items);
        }
        // The broadcast is also sent after a failed fetch, then with success false.
        Intent broadcastIntent = new Intent("com.melnerel.zedadslib.SYNC_COMPLETE");
        broadcastIntent.putExtra("success", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        BackgroundWakeLockManager.getInstance(getApplicationContext()).release();
    }

    private void saveCampaigns(List<ZedAdsCampaignItem> campaignItems) {
        // Sized to the campaign count; one Campaign is built per item, in the order the server
        // sent them.
        List<Campaign> campaigns = new ArrayList<>(campaignItems.size());
        for (ZedAdsCampaignItem campaignItem : campaignItems) {
            String campaignName = campaignItem.getName();
            List<Banner> banners = new ArrayList<>();
            for (ZedAdsBannerItem bannerItem : campaignItem.getBanners()) {
                // Each banner receives the literal 0 as its sixth argument and the enclosing
                // campaign's name as its last.
                banners.add(
                        new Banner(bannerItem.getId(), bannerItem.getTitle(), bannerItem.getUrl(),
                                bannerItem.getStartTime(), bannerItem.getEndTime(), 0,
                                campaignName));
            }
            campaigns.add(new Campaign(campaignName, banners));
        }
        // All converted campaigns go to the database in a single saveCampaigns call.
        DatabaseManager.getInstance(getApplicationContext()).saveCampaigns(campaigns);
    }

    /**
     * Typed view of a SYNC_COMPLETE broadcast; the private constructor means instances come only
     * from getResultData.
     */
    public static class ResultData {

        private final boolean success;

        private ResultData(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
