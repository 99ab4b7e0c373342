/*
 * List version of the reminders screen. The base adapter is wrapped in a swipe adapter, so that
 * swiping a row left or right, short or far, removes its reminder. The wrapper is what the list
 * shows, and it is the adapter notified after a removal.
 */
package otv.zedtema.video.fragment;

import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;

import otv.zedtema.video.R;
import otv.zedtema.video.db.Reminder;

public class ReminderListFragment extends ReminderAbsFragment {

    /**
     * Set in decorateAdapter during onViewCreated; removeReminder relies on it being non-null.
     */
    private SwipeActionAdapter swipeAdapter;

    @Override
    protected ListAdapter decorateAdapter(AbsListView list, BaseAdapter baseAdapter) {
        swipeAdapter = new SwipeActionAdapter(baseAdapter);

        // The list id could resolve to another AbsListView such as a grid, which setListView
        // cannot take.
        if (list instanceof ListView) {
            swipeAdapter.setListView((ListView) list);
        }

        // The same background layout is shown for all four swipe directions.
        swipeAdapter.addBackground(SwipeDirection.DIRECTION_FAR_LEFT, R.layout.reminder_item_swipe_bg)
                .addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT, R.layout.reminder_item_swipe_bg)
                .addBackground(SwipeDirection.DIRECTION_FAR_RIGHT, R.layout.reminder_item_swipe_bg)
                .addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT, R.layout.reminder_item_swipe_bg);

        swipeAdapter.setFadeOut(true);
        swipeAdapter.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
            @Override
            public boolean hasActions(int position, SwipeDirection direction) {
                return true;
            }

            @Override
            public boolean shouldDismiss(int position, SwipeDirection direction) {
                return true;
            }

            @Override
            public void onSwipe(int[] reverseSortedPositions, SwipeDirection[] direction) {
                // Only the first swiped position is handled.
                int position = reverseSortedPositions[0];

                Reminder reminder = (Reminder) swipeAdapter.getItem(position);

                removeReminder(reminder);
            }
        });

        return swipeAdapter;
    }

    @Override
    protected void removeReminder(Reminder reminder) {
        super.removeReminder(reminder);
        // Notifying the wrapper rather than the base adapter refreshes the rows the list actually
        // displays.
        swipeAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_list_reminder;
    }

    @Override
    protected int getListViewId() {
        return R.id.reminders_list;
    }

    @Override
    protected int getEmptyViewId() {
        return R.id.empty_list;
    }

}
