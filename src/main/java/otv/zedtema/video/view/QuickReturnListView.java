/*
 * Reports the list's total height and its vertical scroll offset, estimating the offset from row
 * heights remembered while scrolling.
 */
package otv.zedtema.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import otv.zedtema.video.R;

public class QuickReturnListView extends ListView {
    private int itemHeight;
    private Map<Integer, Integer> itemHeights;

    public QuickReturnListView(Context context) {
        super(context);

        initialize();
    }

    public QuickReturnListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    private void initialize() {
        itemHeight = getResources().getDimensionPixelSize(R.dimen.previews_list_item_height);
        itemHeights = new HashMap<Integer, Integer>();
    }

    public int getListHeight() {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }
        // Assumes every row has the fixed dimension height, so rows of other heights make this
        // differ from the real content height.
        return adapter.getCount() * itemHeight;
    }

    public int getComputedScrollY() {
        View child = getChildAt(0);
        if (child == null) {
            return 0;
        }

        // Starts from how far the first visible child sits above the top, e.g. a top of -30 gives
        // 30.
        int scrollY = -child.getTop();
        // Caches each first-visible row's height; rows never seen first add nothing, so after a
        // jump the sum is too small.
        itemHeights.put(getFirstVisiblePosition(), child.getHeight());
        for (int i = 0; i < getFirstVisiblePosition(); ++i) {
            if (itemHeights.get(i) != null) {
                scrollY += itemHeights.get(i);
            }
        }

        return scrollY;
    }
}
