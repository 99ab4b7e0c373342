/*
 * Lists the TV programs of one channel in a RecyclerView. Each row shows the title, a start–stop
 * time range and a mark when a reminder exists for that program's start time on this channel. The
 * list is copied at construction, so later changes to the caller's list do not reach the adapter.
 * The first row is drawn as activated.
 */
package otv.zedtema.video.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.db.HelperDb;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;

public class ProgramsAdapter extends RecyclerView.Adapter<ProgramsAdapter.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    private final String channelId;
    private ArrayList<FullTvProgram> programs;
    private SimpleDateFormat timeFormat;

    public ProgramsAdapter(Context context, List<FullTvProgram> programs, String channelId) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // Formats hours and minutes on a 24-hour clock, using the locale of the context's
        // configuration.
        this.timeFormat = new SimpleDateFormat("HH:mm", context.getResources().getConfiguration().locale);
        this.channelId = channelId;
        // A null list throws NullPointerException here, since the ArrayList copy constructor reads
        // it.
        this.programs = new ArrayList<>(programs);
    }

    private Context getContext() {
        return context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.list_item_simple_program, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final FullTvProgram program = programs.get(position);
        holder.titleTv.setText(program.getTitle());
        // Both times are formatted as HH:mm, for example 18:00 and 19:30, and inserted into the
        // program_time_format string resource.
        holder.timeTv.setText(getContext().getResources().getString(R.string.program_time_format,
                timeFormat.format(program.getStartTime()), timeFormat.format(program.getStopTime())));

        // Looked up on each bind, keyed by start time and channel, so a reminder that is added or
        // removed shows once the row is bound again.
        boolean hasReminder = HelperDb.getInstance(getContext()).hasReminder(program.getStartTime(), channelId);
        if (hasReminder) {
            holder.alarmSetIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.alarmSetIndicator.setVisibility(View.GONE);
        }

        // Set on every bind, and true only at position 0, so a recycled holder does not keep the
        // activated state of an earlier first row.
        holder.rootFl.setActivated(position == 0);
    }

    @Override
    public int getItemCount() {
        return programs != null ? programs.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleTv, timeTv;
        View alarmSetIndicator, rootFl;

        /**
         * Finds the row's views once per holder, so binding does not search the layout again.
         */
        private ViewHolder(View view) {
            super(view);
            titleTv = (TextView) view.findViewById(R.id.simpleProgramListItemTitleTv);
            timeTv = (TextView) view.findViewById(R.id.simpleProgramListItemTimeTv);
            rootFl = view.findViewById(R.id.simpleProgramListItemRootFl);
            alarmSetIndicator = view.findViewById(R.id.simpleProgramListItemAlarmSetIndicatorIv);
        }
    }
}
