/*
 * Shows one TV channel's program guide for a single day-long window, lets the user step that
 * window by days and filter out categories, and acts on taps on listed programs. The window start
 * comes from FilterManager's stored date for this channel, clamped to seven days before today, and
 * every load reads the window and the excluded categories from that shared state. Date and filter
 * changes are written to FilterManager, and the window, labels and list are refreshed in the
 * onEventMainThread handlers when an event's key matches this channel. Each load queries the
 * database on a worker thread and posts the result to the main thread, and a sync job is enqueued
 * for the window; a matching TvProgramSyncEvent then triggers another load. Row taps open an info
 * dialog whose result (request code 1) schedules a reminder or starts playback, while the
 * categories dialog answers through request code 0.
 */
package otv.zedtema.video.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import otv.zedtema.video.R;
import otv.zedtema.video.activity.VideoActivity;
import otv.zedtema.video.alarm.AlarmHelper;
import otv.zedtema.video.db.HelperDb;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;
import otv.zedtema.video.db.ormlite.model.FullTvProgramCategory;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.eventbus.event.network.TvProgramSyncEvent;
import otv.zedtema.video.service.TvProgramSyncJobIntentService;
import otv.zedtema.video.util.Logger;
import otv.zedtema.video.util.NetworkUtils;
import otv.zedtema.video.util.TimeFormatUtils;
import otv.zedtema.video.util.TimeUtils;
import otv.zedtema.video.util.ToastHelper;
import otv.zedtema.video.util.filter.FilterManager;
import otv.zedtema.video.util.filter.event.ChannelDateChangeEvent;
import otv.zedtema.video.util.filter.event.ExcludedCategoriesChangeEvent;

public class TvChannelProgramFragment extends EventsSubscribedFragment {

    /**
     * One day in milliseconds (86,400,000). It is both the window length and the step used by the
     * back and forward buttons.
     */
    private static final long dayMillis = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

    private ListView programList;
    private BaseAdapterProgram adapter;
    private ProgressBar loadingProgress;
    private TextView messageView;
    /**
     * The window is [windowStart, windowEnd) in epoch milliseconds and always one day long. Only
     * updateWindow() sets it, and queries, syncs and navigation all read it.
     */
    private TvChannel channel; private long windowStart; private long windowEnd;
    /**
     * The latest accepted load result. It is replaced only on the main thread, and it may be null
     * if the query returned null.
     */
    private List<FullTvProgram> programs;
    /**
     * A generation counter for loads. A posted result whose captured value no longer equals this
     * field belongs to an older load and is ignored.
     */
    private int loadCount;
    private View backButton;
    private View forwardButton;
    private TextView dateView;
    private DateFormat dateFormat;
    private TextView filterView;
    private View filterRoot;


    /**
     * The channel's remote id travels in the arguments under "channelId", and onCreateView reads
     * it back from there.
     */
    public static TvChannelProgramFragment newInstance(String tvChannelId) {
        Logger.logMessage("newInstance: " + tvChannelId);
        TvChannelProgramFragment fragment = new TvChannelProgramFragment();

        Bundle args = new Bundle();
        args.putString("channelId", tvChannelId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates the fragment, normally
     * the main thread. Load results are posted through it so that views are touched only there.
     */
    private Handler handler = new Handler();

    /**
     * Programs that have not started yet get the dialog built from the id alone. Running or
     * finished programs get the variant carrying R.string.move_to_channel. Request code 1 routes
     * the dialog's answer to the second case of onActivityResult.
     */
    private void showProgramInfo(final FullTvProgram program) {

        final long currentTime = System.currentTimeMillis();
        boolean showReminder = program.getStartTime() > currentTime;

        TvProgramInformationDialogFragment tvProgramInformationDialog = showReminder
        ? TvProgramInformationDialogFragment.newInstance(program.getId())
        : TvProgramInformationDialogFragment.newInstance(program.getId(), R.string.move_to_channel, null);

        tvProgramInformationDialog.setTargetFragment(this, 1);
        tvProgramInformationDialog.show(getFragmentManager(), null);

    }

    public TvChannelProgramFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tv_channel_program, container, false);

        bindViews(view);

        dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

        // The channel must exist in the database, because its remote id is used on the very next
        // line.
        String channelId = getArguments().getString("channelId");

        channel = getDatabase().getChannelByRemoteId(channelId);
        // Resets this channel's stored date before refresh() reads it back through
        // getChannelDateTime.
        getFilterManager().resetChannelDate(channel.getRemoteId());

        // Order matters here: refresh() sets the window first, because updateFilterLabel() and
        // reloadPrograms() both depend on the channel and the window being set.
        refresh();
        updateFilterLabel();

        // Loading is allowed, so an empty first result shows the spinner instead of a message
        // while the sync started in onViewCreated may still deliver data.
        reloadPrograms(true);

        return view;
    }

    private void bindViews(View view) {
        programList = (ListView) view.findViewById(R.id.list_program);
        programList.setDividerHeight(0);
        bindHeaderViews(view);
        loadingProgress = (ProgressBar) view.findViewById(R.id.program_loading);
        messageView = (TextView) view.findViewById(R.id.channelProgramFragmentMessageTv);
    }

    private void bindHeaderViews(View view) {
        backButton = view.findViewById(R.id.programListHeaderBackBtnIv);
        forwardButton = view.findViewById(R.id.programListHeaderForwardBtnIv);
        dateView = (TextView) view.findViewById(R.id.programListHeaderDateTv);
        filterView = (TextView) view.findViewById(R.id.programListHeaderFilterCategoriesTv);
        filterRoot = view.findViewById(R.id.programListHeaderFilterCategoriesRootLl);

        // Offsets of -1 and +1 are multiplied by dayMillis in the listener, so each click moves
        // the window exactly one day.
        backButton.setOnClickListener(new DateChangeClickListener(-1));
        forwardButton.setOnClickListener(new DateChangeClickListener(1));
        filterRoot.setOnClickListener(new CategoriesFilterClickListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The window was already computed in onCreateView, so the enqueued sync covers the day
        // being shown.
        startSync();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void startSync() {
        // channel is null until onCreateView has run, and no sync is enqueued without it.
        if (channel != null) {
            TvProgramSyncJobIntentService
                    .enqueueSync(getContext(),  windowStart, windowEnd, new String [] {channel.getRemoteId()});
        }
    }

    private void reloadPrograms(final boolean loadingAllowed) {
        loadPrograms(loadingAllowed, R.string.tv_channel_program_empty_message);
    }

    /**
     * The database query runs off the main thread. The view state is then decided on the thread
     * that created handler. The result is one of four states: content; "filtered empty" when data
     * exists for the window but the filter removed it all; a spinner while a sync may still
     * deliver data (loadingAllowed); or emptyMessageId. Only the latest load's list is taken, so
     * an older query that finishes last is dropped.
     */
    private void loadPrograms(final boolean loadingAllowed, final int emptyMessageId) {
        // The counter is incremented on the calling thread before the worker starts. The callers
        // shown are onCreateView and the event handlers.
        final int load = ++loadCount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the fragment is no longer added, no query runs and nothing is posted, so the
                // view keeps its current state.
                if (isAdded()) {
                    final List<FullTvProgram> loaded = queryPrograms();

                    // A non-empty result, or stored update ranges for this channel and window,
                    // marks the window as having data. An empty result then means the filter
                    // removed everything rather than that nothing has been fetched yet.
                    final boolean hasPrograms = (loaded != null && loaded.size() != 0) || hasProgramsInDb();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (load != loadCount) {
                                return;
                            }
                            programs = loaded;
                            if (getProgramCount() == 0) {
                                if (hasPrograms) {
                                    showFilteredEmpty();
                                } else if (loadingAllowed) {
                                    showLoading();
                                } else {
                                    showMessage(emptyMessageId);
                                }
                            } else {
                                showContent();
                                showProgram();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A null set of excluded categories is replaced with an empty array before the database call.
     * The query runs over the current window and this channel's remote id.
     */
    private List<FullTvProgram> queryPrograms() {
        String remoteId = channel.getRemoteId();
        String[] excludedCategories = getFilterManager().getExcludedCategories(remoteId);
        if (excludedCategories == null) {
            excludedCategories = new String[] {};
        }

        List<FullTvProgram> programs =
                getDatabase().getFullTvPrograms(windowStart, windowEnd, remoteId, true,
                        excludedCategories);

        // The query can return a program that started before the window opened, and that program
        // is dropped here.
        trimStartedProgram(programs);

        return programs;
    }

    /**
     * Only the first entry is checked, so at most one program is removed. For example, with a
     * window starting at 00:00, a program running 23:30–00:30 is removed, while one starting at
     * 00:00 is kept.
     */
    private void trimStartedProgram(List<FullTvProgram> programs) {
        if (programs == null || programs.size() == 0) {
            return;
        }

        FullTvProgram firstProgram = programs.get(0);
        if (firstProgram.getStartTime() < windowStart) {
            programs.remove(0);
        }
    }

    /**
     * Called on the worker thread. It reports true when the database holds at least one update
     * range for this channel that matches the window.
     */
    private boolean hasProgramsInDb() {
        return getDatabase().countUpdateRanges(channel.getRemoteId(), windowStart, windowEnd) > 0;
    }

    private int getProgramCount() {
        return programs != null ? programs.size() : 0;
    }

    /**
     * The window is not changed here. The new start is stored in FilterManager, and the window
     * itself is recomputed by refresh() in the ChannelDateChangeEvent handler for this channel.
     */
    private void shiftWindow(long offset) {
        long startTime = windowStart + offset;
        getFilterManager().setChannelDate(channel.getRemoteId(), startTime);
    }

    /**
     * Events for other channels are ignored. For this channel, the window and header are refreshed
     * first, then a load with the spinner allowed runs, then a sync is enqueued for the new
     * window.
     */
    public void onEventMainThread(ChannelDateChangeEvent event) {
        if (event.getKey().equals(channel.getRemoteId())) {
            refresh();
            reloadPrograms(true);
            startSync();
        }
    }

    private void refresh() {
        updateWindow();
        updateDateLabel();
        updateNavButtons();
    }

    /**
     * The stored date is clamped to the earliest allowed time. For example, a stored date ten days
     * back becomes today minus seven days, and windowEnd is then set one day after the start.
     */
    private void updateWindow() {
        windowStart = getFilterManager().getChannelDateTime(channel.getRemoteId());

        long earliestTime = getEarliestTime();
        windowStart = Math.max(windowStart, earliestTime);

        windowEnd = windowStart + dayMillis;
    }

    /**
     * Forward is shown only when the whole window lies before now, so the current day's window
     * hides it. Back is hidden when windowStart is less than a day after getEarliestTime(). For
     * example, a window clamped to exactly that time gives a difference of 0, so back is hidden.
     */
    private void updateNavButtons() {
        boolean isWindowPast = windowEnd < TimeUtils.getNow().getTimeInMillis();
        forwardButton.setVisibility(isWindowPast ? View.VISIBLE : View.GONE);

        boolean isWeekOld = windowStart - getEarliestTime() < dayMillis;
        backButton.setVisibility(isWeekOld ? View.GONE : View.VISIBLE);
    }

    /**
     * Seven days before the time TimeUtils.getToday() returns. It is the lower bound for both the
     * window start and back navigation.
     */
    private long getEarliestTime() {
        return TimeUtils.getToday().getTimeInMillis() - TimeUnit.DAYS.toMillis(7);
    }

    private void updateDateLabel() {
        dateView.setText(dateFormat.format(new Date(windowStart)));
    }

    /**
     * A sync result reloads only when it names this channel and its [start, end) range overlaps
     * the current window. The reload disallows the spinner, so an empty answer shows the error
     * message string instead of loading forever.
     */
    public void onEventMainThread(TvProgramSyncEvent event) {
        if (channel == null) {
            return;
        }

        boolean overlaps = overlaps(getWindowStart(), getWindowEnd(),
                event.getStartTime(), event.getEndTime());

        String channelId = event.getChannelId();
        boolean matchesChannel = channelId != null && channelId.equals(channel.getRemoteId());

        if (matchesChannel && overlaps) {
            loadPrograms(false, R.string.tv_channel_program_empty_error_message);
        }
    }

    private void showContent() {
        switchContent(ContentType.CONTENT);
    }

    private void showLoading() {
        switchContent(ContentType.LOADING);
    }

    private void showFilteredEmpty() {
        showMessage(R.string.tv_channel_program_empty_filtration_message);
    }

    private void showMessage(final int textResId) {
        messageView.setText(textResId);
        switchContent(ContentType.MESSAGE);
    }

    /**
     * Exactly one of the message, spinner and list is visible after each call.
     */
    private void switchContent(ContentType contentType) {
        messageView.setVisibility(
                ContentType.MESSAGE.equals(contentType)
                ? View.VISIBLE
                : View.GONE
        );

        loadingProgress.setVisibility(
                ContentType.LOADING.equals(contentType)
                        ? View.VISIBLE
                        : View.GONE
        );

        programList.setVisibility(
                ContentType.CONTENT.equals(contentType)
                ? View.VISIBLE
                : View.GONE
        );
    }

    private enum ContentType {
        LOADING, CONTENT, MESSAGE
    }

    public long getWindowStart() {
        return windowStart;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    private class DateChangeClickListener implements View.OnClickListener {

        private final int dayOffset;

        private DateChangeClickListener(int dayOffset) {
            this.dayOffset = dayOffset;
        }

        @Override public void onClick(View v) {
            shiftWindow(dayMillis * dayOffset);
        }
    }

    private class CategoriesFilterClickListener implements View.OnClickListener {

        @Override public void onClick(View v) {
            showCategoriesFilter();
        }
    }

    private void showCategoriesFilter() {
        String[] excludedCategories =
                getFilterManager().getExcludedCategories(channel.getRemoteId());
        TvProgramCategoriesFilterFragmentDialog dialog =
                TvProgramCategoriesFilterFragmentDialog.newInstance(excludedCategories);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(),
                TvProgramCategoriesFilterFragmentDialog.class.getSimpleName());
    }

    /**
     * Request code 0 is the categories filter dialog and request code 1 is the program information
     * dialog. Any other code is passed to the superclass.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // The dialogs deliver their results with result code 0
                if (resultCode != 0) {
                    return;
                }
                // The excluded categories may arrive as null. The categories dialog sends null
                // when its "all" box is checked, and updateFilterLabel treats that as no filter.
                boolean applyToAll = data.getBooleanExtra("apply_to_all",
                        false);
                String [] excludedCategories =
                        data.getStringArrayExtra("excluded_categories");
                List<String> channelIds = new ArrayList();
                // With apply_to_all set, the same exclusions are written for every channel in the
                // database; otherwise only this channel is updated.
                if (applyToAll) {
                    for (TvChannel channel : getDatabase().getChannels()) {
                        channelIds.add(channel.getRemoteId());
                    }
                } else {
                    channelIds.add(channel.getRemoteId());
                }
                FilterManager filterManager = getFilterManager();
                // One write is made per channel. This fragment's ExcludedCategoriesChangeEvent
                // handler reacts only to the key of its own channel.
                for (String channelId : channelIds) {
                    filterManager.setExcludedCategories(channelId, excludedCategories);
                }
                break;
            case 1:
                // Both a zero result code and a "programId" extra are required. The 0L default
                // below is never used because of this check.
                if (resultCode != 0 || !data.hasExtra("programId")) {

                    return;
                }
                long id = data.getLongExtra("programId", 0L);
                FullTvProgram program = getDatabase().getFullTvProgram(id);
                if (program != null) {
                    openProgram(program);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Programs that have already stopped show a toast. Future programs get a reminder unless
     * HelperDb already has one for the same start time and channel. Running programs start
     * VideoActivity if the network is available.
     */
    private void openProgram(FullTvProgram program) {
        long currentTime = System.currentTimeMillis();

        boolean isOver = program.getStopTime() < currentTime;

        if(isOver) {

            showEndedMessage();

        } else {
            // The channel is looked up again by the program's channel remote id, and that remote
            // id is used both for the reminder check and as the playback extra.
            TvChannel programChannel = getDatabase().getChannelByRemoteId(program.getTvChannel().getRemoteId());
            Calendar today = Calendar.getInstance();

            if(program.getStartTime() > today.getTimeInMillis()) {

                if (!HelperDb.getInstance(getContext()).hasReminder(program.getStartTime(), programChannel.getRemoteId())) {
                    scheduleAlarm(program, programChannel);
                }

            } else {

                if(NetworkUtils.isNetworkAvailable(getContext())) {
                    Intent intent = new Intent(getContext(), VideoActivity.class);
                    // The extra named EXTRA_URL carries the channel's remote id.
                    intent.putExtra(VideoActivity.EXTRA_URL, programChannel.getRemoteId());
                    startActivity(intent);
                }
                else {
                    ToastHelper.getInstance(this.getContext()).showNoInternetToast();
                }
            }

        }
    }

    private void showEndedMessage() {
        showToast(R.string.tv_channel_program_ended_message);
    }

    private void showToast(int strResId) {
        ToastHelper.getInstance(getContext()).showToast(getString(strResId));
    }

    /**
     * The adapter is notified so that visible rows re-query HelperDb and show the alarm icon for
     * the new reminder.
     */
    private void scheduleAlarm(FullTvProgram program, TvChannel channel) {
        AlarmHelper.getInstance(getContext()).addProgramReminder(program, channel);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only this channel's filter changes are handled. The reload disallows the spinner, so an
     * empty result shows the regular empty message or the filtered-empty message.
     */
    public void onEventMainThread(ExcludedCategoriesChangeEvent event) {
        if (event.getKey().equals(channel.getRemoteId())) {
            updateFilterLabel();
            reloadPrograms(false);
        }
    }

    /**
     * With no exclusions, the label is the "all categories" string. Otherwise TextUtils.join joins
     * the toString() of each category the database returns for the excluded titles.
     */
    private void updateFilterLabel() {
        String label;
        String[] excludedCategories =
                getFilterManager().getExcludedCategories(channel.getRemoteId());
        if (excludedCategories == null || excludedCategories.length == 0) {
            label = getString(R.string.program_filter_categories_all_categories);
        } else {
            List<FullTvProgramCategory> excluded =
                    getDatabase().getFullTvProgramCategories(excludedCategories);
            label = TextUtils.join(getString(R.string.categories_enum_delimiter), excluded);
        }
        filterView.setText(label);
    }

    private OrmliteDatabaseManager getDatabase() {
        return OrmliteDatabaseManager.getInstance(getContext());
    }

    private void showProgram() {
        Logger.logMessage("showProgram: " + channel.getRemoteId());

        bindAdapter();
    }

    /**
     * The adapter is created once. Its "now" is fixed at that moment, so the split between
     * finished and ongoing rows is not updated by later loads. setAdapter runs on every load, and
     * the scroll position is then set again by scrollToCurrent().
     */
    private void bindAdapter() {
        if (adapter == null) {
            adapter = new BaseAdapterProgram(getActivity(), programs, System.currentTimeMillis());
        } else {
            adapter.setPrograms(programs);
        }

        programList.setAdapter(adapter);

        scrollToCurrent();
    }

    /**
     * The list is scrolled only when now falls between the first program's start and the last
     * program's stop. In that case the last program that started before now is selected. For
     * example, with starts at 18:00, 19:00 and 20:00 and now at 19:30, index 1 is selected.
     */
    private void scrollToCurrent() {
        int count = adapter.getCount();
        if (count > 0) {
            long now = System.currentTimeMillis();

            int lastIndex = programs.size() - 1;

            long startTime =	programs.get(0).getStartTime();
            long endTime = programs.get(lastIndex).getStopTime();
            if (startTime < now && endTime > now) {
                for (int i = lastIndex; i >= 0; i--) {
                    FullTvProgram program = programs.get(i);
                    if (now > program.getStartTime()) {
                        lastIndex = i;
                        break;
                    }
                }

                programList.setSelection(lastIndex);
            }
        }
    }

    /**
     * Keeps its own copy of the program list and renders each row with one of two layouts.
     * Finished programs use type 0 and all others use type 1, both judged against the time fixed
     * when the adapter was created.
     */
    private class BaseAdapterProgram extends BaseAdapter {

        private final LayoutInflater inflater;
        private int padding;
        private int halfPadding;
        private List<FullTvProgram> programs;
        private final long now;

        public BaseAdapterProgram(Context context, List<FullTvProgram> programs, long now) {
            this.padding = context.getResources()
                    .getDimensionPixelSize(R.dimen.program_item_mutual_v_padding);
            this.halfPadding = padding / 2;
            this.now = now;
            // Its own list, filled by setPrograms, so the fragment's later replacement of its
            // programs field does not change what the adapter holds.
            this.programs = new ArrayList<>();
            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setPrograms(programs);
        }

        @Override
        public int getCount() {

            int result = 0;

            if(programs != null) {
                result = programs.size();
            }

            return result;
        }

        @Override
        public Object getItem(int position) {
            return getProgram(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as row ids, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getViewTypeCount() returns 2, so the ListView hands back only a view of the same
            // type for reuse, and the cast of the view holder in each bind method matches.
            switch (getItemViewType(position)) {
                case 0:
                    if (convertView == null) {
                        convertView = createFinishedView(parent);
                    }
                    bindFinishedView(convertView, position);
                    break;
                case 1:
                    if (convertView == null) {
                        convertView = createOngoingView(parent);
                    }
                    bindOngoingView(convertView, position);
                    break;
                default:
                    convertView = null;
                    break;
            }

            return convertView;
        }

        private View createOngoingView(ViewGroup parent) {
            View view =
                    inflater.inflate(R.layout.list_item_program_ongoing, parent, false);

            ViewHolderOngoing viewHolder = new ViewHolderOngoing();
            viewHolder.title = (TextView) view.findViewById(R.id.program_item_title);
            viewHolder.timeView = (TextView) view.findViewById(R.id.program_item_time);
            viewHolder.root = (LinearLayout) view.findViewById(R.id.program_item_root);
            viewHolder.alarmIcon = (ImageView) view.findViewById(R.id.program_item_is_alarm);

            view.setTag(viewHolder);

            return view;
        }

        private View createFinishedView(ViewGroup parent) {
            View view =
                    inflater.inflate(R.layout.list_item_program_finished, parent, false);

            ViewHolderFinished viewHolder = new ViewHolderFinished();
            viewHolder.title = (TextView) view.findViewById(R.id.program_item_title);
            viewHolder.timeView = (TextView) view.findViewById(R.id.program_item_time);
            viewHolder.root = (LinearLayout) view.findViewById(R.id.program_item_root);
            viewHolder.alarmIcon = (ImageView) view.findViewById(R.id.program_item_is_alarm);

            view.setTag(viewHolder);

            return view;
        }

        private void bindOngoingView(View convertView, int position) {
            ViewHolderOngoing viewHolder = (ViewHolderOngoing) convertView.getTag();
            final FullTvProgram program = programs.get(position);

            applyVerticalPadding(viewHolder.root);

            viewHolder.title.setText(program.getTitle());
            viewHolder.timeView.setText(TimeFormatUtils.getInstance(getContext()).formatProgramTime(program));

            // The reminder icon is keyed by the program's start time and this fragment's channel,
            // which is the same key openProgram uses before scheduling a reminder.
            if(HelperDb.getInstance(getActivity()).hasReminder(program.getStartTime(), channel.getRemoteId())) {
                viewHolder.alarmIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.alarmIcon.setVisibility(View.GONE);
            }

            // A fresh listener is set on every bind, because a recycled row must open the program
            // now at this position rather than the one it showed before.
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgramInfo(program);
                }
            });
        }

        private void bindFinishedView(View convertView, int position) {
            ViewHolderFinished viewHolder = (ViewHolderFinished) convertView.getTag();
            final FullTvProgram program = programs.get(position);

            applyVerticalPadding(viewHolder.root);

            viewHolder.title.setText(program.getTitle());
            viewHolder.timeView.setText(TimeFormatUtils.getInstance(getContext()).formatProgramTime(program));

            if(HelperDb.getInstance(getActivity()).hasReminder(program.getStartTime(), channel.getRemoteId())) {
                viewHolder.alarmIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.alarmIcon.setVisibility(View.GONE);
            }

            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgramInfo(program);
                }
            });
        }

        /**
         * Each row gets half the padding on top and half at the bottom, so two neighbouring rows
         * add up to the full gap. For example, 16 px gives 8 + 8.
         */
        private void applyVerticalPadding(View programListItemRootLl) {
            programListItemRootLl.setPadding(
                    programListItemRootLl.getPaddingLeft(),
                    halfPadding,
                    programListItemRootLl.getPaddingRight(),
                    halfPadding
            );
        }

        public FullTvProgram getProgram(int position) {
            return programs.get(position);
        }

        /**
         * The contents are copied into the adapter's own list, and the change is then reported to
         * the ListView.
         */
        public void setPrograms(List<FullTvProgram> programs) {
            this.programs.clear();
            this.programs.addAll(programs);
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            FullTvProgram program = getProgram(position);
            // A program whose stop time is before the adapter's fixed "now" is type 0 (finished).
            // Everything else, including future programs, is type 1.
            return program.getStopTime() < now ? 0 : 1;
        }

        private class ViewHolderOngoing {
            TextView title; TextView timeView; LinearLayout root;
            ImageView alarmIcon;
        }

        private class ViewHolderFinished {
            TextView title; TextView timeView; LinearLayout root;
            ImageView alarmIcon;
        }
    }

    private FilterManager getFilterManager() {
        return FilterManager.getInstance(getContext());
    }

    /**
     * True when the window start falls in [startTime, endTime), the window end falls in
     * (startTime, endTime], or the range starts inside the window. For example, window [10, 20)
     * and range [15, 30) match through the second test, range [12, 18) through the third.
     */
    private boolean overlaps(long windowStart, long windowEnd,
            long startTime, long endTime) {

        if (windowStart >= startTime &&
                windowStart < endTime) {
            return true;
        }

        if (windowEnd <= endTime &&
                windowEnd > startTime) {
            return true;
        }

        if (startTime >= windowStart &&
                startTime < windowEnd) {
            return true;
        }

        return false;
    }
}
