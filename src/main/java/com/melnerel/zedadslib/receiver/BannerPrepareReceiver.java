/*
 * Broadcast receiver that, on any incoming intent, asks the shared ZedAdsManager to show its next
 * banner; the intent's contents are not read.
 */
package com.melnerel.zedadslib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnerel.zedadslib.network.ZedAdsManager;

public class BannerPrepareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ZedAdsManager.getInstance().showNextBanner();
    }
}
