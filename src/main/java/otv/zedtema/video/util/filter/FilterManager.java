/*
 * Keeps two filter settings for each channel, a channel date and a set of excluded category ids,
 * in in-memory maps backed by FilterPreferencesManager. Reads try the map first and fall back to
 * stored values. Each write goes to the map, then persist rewrites both maps to storage. The
 * public setters post a change event keyed by the channel id, while resetChannelDate stores
 * without posting one. One shared instance is built from the application context of the first
 * caller.
 */
package otv.zedtema.video.util.filter;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import otv.zedtema.video.eventbus.EventHelper;
import otv.zedtema.video.util.TimeUtils;
import otv.zedtema.video.util.filter.event.ChannelDateChangeEvent;
import otv.zedtema.video.util.filter.event.ExcludedCategoriesChangeEvent;

public class FilterManager {

    private static FilterManager instance;
    private final Map<String, Long> timestamps;
    private final Map<String, String[]> categories;

    private final String[] emptyArray = new String[] {};
    private final long ttlMillis;

    private final Context context;

    public FilterManager(Context context) {
        this.context = context.getApplicationContext();
        timestamps = new HashMap<String, Long>();
        categories = new HashMap<String, String[]>();
        // Four hours, or 14,400,000 ms, is added to the current time to form the default channel
        // date.
        ttlMillis = TimeUnit.MILLISECONDS.convert(4, TimeUnit.HOURS);
    }

    public static FilterManager getInstance(Context context) {
        if (instance == null) {
            instance = new FilterManager(context);
        }
        return instance;
    }

    public long getChannelDateTime(String channelId) {
        Long stored = timestamps.get(channelId);
        // With nothing stored in memory or preferences, the default is four hours from now. A
        // value read from storage is not copied into the map.
        return stored == null ? getPrefs().getChannelDate(channelId, getExpiryTime()) : stored;
    }

    public void resetChannelDate(String channelId) {
        storeChannelDate(channelId, getExpiryTime());
    }

    private long getExpiryTime() {
        return TimeUtils.getCurrentCalendar().getTimeInMillis() + ttlMillis;
    }

    public void setChannelDate(String channelId, long datetime) {
        storeChannelDate(channelId, datetime);
        notifyChannelDateChanged(channelId);
    }

    private void storeChannelDate(String channelId, long datetime) {
        timestamps.put(channelId, datetime);
        persist();
    }

    public String[] getExcludedCategories(String channelId) {
        String[] stored = categories.get(channelId);
        // An empty in-memory array also falls through to storage. A stored "a,b" reads back as two
        // ids.
        if (stored == null || stored.length == 0) {
            String joined = getPrefs().getExcludedCategories(channelId);
            if (joined != null && !joined.isEmpty()) {
                stored = TextUtils.split(joined, ",");
            }
        }
        if (stored == null || stored.length == 0) {
            return emptyArray;
        }
        return stored;
    }

    public void setExcludedCategories(String channelId, String[] categoryIds) {
        // A null list is stored as empty, which persists as an empty string and reads back as
        // emptyArray.
        String[] value = categoryIds == null ? emptyArray : categoryIds;
        categories.put(channelId, value);
        persist();
        notifyCategoriesChanged(channelId);
    }

    /**
     * Every channel in both maps is written again, not only the one just changed.
     */
    private void persist() {
        FilterPreferencesManager prefs = getPrefs();
        for (String channelId : timestamps.keySet()) {
            prefs.setChannelDate(channelId, timestamps.get(channelId));
        }
        for (String channelId : categories.keySet()) {
            prefs.setExcludedCategories(channelId, TextUtils.join(",", categories.get(channelId)));
        }
    }

    private void notifyChannelDateChanged(String channelId) {
        postEvent(new ChannelDateChangeEvent(channelId));
    }

    private void notifyCategoriesChanged(String channelId) {
        postEvent(new ExcludedCategoriesChangeEvent(channelId));
    }

    private void postEvent(Object object) {
        EventHelper.postEvent(object);
    }

    private FilterPreferencesManager getPrefs() {
        return FilterPreferencesManager.getInstance(context);
    }
}
