/*
 * Broadcast receiver that, on any incoming intent, asks the shared ZedAdsManager to refresh
 * campaigns with the forced flag set; the intent's contents are not read.
 */
package com.melnerel.zedadslib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnerel.zedadslib.network.ZedAdsManager;

public class CampaignsSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ZedAdsManager.getInstance().refreshCampaigns(true);
    }
}
