package otv.zedtema.video.util.prefs;

import android.content.Context;

import otv.zedtema.video.util.StringUtils;

/**
 * Last-fetch timestamps. 0 means never fetched. clearAll wipes all of them.
 */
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
        return getLong(channelsFetchKey(userId), 0);
    }

    public void setChannelsFetchTime(String userId, long value) {
        putLong(channelsFetchKey(userId), value);
    }

    private String channelsFetchKey(String userId) {
        return StringUtils.concat("last_channels_fetch_time", "_", userId);
    }

    public long getCategoriesFetchTime(String userId, boolean androidTv) {
        return getLong(categoriesFetchKey(userId, androidTv), 0);
    }

    public void setCategoriesFetchTime(String userId, boolean androidTv, long value) {
        putLong(categoriesFetchKey(userId, androidTv), value);
    }

    /**
     * The androidTv flag is part of the key, so TV and non-TV fetch times for the same user are
     * kept apart.
     */
    private String categoriesFetchKey(String userId, boolean androidTv) {
        return StringUtils.concat("last_categories_fetch_time", "_", userId, "_", String.valueOf(androidTv));
    }

    public long getCategoryFetchTime(String categoryId, boolean androidTv) {
        return getLong(categoryFetchKey(categoryId, androidTv), 0);
    }

    public void setCategoryFetchTime(String categoryId, boolean androidTv, long value) {
        putLong(categoryFetchKey(categoryId, androidTv), value);
    }

    /**
     * This key is built per category id, not per user.
     */
    private String categoryFetchKey(String categoryId, boolean androidTv) {
        return StringUtils.concat("last_category_fetch_time", "_", categoryId, "_", String.valueOf(androidTv));
    }

    public void setRecommendedFetchTime(long value) {
        // This is a single global key, shared by all users.
        putLong("last_recommended_fetch_time", value);
    }

    public long getRecommendedFetchTime() {
        return getLong("last_recommended_fetch_time", 0);
    }

    @Override
    protected String getPrefsName() {
        return "data_sync_values";
    }
}
