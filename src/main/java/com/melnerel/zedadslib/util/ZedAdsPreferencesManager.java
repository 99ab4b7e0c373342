/*
 * Process-wide access to one private shared-preferences file holding sync bookkeeping, mainly the
 * time of the last campaign sync. The first getInstance call fixes the context used, and later
 * calls ignore their argument.
 */
package com.melnerel.zedadslib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ZedAdsPreferencesManager {

    private final static String SP_SYNC_VALUES = "zed_ads_sync_values";

    private final static String KEY_LAST_CAMPAIGNS_SYNC_TIME = "last_campaigns_sync_time";

    private static ZedAdsPreferencesManager instance;

    public static ZedAdsPreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new ZedAdsPreferencesManager(context);
        }
        return instance;
    }

    private SharedPreferences preferences;

    private ZedAdsPreferencesManager(Context context) {
        preferences = context.getSharedPreferences(SP_SYNC_VALUES, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long def) {
        return preferences.getLong(key, def);
    }

    public void putLong(String key, long value) {
        // apply writes asynchronously: readers see the value at once, but it may reach disk later.
        preferences.edit().putLong(key, value).apply();
    }

    public long getLastCampaignsSyncTime() {
        // Returns 0 when no sync time has been recorded yet.
        return getLong(KEY_LAST_CAMPAIGNS_SYNC_TIME, 0);
    }

    public void setLastCampaignsSyncTime(long value) {
        putLong(KEY_LAST_CAMPAIGNS_SYNC_TIME, value);
    }
}
