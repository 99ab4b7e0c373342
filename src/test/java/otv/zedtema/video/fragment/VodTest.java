/*
 * Opens MainActivity's catalogue and walks it from categories to seasons to episodes, checking
 * titles, descriptions, info dialogs and the intent that starts ContentVideoActivity. rows() reads
 * each list row as title, or title|description when the description is visible, and awaitRows
 * waits for an exact match. For playback, storeSeries() first loads the VOD package and the series
 * category through ApiManager, then play() starts ContentVideoActivity directly.
 * InAppBillingServiceStandIn decides whether the user counts as subscribed.
 */
package otv.zedtema.video.fragment;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.StandInBackend;
import otv.zedtema.video.activity.MainActivity;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.network.ApiManager;
import otv.zedtema.video.network.PackageType;
import tv.melnerel.com.video.activity.ContentVideoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static otv.zedtema.video.StandInBackend.await;

/**
 * Video on demand in the phone home screen, against the stand-in back-end's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class VodTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    private MainActivity activity;

    /** "title|description" of each row of the list on screen, once it has loaded. */
    private List<String> rows() {
        ListView list = (ListView) activity.findViewById(R.id.previews_list);
        List<String> rows = new ArrayList<>();
        // An empty result while the list or its adapter is missing lets awaitRows keep waiting
        // instead of failing.
        if (list == null || list.getAdapter() == null) {
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView description = (TextView) row.findViewById(R.id.previewListItemDescriptionTv);
            rows.add(((TextView) row.findViewById(R.id.previewListItemTitleIv)).getText()
                    + (description.getVisibility() == View.VISIBLE ? "|" + description.getText() : ""));
        }
        return rows;
    }

    private void awaitRows(final String... expected) throws Exception {
        await(() -> rows().equals(Arrays.asList(expected)));
    }

    private void clickRow(int position, int viewId) {
        ListView list = (ListView) activity.findViewById(R.id.previews_list);
        // The click goes to a child of a freshly built row, so it relies on the adapter wiring the
        // buttons' listeners in getView.
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
    }

    private String dialogMessage() {
        // The latest dialog must be an AlertDialog, or the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void categoryOpensItsSeasonsAndASeasonItsEpisodes() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu button opens the list of categories, titled with the all_videos string.
        activity.findViewById(R.id.menu_button).performClick();
        awaitRows("Фильмы", "Сериалы");
        assertEquals(activity.getString(R.string.all_videos), activity.getTitle().toString());
        clickRow(1, R.id.previewListItemInformationIb);
        assertEquals("Сериалы по сезонам.", dialogMessage());

        // The preview drills down one level; the screen title becomes the category name and stays
        // that way at the episode level.
        clickRow(1, R.id.previewListItemPreviewIv);
        awaitRows("Следствие|Сезон 1", "Следствие|Сезон 2");
        assertEquals("Сериалы", activity.getTitle().toString());

        clickRow(0, R.id.previewListItemPreviewIv);
        awaitRows("Следствие|Сезон 1, Серия 1", "Следствие|Сезон 1, Серия 2");
        assertEquals("Сериалы", activity.getTitle().toString());
        clickRow(1, R.id.previewListItemInformationIb);
        assertEquals("Вторая серия.", dialogMessage());

        // The play button must start ContentVideoActivity with the same extras that newIntent
        // builds for series-1-2; the bundles are compared through their string form.
        clickRow(1, R.id.previewListItemPlayIb);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentVideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(ContentVideoActivity.newIntent(activity, "series-1-2").getExtras().toString(),
                player.getExtras().toString());
    }

    /** The catalogue as the home screen and the category screen store it. */
    private void storeSeries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiManager.getInstance(app).fetchCategories(PackageType.VOD, false);
        ApiManager.getInstance(app).requestCategory("series", true);
        // Waiting for both a VOD package id and the stored series-2-1 ensures the catalogue and
        // the episodes the tests play are in place.
        await(() -> !ApiManager.getInstance(app).getPackageId(PackageType.VOD).isEmpty()
                && OrmliteDatabaseManager.getInstance(app).getCategoryContent("series-2-1") != null);
    }

    private ContentVideoActivity play(String contentId) {
        return Robolectric.buildActivity(ContentVideoActivity.class,
                ContentVideoActivity.newIntent(RuntimeEnvironment.getApplication(), contentId)).setup().get();
    }

    private static String streamOf(ContentVideoActivity player) {
        // The shadow's URI stays null until the player hands a stream to the view.
        return shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString();
    }

    @Test
    public void subscriberPlaysAnEpisodeAndSkipsToTheNext() throws Exception {
        storeSeries();
        // The subscription is set before the player is built, so the paid episode plays.
        InAppBillingServiceStandIn.setSubscribed(true);
        final ContentVideoActivity player = play("series-1-1");
        await(() -> streamOf(player) != null);
        assertTrue(streamOf(player), streamOf(player).endsWith("/hls/vod/series-1-1/master.m3u8"));
        assertEquals("Следствие. Сезон 1, Серия 1",
                ((TextView) player.findViewById(R.id.videoActivityCurrentProgramTitleTv)).getText().toString());

        // Forward moves on to the next episode of the season.
        player.findViewById(R.id.videoActivityForwardButtonIv).performClick();
        await(() -> streamOf(player).endsWith("/hls/vod/series-1-2/master.m3u8"));
    }

    @Test
    public void unpaidUserGetsTheOfferForPaidContentAndPlaysFreeContent() throws Exception {
        storeSeries();
        final ContentVideoActivity player = play("series-1-1");
        // Without a subscription, the paid episode shows the dialog tagged subscription_offer and
        // sets no stream; dismissing it must finish the activity.
        await(() -> player.getSupportFragmentManager().findFragmentByTag("subscription_offer") != null);
        assertNull(streamOf(player));
        ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("subscription_offer")).dismiss();
        await(player::isFinishing);
        assertNull(streamOf(player));

        // series-2-1 plays without a subscription, showing that free content is not held back by
        // the offer.
        final ContentVideoActivity freePlayer = play("series-2-1");
        await(() -> streamOf(freePlayer) != null);
        assertTrue(streamOf(freePlayer), streamOf(freePlayer).endsWith("/hls/vod/series-2-1/master.m3u8"));
    }
}
