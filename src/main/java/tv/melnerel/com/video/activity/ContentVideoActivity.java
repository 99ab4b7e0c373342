/*
 * Looks up the episode from the intent's content id, loads the stored episodes of the same season
 * and category sorted by episode, and keeps an index into them that the skip controls move.
 * loadVideo checks the package's free flag and the subscription, then asks ApiManager for the
 * episode's URLs. The reply arrives as an event, is matched against the current episode, and is
 * turned into one URL per quality menu item for VideoActivity to play.
 */
package tv.melnerel.com.video.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.db.ormlite.model.CategoryContent;
import otv.zedtema.video.db.ormlite.model.TvPackage;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.model.ContentUrl;

/**
 * The VOD player: plays a stored episode and steps through the episodes of its season. Content of
 * a paid package plays only for a subscriber; anyone else gets the subscription offer and no
 * stream.
 */
public class ContentVideoActivity extends VideoActivity {

    private static final String EXTRA_CONTENT_ID = "content_id";
    /** The heights of the quality menu's items, in its order. */
    private static final int[] QUALITY_HEIGHTS = {144, 240, 360, 480, 720};

    /**
     * Episodes of the season in episode order; position indexes this list and stays 0 if the
     * content id is not among them.
     */
    private List<CategoryContent> items;
    private int position;

    public static Intent newIntent(Context context, String contentId) {
        return new Intent(context, ContentVideoActivity.class).putExtra(EXTRA_CONTENT_ID, contentId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String contentId = getIntent().getStringExtra(EXTRA_CONTENT_ID);
        CategoryContent content = getDatabaseManager().getCategoryContent(contentId);
        items = getDatabaseManager().getCategoryContentsSortedByEpisode(
                content.getSeason_number(), content.getCategory().getId());
        // There is no break, so if the id occurred twice the last match would win.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(contentId)) {
                position = i;
            }
        }
    }

    private CategoryContent getItem() {
        return items.get(position);
    }

    @Override
    protected String getTitleText() {
        String description = getItem().getContentDescription();
        // The name Episode 3 with the description Pilot gives Episode 3. Pilot; a null or empty
        // description gives the name alone.
        return description == null || description.isEmpty() ? getItem().getName()
                : getItem().getName() + ". " + description;
    }

    @Override
    protected void skipBackward() {
        // At the first episode nothing happens, which keeps position inside items.
        if (position > 0) {
            position--;
            loadVideo();
        }
    }

    @Override
    protected void skipForward() {
        if (hasNextItem()) {
            position++;
            loadVideo();
        }
    }

    @Override
    protected boolean hasNextItem() {
        // False for the last item, and also for an empty list, since 0 < -1 fails.
        return position < items.size() - 1;
    }

    /**
     * A package that is not stored counts as paid.
     */
    @Override
    protected void loadVideo() {
        TvPackage tvPackage = getDatabaseManager().getTvPackage(getItem().getPackage_id());
        boolean free = tvPackage != null && tvPackage.getAttr() != null && tvPackage.getAttr().isFree();
        if (!free && !isSubscribed()) {
            showSubscriptionOffer(2);
            return;
        }
        // Only the request is sent here; playback starts in onEventMainThread when the URLs
        // arrive.
        getApiManager().fetchContentUrls(getItem().getId());
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DataResponseEvent.ContentUrlResponseEvent event) {
        // Replies for an episode the user has already skipped away from are ignored.
        if (!getItem().getId().equals(event.getContentId())) {
            return;
        }
        if (event.isSuccess() && event.getContentUrls() != null) {
            // toQualityUrls returns null when no rendition has an HLS address, and that null is
            // passed to playQualityUrls.
            playQualityUrls(toQualityUrls(event.getContentUrls().getData()));
        } else {
            showLoadError(event.getErrorMessage());
        }
    }

    /**
     * Each HLS rendition takes the menu item nearest to its height; an item left without one plays
     * the nearest rendition, the lower one first. Null when no rendition has an HLS address.
     */
    private static String[] toQualityUrls(List<ContentUrl> contentUrls) {
        String[] byHeight = new String[QUALITY_HEIGHTS.length];
        boolean any = false;
        for (ContentUrl contentUrl : contentUrls) {
            String url = contentUrl.getUrls() != null ? contentUrl.getUrls().getHls() : null;
            if (url == null) {
                continue;
            }
            // A 400-line rendition has distances 256, 160, 40, 80 and 320, so it lands on 360; on
            // a tie such as 300 the lower item stays, because only a strictly smaller distance
            // replaces it, and of two renditions nearest the same item the later one wins.
            int nearest = 0;
            for (int i = 1; i < QUALITY_HEIGHTS.length; i++) {
                if (Math.abs(QUALITY_HEIGHTS[i] - contentUrl.getHeight())
                        < Math.abs(QUALITY_HEIGHTS[nearest] - contentUrl.getHeight())) {
                    nearest = i;
                }
            }
            byHeight[nearest] = url;
            any = true;
        }
        if (!any) {
            return null;
        }
        String[] urls = new String[QUALITY_HEIGHTS.length];
        for (int i = 0; i < urls.length; i++) {
            // Always ends because at least one slot is filled; the lower neighbour is tried first.
            // With renditions at 360 and 720 only, 144, 240 and 480 all take 360, giving 360, 360,
            // 360, 360, 720.
            for (int distance = 0; urls[i] == null; distance++) {
                if (i - distance >= 0 && byHeight[i - distance] != null) {
                    urls[i] = byHeight[i - distance];
                } else if (i + distance < urls.length) {
                    urls[i] = byHeight[i + distance];
                }
            }
        }
        return urls;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.quality_menu_content;
    }
}
