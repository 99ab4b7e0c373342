/*
 * Grid version of the reminders screen. Tapping a cell asks for confirmation in a dialog.
 * Confirming removes the reminder, refreshes the adapter and shows a toast. The base adapter is
 * used as it is, without decoration.
 */
package otv.zedtema.video.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import otv.zedtema.video.R;
import otv.zedtema.video.db.Reminder;
import otv.zedtema.video.util.ToastHelper;

public class ReminderGridFragment extends ReminderAbsFragment {

    @Override
    protected void removeReminder(final Reminder reminder) {
        super.removeReminder(reminder);
        getReminderAdapter().notifyDataSetChanged();
        ToastHelper.getInstance(getContext()).showToast(getString(R.string.reminder_removed));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base call must come first, because it creates the adapter that the click listener
        // reads from.
        super.onViewCreated(view, savedInstanceState);
        AbsListView list = (AbsListView) view.findViewById(getListViewId());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes straight into the adapter's reminders, which holds
                // because decorateAdapter does not wrap the adapter.
                showRemoveDialog(getReminderAdapter().getReminder(position));
            }
        });
    }

    /**
     * Only the positive button acts; cancelling or dismissing the dialog leaves the reminder in
     * place.
     */
    private void showRemoveDialog(final Reminder reminder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.remove_reminder_title))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeReminder(reminder);
                    }
                })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // User cancelled the dialog
                            }
                        });
        builder.setMessage(getString(R.string.remove_reminder_message));
        builder.show();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_grid_reminder;
    }

    @Override
    protected ListAdapter decorateAdapter(AbsListView list, BaseAdapter baseAdapter) {
        return baseAdapter;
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
