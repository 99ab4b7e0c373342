/*
 * Robolectric tests of MainActivity, each run against a fresh StandInBackend. The first opens the
 * home screen and checks that every stored channel's first program title appears among the texts
 * of the preview rows. The second checks where the subscription button leads. The third drives the
 * permission flow and counts the PermissionRequestFinishEvent deliveries to this test object,
 * which registers itself with EventHelper and is unregistered after each test.
 */
package otv.zedtema.video.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.StandInBackend;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.eventbus.EventHelper;
import otv.zedtema.video.eventbus.event.permission.PermissionRequestFinishEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    /**
     * Filled by onEvent; the permission test is the one that registers, so the other tests leave
     * it empty.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * Receives finish events while this object is registered with EventHelper.
     */
    public void onEvent(PermissionRequestFinishEvent event) {
        events.add(event);
    }

    @After
    public void unregister() {
        // Runs after every test, so no test instance stays registered for events posted by later
        // tests.
        EventHelper.setRegistered(false, this);
    }

    @Test
    public void homeListShowsTheChannelsWithTheirCurrentPrograms() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.previews_list);
        // Rows come from data loaded over the network, so right after setup the adapter may be
        // null or empty; the wait ends once it has a row.
        StandInBackend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh with no convertView and searched for text, so texts gathers
            // every TextView string of every row whatever the layout.
            collectTexts(list.getAdapter().getView(i, null, list), texts);
        }
        List<TvChannel> channels = activity.getDatabaseManager().getChannels();
        assertTrue(channels.size() > 1);
        for (TvChannel channel : channels) {
            // Takes each channel's first program; the failure message lists all collected texts so
            // a missing title can be seen.
            assertTrue(texts.toString(), texts.contains(channel.getTvProgram().get(0).getTitle()));
        }
        assertEquals(activity.getString(R.string.online_tv), activity.getTitle().toString());
    }

    @Test
    public void subscriptionButtonOpensTheSubscriptionScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.subscription_button).performClick();
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionRequestEndsInFinishEvent() {
        EventHelper.setRegistered(true, this);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.requestPermissionsWithRationale(
                Collections.singletonMap(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.app_name), 0);
        // While the request is pending no event has been posted.
        assertTrue(events.isEmpty());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is given to the shadow application before the result is delivered, so
        // hasPermission then reports it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, events.size());
        assertTrue(activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * Depth-first walk of a view tree; views that are neither TextView nor ViewGroup add nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
