/*
 * Base class that gives each subclass one named private SharedPreferences file for longs and ints.
 * The file is opened once in the constructor, using the name from getPrefsName.
 */
package otv.zedtema.video.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PreferencesManager {

    private final Context context;

    private SharedPreferences prefs;

    public PreferencesManager(Context context) {
        this.context = context.getApplicationContext();
        // getPrefsName runs here, before subclass fields are set, so overrides must return a
        // constant, as all the shown ones do.
        initPrefs();
    }

    private void initPrefs() {
        prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    protected abstract String getPrefsName();

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs.edit().putLong(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    // String values are kept in the default shared preferences, not in the named file
    public String getDefaultString(String key, String defValue) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPrefs.getString(key, defValue);
    }

    public void putDefaultString(String key, String value) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPrefs.edit().putString(key, value).apply();
    }

    public void clearAll() {
        // Clears only the named file; strings in the default preferences stay.
        prefs.edit().clear().apply();
    }
}
