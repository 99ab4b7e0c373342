/*
 * Robolectric tests of ProgramActivity's per-channel guide pages. openGuide stores the channels,
 * opens the activity and keeps the first channel's page and its program list in fields. Each test
 * runs a sync for a time range, then waits with awaitPrograms until the list shows programs of the
 * page's window alone. It then checks the header controls, the limits of the day window, or the
 * category filter dialog. The filter test needs at least two channels, and openFilter must run
 * before filterView, because it stores the dialog that filterView reads.
 */
package otv.zedtema.video.activity;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import otv.zedtema.video.GuideTestSupport;
import otv.zedtema.video.R;
import otv.zedtema.video.StandInBackend;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;
import otv.zedtema.video.db.ormlite.model.FullTvProgramCategory;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.fragment.TvChannelProgramFragment;
import otv.zedtema.video.util.TimeUtils;
import otv.zedtema.video.util.filter.FilterManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgramActivityTest {

    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Rule
    public StandInBackend backend = new StandInBackend();

    private ProgramActivity activity;
    private List<TvChannel> channels;
    private String channelId;
    private TvChannelProgramFragment page;
    private ListView list;

    @Before
    public void openGuide() throws Exception {
        // Channels must be in the database before the activity is built, so the pager has a page
        // for the first channel; programPage throws if that page is missing.
        GuideTestSupport.fetchChannels();
        channels = OrmliteDatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getChannels();
        activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        channelId = channels.get(0).getRemoteId();
        page = GuideTestSupport.programPage(activity, channelId);
        // page and list refer to this page instance's views; a test that rebuilds the page's view
        // must look them up again.
        list = (ListView) page.getView().findViewById(R.id.list_program);
    }

    private View pageView(int id) {
        return page.getView().findViewById(id);
    }

    /**
     * Waits until the page lists programs of its current window only.
     */
    private void awaitPrograms() throws Exception {
        StandInBackend.await(() -> {
            // A list that is not visible counts as empty, so the wait goes on while the loading
            // view shows, even if the adapter still holds old items.
            int count = list.getVisibility() == View.VISIBLE ? list.getAdapter().getCount() : 0;
            for (int i = 0; i < count; i++) {
                // Any program outside [windowStart, windowEnd) means the list still shows another
                // window's data, for example today's programs right after the back button moved
                // the window, so the wait goes on.
                if (program(i).getStartTime() < page.getWindowStart() || program(i).getStartTime() >= page.getWindowEnd()) {
                    return false;
                }
            }
            // An empty list never ends the wait, so a window with no programs times out after 10
            // s.
            return count > 0;
        });
    }

    private FullTvProgram program(int position) {
        return (FullTvProgram) list.getAdapter().getItem(position);
    }

    @Test
    public void guideShowsAChannelsProgramsForTodayAndThePreviousDay() throws Exception {
        // The default window starts 4 hours after the instant TimeUtils.getToday returns; if that
        // is midnight, the window starts at 04:00.
        long todayStart = TimeUtils.getToday().getTimeInMillis() + 4 * HOUR;
        assertEquals(todayStart, page.getWindowStart());
        // Before any sync the page shows its loading view.
        assertEquals(View.VISIBLE, pageView(R.id.program_loading).getVisibility());

        GuideTestSupport.sync(channelId, page.getWindowStart(), page.getWindowEnd());
        awaitPrograms();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        assertEquals(dateFormat.format(new Date(todayStart)), ((TextView) pageView(R.id.programListHeaderDateTv)).getText().toString());
        // On the current day the forward button is hidden.
        assertEquals(View.GONE, pageView(R.id.programListHeaderForwardBtnIv).getVisibility());

        pageView(R.id.programListHeaderBackBtnIv).performClick();
        // Back moves the window start by exactly one day; the new window needs its own sync before
        // its programs appear.
        assertEquals(todayStart - DAY, page.getWindowStart());
        GuideTestSupport.sync(channelId, page.getWindowStart(), page.getWindowEnd());
        awaitPrograms();
        assertEquals(dateFormat.format(new Date(todayStart - DAY)), ((TextView) pageView(R.id.programListHeaderDateTv)).getText().toString());
    }

    /**
     * The guide's view is made anew when the host brings it back, e.g. from its back stack.
     */
    @Test
    public void pagesShowTheirProgramsAgainWhenTheGuideComesBack() throws Exception {
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The guide is the fragment in the activity's content view. commitNow applies each
        // transaction at once, so the lookup below sees the child pages recreated by the attach.
        Fragment guide = fragments.findFragmentById(android.R.id.content);
        fragments.beginTransaction().detach(guide).commitNow();
        fragments.beginTransaction().attach(guide).commitNow();
        page = GuideTestSupport.programPage(activity, channelId);
        list = (ListView) page.getView().findViewById(R.id.list_program);
        GuideTestSupport.sync(channelId, page.getWindowStart(), page.getWindowEnd());
        awaitPrograms();
        assertTrue(list.isShown());
    }

    @Test
    public void dayWindowStaysWithinTheLastWeekAndReloadsOnASyncInsideIt() throws Exception {
        // A sync covering part of the window, from one to three hours after its start, is enough
        // for the page to reload.
        GuideTestSupport.sync(channelId, page.getWindowStart() + HOUR, page.getWindowStart() + 3 * HOUR);
        awaitPrograms();

        // earliest is seven days before today. A channel date two days before that is clamped to
        // it: a request for today minus 9 days gives a window from today minus 7 days to today
        // minus 6 days.
        long earliest = TimeUtils.getToday().getTimeInMillis() - 7 * DAY;
        FilterManager.getInstance(activity).setChannelDate(channelId, earliest - 2 * DAY);
        assertEquals(earliest, page.getWindowStart());
        assertEquals(earliest + DAY, page.getWindowEnd());
        // On the earliest day back is hidden and forward shown, the mirror of today's header.
        assertEquals(View.GONE, pageView(R.id.programListHeaderBackBtnIv).getVisibility());
        assertEquals(View.VISIBLE, pageView(R.id.programListHeaderForwardBtnIv).getVisibility());

        pageView(R.id.programListHeaderForwardBtnIv).performClick();
        assertEquals(earliest + DAY, page.getWindowStart());
        assertEquals(View.VISIBLE, pageView(R.id.programListHeaderBackBtnIv).getVisibility());
    }

    @Test
    public void filterExcludesCategoriesForThisOrAllChannels() throws Exception {
        GuideTestSupport.sync(channelId, page.getWindowStart(), page.getWindowEnd());
        awaitPrograms();
        // The first listed program's category is the one to keep; every other category ends up
        // excluded.
        String shown = program(0).getCategory().getTitle();
        String otherChannelId = channels.get(1).getRemoteId();
        FilterManager filterManager = FilterManager.getInstance(activity);

        ListView categories = openFilter();
        for (int i = 0; i < categories.getCount(); i++) {
            if (shown.equals(((FullTvProgramCategory) categories.getItemAtPosition(i)).getTitle())) {
                // Clicking the shown category's row leaves it as the one category selected, so
                // with five categories four are excluded below.
                categories.performItemClick(categories.getChildAt(i), i, i);
            }
        }
        assertFalse(((android.widget.CheckBox) filterView(R.id.programCategoriesFilterAllCategoriesCb)).isChecked());
        filterView(R.id.programCategoriesFilterDialogApplyTv).performClick();

        // Exclusions are stored per channel, so the second channel has none until apply-to-all is
        // used.
        List<String> excluded = Arrays.asList(filterManager.getExcludedCategories(channelId));
        assertEquals(categories.getCount() - 1, excluded.size());
        assertFalse(excluded.contains(shown));
        assertEquals(0, filterManager.getExcludedCategories(otherChannelId).length);
        // With a single category allowed, the header names it instead of the all-categories text.
        assertEquals(shown, ((TextView) pageView(R.id.programListHeaderFilterCategoriesTv)).getText().toString());
        // The list refreshes asynchronously after the filter changes, so the wait lasts until
        // every listed program has the kept category; an empty list passes as well.
        StandInBackend.await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (!shown.equals(program(i).getCategory().getTitle())) {
                    return false;
                }
            }
            return true;
        });

        openFilter();
        // The reopened dialog holds this channel's exclusions, and apply-to-all copies the same
        // list to the other channel.
        filterView(R.id.programCategoriesFilterDialogApplyToAllTv).performClick();
        assertEquals(excluded, Arrays.asList(filterManager.getExcludedCategories(otherChannelId)));

        openFilter();
        // Ticking the all-categories box clears this channel's exclusions, and the header goes
        // back to the all-categories string.
        filterView(R.id.programCategoriesFilterAllCategoriesCb).performClick();
        filterView(R.id.programCategoriesFilterDialogApplyTv).performClick();
        assertEquals(0, filterManager.getExcludedCategories(channelId).length);
        assertEquals(activity.getString(R.string.program_filter_categories_all_categories),
                ((TextView) pageView(R.id.programListHeaderFilterCategoriesTv)).getText().toString());
    }

    /**
     * Set by openFilter and read by filterView; null until openFilter first runs.
     */
    private DialogFragment filterDialog;

    private ListView openFilter() {
        pageView(R.id.programListHeaderFilterCategoriesRootLl).performClick();
        // Idling the main looper runs the dialog's show transaction before the dialog is looked up
        // by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        filterDialog = (DialogFragment) page.getFragmentManager()
                .findFragmentByTag("TvProgramCategoriesFilterFragmentDialog");
        ListView categories = (ListView) filterView(R.id.programCategoriesFilterDialogLv);
        // No window draws the list, so it is measured and laid out here, which lets getChildAt
        // return row views for the item clicks; the 5000-pixel height leaves room for every row.
        categories.measure(0, 0);
        categories.layout(0, 0, 1000, 5000);
        return categories;
    }

    private View filterView(int id) {
        return filterDialog.getView().findViewById(id);
    }
}
