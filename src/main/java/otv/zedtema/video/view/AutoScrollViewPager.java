package otv.zedtema.video.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class AutoScrollViewPager extends ViewPager {

    /* Интервал между сменой слайдов. По умолчанию 2 сек */
    private long interval = 2000;
    /* Задержка возобновления автоскроллинга после перетаскивания ViewPager пользователем */
    private long resumeDelay = 10000;
    /* Задержка запуска автоскроллинга */
    private long startDelay = 0;

    private Long resumeTime;
    private Handler handler = new Handler();
    private ScrollerCustomDuration scroller;
    private OnPageChangeListener pageChangeListener;

    private boolean autoScrolling;

    public AutoScrollViewPager(Context context) {
        super(context);
        setupScroller();
    }

    public AutoScrollViewPager(Context cxt, AttributeSet attrs) {
        super(cxt, attrs);
        setupScroller();
    }

    /**
     * Устанавливает интервалы и запускает прокрутку
     * @param interval - интервал между сменой слайдов
     * @param resumeDelay - задержка возобновления автоскроллинга после перетаскивания ViewPager пользователем
     * @param startDelay - задержка запуска автоскроллинга
     */
    public void configure(long interval, long resumeDelay, long startDelay) {
        this.interval = interval;
        this.resumeDelay = resumeDelay;
        this.startDelay = startDelay;

        // If auto-scroll is already running, the new interval applies from the next tick and the
        // new startDelay is ignored.
        startAutoScroll();
    }

    public void startAutoScroll() {
        if (autoScrolling) {
            // Автоматическая прокрутка уже запущена
            return;
        }

        stopAutoScroll();

        autoScrolling = true;

        if (getScrollHandler() == null) {
            return;
        }

        // Even with no start delay, the first page change waits one interval.
        if (startDelay <= 0) {
            scheduleNext();
        } else {
            getScrollHandler().postDelayed(startRunnable, startDelay);
        }
    }

    private void setupScroller() {
        // Starts at construction time, so the first tick already changes the page.
        resumeTime = System.currentTimeMillis();

        this.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // A drag pauses page changes for resumeDelay, 10 seconds by default. Ticks
                    // keep being scheduled during the pause.
                    resumeTime = System.currentTimeMillis() + resumeDelay;
                }
            }
        });

        addOnAttachStateChangeListener(new OnAttachStateChangeListenerImpl());

        // Устанавливаем сроллер таким образом, чтобы можно было управлять скоростью
        try {
            // Replaces ViewPager's private scroller with one whose duration can be scaled, reusing
            // ViewPager's own interpolator. If either field is not found, the stock scroller stays
            // and the scroller field stays null, so setScrollDurationFactor has no effect.
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            scroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
            mScroller.set(this, scroller);
        } catch (Exception ignored) {
        }
    }

    /**
     * Устанавливает множитель для продолжительности
     * Все промежутки времени задействованы множителем
     * Больше - медленнее
     */
    public void setScrollDurationFactor(double duration) {
        if (scroller != null) {
            scroller.setDurationFactor(duration);
        }
    }

    /**
     * Останавливает автоматическую прокрутку
     */
    public void stopAutoScroll() {
        if (!autoScrolling) {
            // Нет автоматической прокрутки
            return;
        }

        // Сбрасываем флаг
        autoScrolling = false;

        Handler handler = getScrollHandler();
        if (handler == null) {
            return;
        }

        handler.removeCallbacks(startRunnable);
        handler.removeCallbacks(scrollRunnable);
        // Удаляем все очереди из обработчика
        handler.removeCallbacksAndMessages(null);
    }

    private Handler getScrollHandler() {
        return handler;
    }

    private void scheduleNext() {
        getScrollHandler().postDelayed(scrollRunnable, interval);
    }

    /**
     * Устанавливает лисенер на изменение страниц
     * удаляет предыдущий, если таковой был, и ставит новый
     *
     * @param pageChangeListener Лисенер
     */
    public void setSingleOnPageChangeListener(OnPageChangeListener pageChangeListener) {
        if (this.pageChangeListener != null) {
            AutoScrollViewPager.this.removeOnPageChangeListener(this.pageChangeListener);
        }

        this.pageChangeListener = pageChangeListener;
        // Passing null only removes the previous listener.
        if (this.pageChangeListener != null) {
            AutoScrollViewPager.this.addOnPageChangeListener(this.pageChangeListener);
        }
    }

    /*
     * Скроллер, умножающий продолжительность прокрутки на заданный множитель
     */
    public static class ScrollerCustomDuration extends Scroller {

        private double durationFactor = 1;

        public ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setDurationFactor(double scrollFactor) {
            durationFactor = scrollFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // For example, a factor of 2 turns a 250 ms scroll into 500 ms. The product is
            // truncated to int.
            super.startScroll(startX, startY, dx, dy, (int) (duration * durationFactor));
        }
    }

    private class OnAttachStateChangeListenerImpl implements OnAttachStateChangeListener {
        @Override
        public void onViewAttachedToWindow(View v) {
            // Scrolling starts on attach and stops on detach, so no runnables stay queued for a
            // detached view.
            startAutoScroll();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            stopAutoScroll();
        }
    }

    final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() >= resumeTime) {
                setCurrentItem(getCurrentItem() + 1);
            }
            // Rescheduled on every tick, so the loop runs until stopAutoScroll removes it.
            scheduleNext();
        }
    };

    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleNext();
        }
    };
}
