/*
 * Shows preview items in a view pager that wraps around. The list is padded with a copy of the
 * last item in front and a copy of the first item at the end, and a PreviewsListAdapter builds the
 * pages over that padded list. Whenever scrolling settles on a copy, the pager jumps without
 * animation to the matching real page. The page object handed back to the pager is the page view
 * itself.
 */
package otv.zedtema.video.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import otv.zedtema.video.view.AutoScrollViewPager;

public class CircularViewPagerAdapter extends PagerAdapter {

    private List<View> recycledViews;
    private PreviewsListAdapter previewsAdapter;
    private final ViewPager viewPager;

    public CircularViewPagerAdapter(AutoScrollViewPager viewPager, List<PreviewsListAdapter.PreviewItemModel> previewItems, Context context) {
        this.viewPager = viewPager;
        recycledViews = new LinkedList<>();

        List<PreviewsListAdapter.PreviewItemModel> previewsWithRepeated = new ArrayList<>(previewItems);
        // Needs at least one item, since get(0) throws on an empty list. Items A, B, C become C,
        // A, B, C, A, giving a count of 5.
        final PreviewsListAdapter.PreviewItemModel first = previewsWithRepeated.get(0);
        previewsWithRepeated.add(0, previewsWithRepeated.get(previewsWithRepeated.size() - 1));
        previewsWithRepeated.add(first);

        previewsAdapter = new PreviewsListAdapter(context.getApplicationContext(), previewsWithRepeated);
        // Every image load made by the inner adapter receives false as its images flag.
        previewsAdapter.setImagesEnabled(false);

        viewPager.setSingleOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Jumps only once scrolling is idle, so a swipe onto a copy finishes its animation
                // before the switch.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    wrapCurrentPosition(CircularViewPagerAdapter.this.viewPager.getCurrentItem());
                }
            }
        });
    }

    public void setEventsListener(PreviewsListAdapter.PreviewsListEventsListener listener) {
        previewsAdapter.setEventsListener(listener);
    }

    @Override
    public int getCount() {
        return previewsAdapter.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View view = recycledViews.size() > 0 ? recycledViews.remove(0) : null;

        // Each page is inflated anew at the same position of the padded list, with no convert view
        // passed in.
        view = previewsAdapter.getView(position, null, collection);
        collection.addView(view, 0);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Only non-null observers are passed to the base class.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * With count 5 (C, A, B, C, A), page 0 moves to page 3 (the real C) and page 4 moves to page 1
     * (the real A); all other pages stay where they are.
     */
    private void wrapCurrentPosition(int position) {
        final int count = getCount();
        if (position == 0) {
            viewPager.setCurrentItem(count - 2, false);
        } else if (position == count - 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
