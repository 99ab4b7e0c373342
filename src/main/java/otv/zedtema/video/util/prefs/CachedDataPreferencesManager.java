/*
 * Keeps small cached app values. The launch count is an int in the cached_values file, while the
 * auth token and last promo category id are strings kept in the default shared preferences through
 * the base class.
 */
package otv.zedtema.video.util.prefs;

import android.content.Context;

public class CachedDataPreferencesManager extends PreferencesManager {

    private static CachedDataPreferencesManager instance;

    public static CachedDataPreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new CachedDataPreferencesManager(context);
        }
        return instance;
    }

    public CachedDataPreferencesManager(Context context) {
        super(context);
    }

    public int getLaunchCount() {
        return getInt("launch_count", 0);
    }

    /**
     * Reads the count, then writes it back; with no stored count, the first call stores 1.
     */
    public void incrementLaunchCount() {
        int current = getLaunchCount();
        int updated = current + 1;
        setLaunchCount(updated);
    }

    public void setLaunchCount(int value) {
        putInt("launch_count", value);
    }

    public String getAuthToken() {
        // Returns the literal default "token" when no token has been stored.
        return getDefaultString("auth_token", "token");
    }

    public void setAuthToken(String value) {
        putDefaultString("auth_token", value);
    }

    public String getLastPromoCategoryId(String defValue) {
        return getDefaultString("last_promo_category_id", defValue);
    }

    public void setLastPromoCategoryId(String value) {
        putDefaultString("last_promo_category_id", value);
    }

    @Override
    protected String getPrefsName() {
        return "cached_values";
    }
}
