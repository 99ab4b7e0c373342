/*
 * Shows toasts through the application context. Only the no-internet toast is remembered, so
 * cancelToast cancels the latest one of those; toasts from showToast are not tracked.
 */
package otv.zedtema.video.util;

import android.content.Context;
import android.widget.Toast;

import otv.zedtema.video.R;

public class ToastHelper {
    private static ToastHelper instance;

    private final Context context;
    private Toast toast;

    public static ToastHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ToastHelper(context);
        }
        return instance;
    }

    public ToastHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void showNoInternetToast() {
        // Replaces the stored reference, so an earlier no-internet toast can no longer be
        // cancelled here.
        toast = Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT);
        toast.show();
    }

    public void cancelToast() {
        // Before the first no-internet toast there is nothing stored, so this does nothing.
        if (toast != null)
        {
            toast.cancel();
        }
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
