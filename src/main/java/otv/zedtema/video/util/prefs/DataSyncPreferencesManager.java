/*
 * Records when each kind of data was last fetched, as longs in the data_sync_values file. Channel
 * fetch times are keyed per user id. Category list times are keyed per package type and contents
 * flag, and single category times per category id and contents flag. Recommended content uses one
 * fixed key. Each getter returns 0 when no time has been stored, so an unset time compares as
 * older than any real epoch timestamp.
 */
package otv.zedtema.video.util.prefs;

import android.content.Context;

import otv.zedtema.video.util.StringUtils;

public class DataSyncPreferencesManager extends PreferencesManager {

    private static DataSyncPreferencesManager instance;

    public static DataSyncPreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataSyncPreferencesManager(context);
        }
        return instance;
    }

    public DataSyncPreferencesManager(Context context) {
        super(context);
    }

    public long getChannelsFetchTime(String userId) {
        // Keyed per user, so a user with no stored time starts from 0.
        return getLong(channelsFetchKey(userId), 0);
    }

    public void setChannelsFetchTime(String userId, long value) {
        putLong(channelsFetchKey(userId), value);
    }

    private String channelsFetchKey(String userId) {
        return StringUtils.concat("last_channels_fetch_time", "_", userId);
    }

    public long getCategoriesFetchTime(String packageType, boolean includeContents) {
        return getLong(categoriesFetchKey(packageType, includeContents), 0);
    }

    public void setCategoriesFetchTime(String packageType, boolean includeContents, long value) {
        putLong(categoriesFetchKey(packageType, includeContents), value);
    }

    /**
     * The includeContents flag is part of the key, so fetch times with and without contents for
     * the same package type are kept apart.
     */
    private String categoriesFetchKey(String packageType, boolean includeContents) {
        return StringUtils.concat("last_categories_fetch_time", "_", packageType, "_", String.valueOf(includeContents));
    }

    public long getCategoryFetchTime(String categoryId, boolean includeContents) {
        return getLong(categoryFetchKey(categoryId, includeContents), 0);
    }

    public void setCategoryFetchTime(String categoryId, boolean includeContents, long value) {
        putLong(categoryFetchKey(categoryId, includeContents), value);
    }

    /**
     * This key is built per category id, not per package type.
     */
    private String categoryFetchKey(String categoryId, boolean includeContents) {
        return StringUtils.concat("last_category_fetch_time", "_", categoryId, "_", String.valueOf(includeContents));
    }

    public void setRecommendedFetchTime(long value) {
        // A single value for all users, unlike the channel times.
        putLong("last_recommended_fetch_time", value);
    }

    public long getRecommendedFetchTime() {
        return getLong("last_recommended_fetch_time", 0);
    }

    @Override
    protected String getPrefsName() {
        // This is a separate file from filter_prefs and cached_values, so clearAll here resets
        // only the fetch times.
        return "data_sync_values";
    }
}
