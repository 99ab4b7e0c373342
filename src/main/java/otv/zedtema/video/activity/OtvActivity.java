/*
 * Shared base of the activities. It registers each one on the event bus between onStart and
 * onStop, and hands out the database manager and the toast helper. It also runs runtime permission
 * requests, whose start and end are announced on the bus with the request code.
 */
package otv.zedtema.video.activity;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.eventbus.EventHelper;
import otv.zedtema.video.eventbus.event.permission.PermissionRequestFinishEvent;
import otv.zedtema.video.eventbus.event.permission.PermissionRequestStartEvent;
import otv.zedtema.video.util.ToastHelper;

/**
 * Base of the app's screens: the database, toasts, runtime permissions, and the event bus for
 * subclasses that subscribe while started.
 */
public abstract class OtvActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // Registration follows the started lifetime: on in onStart, off in onStop before super, so
        // subclasses handle bus events only while started.
        EventHelper.setRegistered(true, this);
    }

    @Override
    protected void onStop() {
        EventHelper.setRegistered(false, this);
        super.onStop();
    }

    public OrmliteDatabaseManager getDatabaseManager() {
        return OrmliteDatabaseManager.getInstance(this);
    }

    public ToastHelper getToastHelper() {
        return ToastHelper.getInstance(this);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the system for the permissions not granted yet, showing the rationale string of each one
     * the system says needs it. PermissionRequestFinishEvent follows at once when all are granted,
     * otherwise when the system answers.
     */
    public void requestPermissionsWithRationale(Map<String, Integer> permissionToRationale, int requestCode) {
        // The start event goes first, so listeners see the start before the finish even when the
        // finish follows at once below.
        EventHelper.postEvent(new PermissionRequestStartEvent(requestCode));
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : permissionToRationale.entrySet()) {
            if (!hasPermission(entry.getKey())) {
                missing.add(entry.getKey());
                // The rationale toast shows only for permissions that are still missing and that
                // the system flags for a rationale, typically after an earlier refusal.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey())) {
                    getToastHelper().showToast(getString(entry.getValue()));
                }
            }
        }
        if (missing.isEmpty()) {
            EventHelper.postEvent(new PermissionRequestFinishEvent(requestCode));
        } else {
            // The system answers in onRequestPermissionsResult with the same request code.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Posted whatever the user chose; the event carries only the request code, so listeners
        // must call hasPermission again to learn the outcome.
        EventHelper.postEvent(new PermissionRequestFinishEvent(requestCode));
    }
}
