/*
 * Applies the app-wide orientation rule through OrientationManager, then adds the reminder screen
 * into the content view once that orientation holds.
 */
package otv.zedtema.video.activity;

import android.os.Bundle;

import otv.zedtema.video.R;
import otv.zedtema.video.fragment.ReminderGridFragment;
import otv.zedtema.video.fragment.ReminderListFragment;
import otv.zedtema.video.util.OrientationManager;

/**
 * The reminders: a swipeable list on a phone, a grid held in landscape on a tablet.
 */
public class ReminderActivity extends OtvActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrientationManager orientationManager = OrientationManager.getInstance();
        // May request a new orientation, and a change of orientation makes the system destroy and
        // re-create this activity.
        orientationManager.applyOrientation(this);
        // Until the requested orientation holds, the activity is about to be created again, so the
        // screen is added only once it does.
        if (orientationManager.isOrientationApplied(this)
                && getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            // The fragment check keeps a re-created activity, whose fragment was restored, from
            // adding a second one.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, getResources().getBoolean(R.bool.isTablet)
                            ? new ReminderGridFragment() : new ReminderListFragment())
                    .commit();
        }
    }
}
