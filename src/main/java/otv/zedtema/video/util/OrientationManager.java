/*
 * Chooses the screen orientation for ReminderActivity from a boolean resource that tells tablets
 * from phones. Tablets get sensor landscape and phones get unspecified. isOrientationApplied
 * checks whether the activity already requests what applyOrientation would set. The singleton has
 * no fields besides its instance.
 */
package otv.zedtema.video.util;

import android.content.Context;
import android.content.pm.ActivityInfo;

import otv.zedtema.video.R;
import otv.zedtema.video.activity.ReminderActivity;

public class OrientationManager {
    private static OrientationManager instance;

    public static OrientationManager getInstance() {
        if (instance == null) {
            instance = new OrientationManager();
        }
        return instance;
    }

    private OrientationManager() {
    }

    public void applyOrientation(final ReminderActivity reminderActivity) {
        if (isTablet(reminderActivity)) {
            reminderActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            reminderActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }


    public boolean isOrientationApplied(ReminderActivity reminderActivity) {
        int expectedOrientation;
        if (isTablet(reminderActivity)) {
            expectedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            expectedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        // A phone always counts as applied, whatever orientation the activity requests at the
        // moment.
        if (expectedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            return true;
        }

        int activityOrientation = reminderActivity.getRequestedOrientation();
        return activityOrientation == expectedOrientation;
    }

    private boolean isTablet(Context context) {
        // A boolean resource can differ by configuration qualifiers, so the answer comes from the
        // resource set chosen for the current device configuration.
        return context.getResources().getBoolean(R.bool.isTablet);
    }
}
