/*
 * Shows one channel's TV programs from now to a day ahead in a horizontal list, read from the
 * local database. Once a channel is set, refresh either shows the loaded programs or, when there
 * are none, shows a spinner and enqueues a sync job; a TvProgramSyncEvent for the same channel
 * then reloads and shows them. Showing also schedules a Handler task that reruns refresh when the
 * current program ends, and onStop cancels it. The channel id survives re-creation through the
 * saved instance state.
 */
package otv.zedtema.video.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.melnerel.common.ui.recyclerview.divider.SpacingDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import otv.zedtema.video.R;
import otv.zedtema.video.adapter.ProgramsAdapter;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;
import otv.zedtema.video.eventbus.event.network.TvProgramSyncEvent;
import otv.zedtema.video.service.TvProgramSyncJobIntentService;

public class ChannelSimpleProgramsListFragment extends EventsSubscribedFragment {

    /**
     * Length of the program window: one day, 86,400,000 ms.
     */
    private final static long ONE_DAY_MILLIS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

    private RecyclerView recyclerView;
    private ProgressBar loadingView;
    private View contentView;
    private String channelId;
    private ProgramsAdapter adapter;
    private List<FullTvProgram> programs;
    private ProgramUpdateTask updateTask = new ProgramUpdateTask();
    private Handler handler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_channel_programs_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = (ProgressBar) view.findViewById(R.id.loading);
        contentView = view.findViewById(R.id.content);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        int itemSpacing = getResources().getDimensionPixelSize(R.dimen.program_item_mutual_h_padding);
        recyclerView
                .addItemDecoration(
                        new SpacingDecoration(itemSpacing, 0, false));
        recyclerView.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        if (savedInstanceState != null) {
            channelId = savedInstanceState.getString("channel_id");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reloads, so programs that ended while the fragment was stopped drop out of
        // the window.
        refresh();
    }

    public void setChannelId(String channelId) {
        // A null id is ignored and the current channel is kept; a new one drops the cached
        // programs before reloading.
        if (channelId == null) {
            return;
        }
        this.channelId = channelId;
        programs = null;
        refresh();
    }

    private void refresh() {
        loadPrograms();
        boolean hasPrograms = countPrograms() > 0;
        // With no channel the list is rebuilt from whatever is cached, with no sync and no timer.
        if (channelId != null) {
            if (!hasPrograms) {
                startSync();
            } else {
                showPrograms();
            }
        } else {
            refreshList();
        }
    }

    private int countPrograms() {
        return programs != null ? programs.size() : 0;
    }

    private void loadPrograms() {
        if (channelId != null) {
            // Queries programs from now to one day ahead for this channel.
            programs = getDbManager()
                    .getFullTvPrograms(currentTime(), windowEnd(), channelId, true, new String[0]);
        }
        if (programs == null) {
            programs = new ArrayList<>(0);
        }
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    private long windowEnd() {
        return System.currentTimeMillis() + ONE_DAY_MILLIS;
    }

    private void startSync() {
        if (channelId == null) {
            return;
        }
        showLoading();
        // Requests a sync of the same window for this channel only; the spinner stays until a
        // matching TvProgramSyncEvent reloads the list.
        TvProgramSyncJobIntentService
                .enqueueSync(getContext(), currentTime(), windowEnd(), new String[]{channelId});
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(TvProgramSyncEvent event) {
        if (channelId == null) {
            return;
        }
        // Sync events for other channels are ignored. The list is shown even if the sync brought
        // no programs, so no new sync starts from here.
        if (!channelId.equals(event.getChannelId())) {
            return;
        }
        loadPrograms();
        showPrograms();
    }

    private void showPrograms() {
        refreshList();
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        FullTvProgram currentProgram = getCurrentProgram();
        // The next refresh is due when the current program stops, so it then drops off and the
        // next one becomes current. For example a program ending 90 s from now gives a 90,000 ms
        // delay; with no current program the delay is five minutes, 300,000 ms.
        long nextUpdateTime = currentProgram != null ? currentProgram.getStopTime() :
                System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        long timeForUpdate = nextUpdateTime - System.currentTimeMillis() ;
        // Any pending update is removed first, so at most one is queued.
        cancelUpdate();
        handler.postDelayed(updateTask, timeForUpdate);
    }

    private void cancelUpdate() {
        handler.removeCallbacks(updateTask);
    }

    private FullTvProgram getCurrentProgram() {
        if (programs == null) {
            return null;
        }
        Integer currentProgramIndex = findCurrentIndex();
        if (currentProgramIndex == null) {
            return null;
        }
        return programs.get(currentProgramIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("channel_id", channelId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        recyclerView = null;
        loadingView = null;
        contentView = null;
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the timer so no refresh runs while the fragment is not started; onStart refreshes
        // and reschedules.
        cancelUpdate();
    }

    private void showLoading() {
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        contentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    private void refreshList() {
        createAdapter(programs);
    }

    private Integer findCurrentIndex() {
        if (countPrograms() == 0) {
            return null;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < programs.size(); i++) {
            FullTvProgram program = programs.get(i);
            // Start is inclusive and stop exclusive, so at a boundary the later program counts as
            // current; the first match in list order wins.
            if (now >= program.getStartTime() && now < program.getStopTime()) {
                return i;
            }
        }
        return null;
    }

    private void createAdapter(List<FullTvProgram> programs) {
        // A new adapter is built on every refresh rather than updating the old one; attaching it
        // also swaps the spinner for the content view.
        adapter = new ProgramsAdapter(getContext(), programs, channelId);
        attachAdapter();
    }

    private void attachAdapter() {
        recyclerView.setAdapter(adapter);
        showContent();
    }

    private OrmliteDatabaseManager getDbManager() {
        return OrmliteDatabaseManager.getInstance(getContext());
    }

    private class ProgramUpdateTask implements Runnable {
        @Override
        public void run() {
            refresh();
        }
    }
}
