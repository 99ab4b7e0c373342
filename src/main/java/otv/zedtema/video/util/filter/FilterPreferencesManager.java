/*
 * Stores the filter settings for each channel under keys built from a fixed prefix and the channel
 * id. Channel dates are longs in the filter_prefs file. Excluded categories are joined strings
 * kept in the default shared preferences through the base class string methods, so clearAll leaves
 * them in place.
 */
package otv.zedtema.video.util.filter;

import android.content.Context;

import otv.zedtema.video.util.StringUtils;
import otv.zedtema.video.util.prefs.PreferencesManager;

public class FilterPreferencesManager extends PreferencesManager {

    private static FilterPreferencesManager instance;

    public static FilterPreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new FilterPreferencesManager(context);
        }
        return instance;
    }

    public FilterPreferencesManager(Context context) {
        super(context);
    }

    public long getChannelDate(String channelId, long defValue) {
        return getLong(channelDateKey(channelId), defValue);
    }

    public void setChannelDate(String channelId, long value) {
        putLong(channelDateKey(channelId), value);
    }

    private String channelDateKey(String channelId) {
        return StringUtils.concat("channel_date", "_", channelId);
    }

    public String getExcludedCategories(String channelId) {
        // Returns null when nothing is stored; FilterManager treats that as no exclusions.
        return getDefaultString(excludedCategoriesKey(channelId), null);
    }

    public void setExcludedCategories(String channelId, String categoryIds) {
        putDefaultString(excludedCategoriesKey(channelId), categoryIds);
    }

    private String excludedCategoriesKey(String channelId) {
        return StringUtils.concat("excluded_categories", "_", channelId);
    }

    @Override
    protected String getPrefsName() {
        return "filter_prefs";
    }
}
