/*
 * Every adapter call goes to the wrapped adapter, and a swipe is judged only from the down and up
 * points of one touch; shouldDismiss is never called, so no row is removed, unlike the library,
 * which asks it after a swipe.
 */
package com.wdullaer.swipeactionadapter;

import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for SwipeActionAdapter 2.0, which no registry here serves. It wraps a list adapter and
 * watches the touches of its ListView: a row dragged sideways by a quarter of the list's width (a
 * normal swipe) or by half of it (a far swipe) is reported to the listener, if the listener says
 * the row has actions for that direction. Rows are not animated and the backgrounds are not drawn.
 */
public class SwipeActionAdapter extends BaseAdapter {

    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        boolean shouldDismiss(int position, SwipeDirection direction);

        void onSwipe(int[] positions, SwipeDirection[] directions);
    }

    private static final float NORMAL_SWIPE_FRACTION = 0.25f;
    private static final float FAR_SWIPE_FRACTION = 0.5f;

    private final BaseAdapter adapter;
    private final Map<SwipeDirection, Integer> backgrounds = new EnumMap<>(SwipeDirection.class);
    private SwipeActionListener listener;
    private boolean fadeOut;
    private float downX;
    private float downY;
    private int downPosition = AdapterView.INVALID_POSITION;

    public SwipeActionAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public SwipeActionAdapter setListView(final ListView listView) {
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                    downPosition = listView.pointToPosition((int) downX, (int) downY);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    return onSwipeEnd(event.getX() - downX, event.getY() - downY, listView.getWidth());
                }
                return false;
            }
        });
        return this;
    }

    /**
     * On a 1080-pixel list, a dx of -300 gives 0.28, a normal left swipe, and -600 gives 0.56, a
     * far left one; a move under 270 pixels or more vertical than horizontal returns false, so the
     * list handles the touch as usual.
     */
    private boolean onSwipeEnd(float dx, float dy, int width) {
        float fraction = Math.abs(dx) / Math.max(1, width);
        if (listener == null || downPosition == AdapterView.INVALID_POSITION
                || Math.abs(dx) <= Math.abs(dy) || fraction < NORMAL_SWIPE_FRACTION) {
            return false;
        }
        boolean far = fraction >= FAR_SWIPE_FRACTION;
        SwipeDirection direction = dx < 0
                ? (far ? SwipeDirection.DIRECTION_FAR_LEFT : SwipeDirection.DIRECTION_NORMAL_LEFT)
                : (far ? SwipeDirection.DIRECTION_FAR_RIGHT : SwipeDirection.DIRECTION_NORMAL_RIGHT);
        if (!listener.hasActions(downPosition, direction)) {
            return false;
        }
        listener.onSwipe(new int[]{downPosition}, new SwipeDirection[]{direction});
        return true;
    }

    /**
     * Backgrounds and fade-out are only stored and never shown, unlike the library, which draws
     * them behind the swiped row.
     */
    public SwipeActionAdapter addBackground(SwipeDirection direction, int layoutResId) {
        backgrounds.put(direction, layoutResId);
        return this;
    }

    public SwipeActionAdapter setFadeOut(boolean fadeOut) {
        this.fadeOut = fadeOut;
        return this;
    }

    public SwipeActionAdapter setSwipeActionListener(SwipeActionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return adapter.getView(position, convertView, parent);
    }
}
