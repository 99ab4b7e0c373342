/*
 * Shows the stored reminders in a list or grid and lets subclasses remove them. When the view is
 * created, expired reminders are deleted first and the rest are loaded into an
 * ArrayAdaptorReminder. A subclass may wrap that adapter before it is attached to the list.
 * Removal drops the reminder from the adapter's own copy at once, then a background task deletes
 * the database row and cancels its alarm. Subclasses supply the layout, list and empty-view ids,
 * and must call notifyDataSetChanged themselves after a removal, because the base method does not.
 */
package otv.zedtema.video.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.alarm.AlarmHelper;
import otv.zedtema.video.db.HelperDb;
import otv.zedtema.video.db.Reminder;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.network.PicassoImageLoader;
import otv.zedtema.video.util.TimeFormatUtils;

public abstract class ReminderAbsFragment extends Fragment {

    /**
     * Null until onViewCreated runs, so getReminderAdapter and removeReminder only work once the
     * view exists.
     */
    private ArrayAdaptorReminder adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The id may point to a ListView or a GridView, hence the AbsListView cast; the empty view
        // shows whenever the adapter holds no reminders.
        AbsListView list = (AbsListView) view.findViewById(getListViewId());
        list.setEmptyView(view.findViewById(getEmptyViewId()));

        // Expired reminders are purged before the query below, so the list never loads reminders
        // that have already passed.
        HelperDb.getInstance(getContext()).deleteExpiredReminders();

        adapter = new ArrayAdaptorReminder(getContext(),
                HelperDb.getInstance(getContext()).getReminders());
        list.setAdapter(decorateAdapter(list, adapter));
    }

    protected ArrayAdaptorReminder getReminderAdapter() {
        return adapter;
    }

    /**
     * Updates the shown data synchronously and leaves the slower database and alarm work to a
     * background task; the adapter is not notified here, which the overriding subclass has to do.
     */
    protected void removeReminder(Reminder reminder) {
        adapter.removeItem(reminder);
        new ReminderRemover().execute(reminder);
    }

    /**
     * Whatever this returns is the adapter the list actually uses, so a subclass can wrap the base
     * adapter or hand it back unchanged.
     */
    protected abstract ListAdapter decorateAdapter(AbsListView list,
                                                   BaseAdapter baseAdapter);

    protected abstract int getEmptyViewId();

    protected abstract int getListViewId();

    protected abstract int getLayoutResId();

    /**
     * Deletes one reminder off the main thread; only the first argument passed to execute is
     * handled.
     */
    private class ReminderRemover extends AsyncTask<Reminder, Void, Void> {

        // Taken when the task is made, so it still works after the fragment is detached.
        private final Context context = getContext().getApplicationContext();

        @Override
        protected Void doInBackground(Reminder... params) {
            return deleteReminder(params);
        }

        protected Void deleteReminder(Reminder... params) {
            Reminder reminder = params[0];

            HelperDb.getInstance(context).deleteReminder(reminder.id);
            AlarmHelper.getInstance(context).cancelReminder(reminder.id, context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handleResult(aVoid);
        }

        protected void handleResult(Void aVoid) {

        }
    }

    /**
     * Keeps its own ArrayList copy of the reminders and answers count, item and removal from it,
     * so removals here do not touch the list handed to the ArrayAdapter superclass.
     */
    protected class ArrayAdaptorReminder extends ArrayAdapter {

        private ArrayList<Reminder> reminders;
        private SimpleDateFormat dateFormat;
        private final int rowHeight;

        public ArrayAdaptorReminder(Context context, List<Reminder> list) {
            super(context, R.layout.list_item_reminder, list);

            rowHeight = context.getResources().getDimensionPixelSize(R.dimen.reminders_list_row_height);

            // getResources resolves to the enclosing fragment, so the adapter must be built while
            // the fragment is attached; the pattern gives a two-digit day, the full month name in
            // the device locale, a comma and the year.
            dateFormat = new SimpleDateFormat("dd MMMM',' yyyy", getResources()
                    .getConfiguration().locale);

            reminders = new ArrayList<>(list);
        }

        @Override
        public int getCount() {
            return reminders.size();
        }

        @Override
        public Object getItem(int position) {
            return getReminder(position);
        }

        @Override
        public void remove(Object object) {
            removeItem((Reminder) object);
        }

        /**
         * Removal goes through Reminder.equals; a reminder that is not present leaves the list
         * unchanged.
         */
        public void removeItem(Reminder reminder) {
            reminders.remove(reminder);
        }

        public Reminder getReminder(int position) {
            return reminders.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows carry their ViewHolder as a tag, so the findViewById lookups happen
            // only when a row is first inflated.
            View result = convertView;
            ViewHolder viewHolder;
            if (result != null) {
                viewHolder = (ViewHolder) result.getTag();
            } else {
                result = ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.list_item_reminder, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) result.findViewById(R.id.reminder_item_title);

                viewHolder.time = (TextView) result.findViewById(R.id.reminder_item_time);
                viewHolder.icon = (ImageView) result.findViewById(R.id.reminder_item_icon);
                viewHolder.date = (TextView) result.findViewById(R.id.reminder_item_date);

                result.setTag(viewHolder);
            }

            Reminder reminder = reminders.get(position);

            // Views are only refreshed when the row shows a different reminder
            if (viewHolder.reminderId != reminder.id) {
                viewHolder.title.setText(reminder.title);
                viewHolder.time.setText(TimeFormatUtils.getInstance(getContext()).formatReminderTime(reminder));

                // The channel query and logo load are skipped when the recycled row already showed
                // the same channel, for instance two reminders from one channel; a channel missing
                // from the database clears the previous logo so it does not linger.
                if (viewHolder.channelId != reminder.channelId) {
                    TvChannel tvChannel = OrmliteDatabaseManager.getInstance(getContext())
                            .getChannelByRemoteId(String.valueOf(reminder.channelId));

                    if (tvChannel != null) {
                        PicassoImageLoader.getInstance(getContext()).loadChannelLogo(tvChannel,
                                viewHolder.icon, true);
                    } else {
                        viewHolder.icon.setImageDrawable(null);
                    }

                    viewHolder.channelId = reminder.channelId;
                }

                viewHolder.date.setText(dateFormat.format(reminder.startTime));
                viewHolder.reminderId = reminder.id;
            }

            return result;
        }

        /**
         * Remembers which reminder and channel the row last displayed, which getView compares
         * against to skip rebinding.
         */
        private class ViewHolder {
            TextView title, date, time;
            ImageView icon;
            int reminderId, channelId;
        }

    }

}
