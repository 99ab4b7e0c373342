/*
 * Moves to the next page at a fixed interval while attached to a window, and sizes its height to
 * its tallest child. Attaching starts the cycle, optionally after startDelay through
 * startRunnable. After that, scrollRunnable re-posts itself every scrollInterval and turns the
 * page only once nextAutoScrollTime has passed. A drag or arrow-key scroll moves that time
 * resumeDelay ahead, pausing the turns without stopping the cycle, and detaching removes every
 * pending callback. Page turns animate on a Scroller put in by reflection, whose durations
 * setScrollDurationFactor scales.
 */
package com.melnerel.common.ui.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class AutoScrollViewPager extends ViewPager {

    private boolean autoScrolling;
    private long scrollInterval = 2000;
    private long resumeDelay = 10000;
    private long startDelay = 0;
    private ViewPager.OnPageChangeListener userPageChangeListener;
    /**
     * Earliest time in milliseconds at which scrollRunnable may turn the page; init sets it to
     * now, so the first tick turns.
     */
    private Long nextAutoScrollTime;
    private ScrollerCustomDuration scroller;


    /**
     * Created on the constructing thread's Looper, so every posted runnable runs on that thread.
     */
    private Handler handler = new Handler();

    final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick before this time still re-posts itself; with interval 2000 and resume delay
            // 10000, a drag makes up to five ticks pass without turning.
            if (System.currentTimeMillis() >= nextAutoScrollTime) {
                setCurrentItem(getCurrentItem() + 1);
            }
            scheduleNextScroll();
        }
    };

    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleNextScroll();
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        init();
    }
    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void startAutoScroll() {
        if (autoScrolling) {
            return;
        }
        stopAutoScroll();
        autoScrolling = true;
        if (getScrollHandler() == null) {
            return;
        }
        if (startDelay <= 0) {
            // With no start delay the first turn still waits one scrollInterval.
            scheduleNextScroll();
        } else {
            getScrollHandler().postDelayed(startRunnable, startDelay);
        }
    }

    private void init() {
        nextAutoScrollTime = System.currentTimeMillis();
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // setCurrentItem animates in the settling state, so the automatic turns never
                // postpone themselves; only a user drag does.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    postponeAutoScroll();
                }
            }
        });
        addOnAttachStateChangeListener(new OnAttachStateChangeListenerImpl());
        // Replace ViewPager's private scroller to allow a custom scroll duration
        try {
            // If either field can't be reached, the exception is ignored and scroller stays null;
            // the stock scroller then keeps its own duration and setScrollDurationFactor has no
            // effect.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            Interpolator sInterpolator = (Interpolator) interpolator.get(null);
            scroller = new ScrollerCustomDuration(getContext(), sInterpolator);
            mScroller.set(this, scroller);
        } catch (Exception e) {
        }
    }
    @Override
    public boolean arrowScroll(int direction) {
        postponeAutoScroll();
        return super.arrowScroll(direction);
    }

    private void postponeAutoScroll() {
        nextAutoScrollTime = System.currentTimeMillis() + resumeDelay;
    }

    public void setScrollDurationFactor(double scrollFactor) {
        if (scroller != null) {
            scroller.setDurationFactor(scrollFactor);
        }
    }

    public void stopAutoScroll() {
        if (!autoScrolling) {
            return;
        }
        autoScrolling = false;
        Handler scrollHandler = getScrollHandler();
        if (scrollHandler != null) {
            scrollHandler.removeCallbacks(startRunnable);
            scrollHandler.removeCallbacks(scrollRunnable);
            // Passing null removes every callback and message on this handler, including the two
            // removed above.
            scrollHandler.removeCallbacksAndMessages(null);
        }
    }

    private Handler getScrollHandler() {
        return handler;
    }

    private void scheduleNextScroll() {
        // Each run of scrollRunnable posts itself again here, keeping the chain alive until
        // stopAutoScroll removes it.
        getScrollHandler().postDelayed(scrollRunnable, scrollInterval);
    }

    /**
     * Keeps at most one caller listener next to the internal one from init; passing null only
     * removes the previous one.
     */
    public void setSingleOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (userPageChangeListener != null) {
            removeOnPageChangeListener(userPageChangeListener);
        }
        userPageChangeListener = listener;
        if (userPageChangeListener != null) {
            addOnPageChangeListener(userPageChangeListener);
        }
    }

    private class OnAttachStateChangeListenerImpl implements OnAttachStateChangeListener {

        @Override
        public void onViewAttachedToWindow(View view) {
            startAutoScroll();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            stopAutoScroll();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured with unbounded height, then the pager is fixed to the tallest;
        // with no children the height is 0.
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            if (h > height) {
                height = h;
            }
        }

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Scroller whose startScroll multiplies every requested duration by durationFactor, 1.0 by
     * default.
     */
    public static class ScrollerCustomDuration extends Scroller {
        private double durationFactor = 1.0;

        public ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }
        public void setDurationFactor(double scrollFactor) {
            durationFactor = scrollFactor;
        }
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Example: a 600 ms scroll with factor 2.0 runs for 1200 ms; the product is truncated
            // to whole milliseconds.
            super.startScroll(startX, startY, dx, dy, (int) (duration * durationFactor));
        }
    }
}
