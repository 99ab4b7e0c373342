/*
 * Persists one int, rec_count, through a lazily created singleton built on PreferencesManager,
 * which opens the named file and writes with apply.
 */
package otv.zedtema.video.util.prefs;

import android.content.Context;

/**
 * rec_count lives in "record_values". clearAll resets it to the default 0.
 */
public class VideoRecordPreferencesManager extends PreferencesManager {

    private static VideoRecordPreferencesManager instance;

    /**
     * Private, so getInstance is the only way to get an instance, and later calls reuse the first
     * one.
     */
    private VideoRecordPreferencesManager(Context context) {
        super(context.getApplicationContext());
    }

    public static VideoRecordPreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoRecordPreferencesManager(context);
        }
        return instance;
    }

    public void setRecCount(int value) {
        putInt("rec_count", value);
    }

    /**
     * A count that was never stored reads as 0.
     */
    public int getRecCount() {
        return getInt("rec_count", 0);
    }

    @Override
    protected String getPrefsName() {
        return "record_values";
    }
}
