/*
 * Stores rate-prompt state and the first run time, all in the default shared preferences rather
 * than a named file. It does not extend PreferencesManager, so its private helpers fetch the
 * default preferences on each call and write with apply. One instance is created from the
 * application context on first use, through the private constructor.
 */
package otv.zedtema.video.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PromoPreferencesManager {

    private static PromoPreferencesManager instance;

    public static PromoPreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new PromoPreferencesManager(context);
        }
        return instance;
    }

    private final Context context;

    private PromoPreferencesManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setRateRequested(boolean value) {
        putBoolean("rate_requested", value);
    }

    /**
     * Returns false until set, as the pressed flag does too.
     */
    public boolean isRateRequested() {
        return getBoolean("rate_requested", false);
    }

    /**
     * Returns 0 when no first run time has been stored.
     */
    public long getFirstRunTime() {
        return getLong("first_run_time", 0);
    }

    public void setFirstRunTime(long value) {
        putLong("first_run_time", value);
    }

    public void setRatePressed(boolean value) {
        putBoolean("rate_pressed", value);
    }

    public boolean isRatePressed() {
        return getBoolean("rate_pressed", false);
    }

    private long getLong(String key, long defValue) {
        // This is the same default file the base class uses for strings, so key names must stay
        // distinct across both.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(key, defValue);
    }

    private void putLong(String key, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(key, value).apply();
    }

    private boolean getBoolean(String key, boolean defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defValue);
    }

    private void putBoolean(String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(key, value).apply();
    }
}
