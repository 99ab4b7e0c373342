/*
 * Persists video player settings (selected quality, stretch flag, last channel id) and one
 * rate-dialog flag per channel through a singleton created lazily on first request. Each public
 * accessor goes through a private typed helper that looks up the default shared preferences on
 * every call and writes with apply, so a read right after a write in the same process already sees
 * the new value. The record output format is only read here; this class has no setter for it.
 */
package otv.zedtema.video.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Everything is stored in default shared preferences. Key names must not clash with other classes
 * that use that file.
 */
public class VideoPreferencesManager {

    private static VideoPreferencesManager instance;

    /**
     * The first caller's context builds the instance, and later calls return that instance
     * whatever context they pass.
     */
    public static VideoPreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoPreferencesManager(context);
        }
        return instance;
    }

    /**
     * Only the application context is kept, so the singleton does not hold on to the Activity or
     * other context it was given.
     */
    private final Context context;

    private VideoPreferencesManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Any int is stored as given, with no range check.
     */
    public void setSelectedQuality(int value) {
        putInt("selected_quality", value);
    }

    public int getSelectedQuality() {
        // 0 when no quality has been saved.
        return getInt("selected_quality", 0);
    }

    public void setStretched(boolean value) {
        putBoolean("stretched", value);
    }

    public boolean isStretched() {
        return getBoolean("stretched", false);
    }
    
    /**
     * Passing null removes the key, so getLastChannelId then returns null again.
     */
    public void setLastChannelId(String value) {
        putString("last_channel_id", value);
    }

    public String getLastChannelId() {
        // Null when no channel has been saved.
        return getString("last_channel_id", null);
    }

    public void setTestChannelRateDialogDisplayed(String channelId, boolean value) {
        putBoolean(testChannelRateDialogKey(channelId), value);
    }

    public boolean isTestChannelRateDialogDisplayed(String channelId) {
        return getBoolean(testChannelRateDialogKey(channelId), false);
    }

    /**
     * One flag per channel: the fixed prefix followed by the channel id.
     */
    private String testChannelRateDialogKey(String channelId) {
        // Channel "42" gives the key "test_channel_rate_dialog_displayed_42", and a null id is
        // joined as the text "null".
        return "test_channel_rate_dialog_displayed_" + channelId;
    }

    /**
     * A key written with a different type under the same name would make this read fail, so each
     * key must keep a single type.
     */
    private int getInt(String key, int defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, defValue);
    }

    private void putInt(String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(key, value).apply();
    }

    private boolean getBoolean(String key, boolean defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defValue);
    }

    private void putBoolean(String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putString(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(key, value).apply();
    }

    private String getString(String key, String defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defValue);
    }

    /**
     * Read straight from default preferences. Null when the key is absent.
     */
    public String getRecOutputFormat() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("rec_output_format", null);
    }
}
