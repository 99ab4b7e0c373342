/*
 * Shows the channel list with loading, empty and content states and reports the selected channel
 * to the host. Each onStart shows the spinner and asks the API manager to fetch channels; the
 * response event reloads them from the database, reorders them and rebuilds the adapter.
 * Rebuilding selects the row whose remote id matches the last channel id in video preferences, or
 * else the first row, and notifies the host, so every completed fetch produces a channel click.
 * The retry button on the empty view repeats the fetch.
 */
package otv.zedtema.video.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.PicassoImageLoader;
import otv.zedtema.video.util.OtvStringFormatUtils;
import otv.zedtema.video.util.prefs.VideoPreferencesManager;

public class ChannelsSimpleListFragment extends OtvFragment {
    private ProgressBar loadingView;
    private View contentView;
    private LinearLayout emptyView;
    private ChannelsAdapter adapter;
    private ListView listView;
    private List<TvChannel> channels;
    /**
     * Last row selected, saved under checked_item_position and restored from saved state; null
     * until something is selected.
     */
    private Integer checkedPosition;
    private ChannelsSimpleListFragmentEventsListener listener;

    public ChannelsSimpleListFragment() {

    }

    /**
     * Requires the host to implement the callback interface; onDetach clears the reference again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChannelsSimpleListFragmentEventsListener) {
            listener = (ChannelsSimpleListFragmentEventsListener) context;
        } else {
            throw new RuntimeException("Host activity must implement " +
                    "ChannelsSimpleListFragmentEventsListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_channels_list, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = (ProgressBar) view.findViewById(R.id.loading);
        contentView = view.findViewById(R.id.content);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        Button againButton = (Button) view.findViewById(R.id.again_button);
        againButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });


        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        if (savedInstanceState != null && savedInstanceState.containsKey("checked_item_position")) {
            checkedPosition = savedInstanceState.getInt("checked_item_position");
        }
    }

    /**
     * Records, checks and reports a row; updateList calls it too, so the host hears about the
     * automatic selection as well as taps.
     */
    private void selectItem(int position) {
        checkedPosition = position;
        checkItem(position);
        listener.onChannelClick(adapter.getChannel(position));
    }

    private void checkItem(int position) {
        listView.setItemChecked(position, true);
    }

    /**
     * Drops view references; the state helpers dereference them, so they are valid only between
     * onViewCreated and here.
     */
    public void onDestroyView() {
        listView = null;
        loadingView = null;
        contentView = null;
        emptyView = null;
        super.onDestroyView();
    }

    public void onStart() {
        super.onStart();
        loadData();
    }

    public void onSaveInstanceState(Bundle outState) {
        // The position is saved only once a row has been selected.
        if (checkedPosition != null) {
            outState.putInt("checked_item_position", checkedPosition.intValue());
        }
        super.onSaveInstanceState(outState);
    }

    private void loadData() {
        showLoadingView();
        getApiManager().fetchChannels();
    }

    public void onEventMainThread(DataResponseEvent.ChannelsResponseEvent event) {
        onChannelsLoaded();
    }

    private void showEmptyView() {
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showLoadingView() {
        emptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void showContentView() {
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    private void onChannelsLoaded() {
        loadChannelsFromDb();
        // moves the channel with remote id "1" to the second item in the list
        TvChannel movedChannel = null;
        Iterator<TvChannel> iterator = channels.iterator();
        while (iterator.hasNext()) {
            TvChannel channel = iterator.next();
            if ("1".equals(channel.getRemoteId())) {
                movedChannel = channel;
                iterator.remove();
                break;
            }
        }
        if (null != movedChannel) {
            // The index is capped by size: [A, B, 1, C] becomes [A, B, C] and then [A, 1, B, C];
            // if channel 1 was the only one, the list is empty and it goes back at index 0.
            channels.add(Math.min(1, channels.size()), movedChannel);
        }

        // The adapter copies the list, so later changes to channels do not reach it.
        adapter = new ChannelsAdapter(getContext(), channels);
        updateList();
    }

    private void updateList() {
        // An empty list shows the empty view with its retry button instead.
        if (adapter.getCount() > 0) {
            listView.setAdapter(adapter);
            showContentView();
            Integer pos = getSavedPosition();
            // No stored channel id, or no row matching it, falls back to the first row.
            if (pos == null) {
                pos = 0;
            }
            selectItem(pos);
            listView.smoothScrollToPosition(pos);
        } else {
            showEmptyView();
        }
    }

    private Integer getSavedPosition() {
        return findPositionByRemoteId(VideoPreferencesManager.getInstance(getContext()).getLastChannelId());
    }

    /**
     * Returns the row whose remote id equals channelId, or null when there is no adapter or no
     * match; a null channelId matches nothing.
     */
    private Integer findPositionByRemoteId(String channelId) {
        if (adapter == null) {
            return null;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getChannel(i).getRemoteId().equals(channelId)) {
                return Integer.valueOf(i);
            }
        }
        return null;
    }

    private void loadChannelsFromDb() {
        channels = getDatabaseManager().getChannels();
    }

    private OrmliteDatabaseManager getDatabaseManager() {
        return OrmliteDatabaseManager.getInstance(getContext());
    }

    /**
     * Array adapter over its own copy of the channel list; getCount, getItem and getChannel all
     * read that copy.
     */
    private class ChannelsAdapter extends ArrayAdapter {
        private ArrayList<TvChannel> channels;

        public Object getItem(int index) {
            return getChannel(index);
        }

        public ChannelsAdapter(Context context, List<TvChannel> channels) {
            super(context, R.layout.list_item_preview, channels);
            this.channels = new ArrayList(channels);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
                        .list_item_simple_channel, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.channelsListItemChannelIconIv);
                holder.title = (TextView) convertView.findViewById(R.id.channelsListItemChannelTitleTv);
                convertView.setTag(holder);
            }
            TvChannel channel = getChannel(position);
            PicassoImageLoader.getInstance(getContext()).loadChannelLogo(channel, holder.icon, true);
            holder.title.setText(OtvStringFormatUtils.getDisplayName(channel));
            return convertView;
        }

        public TvChannel getChannel(int index) {
            return channels.get(index);
        }

        /**
         * Uses the numeric remote id as the row id, so 42 gives 42; a non-numeric id falls back to
         * ArrayAdapter's id, which is the position.
         */
        public long getItemId(int position) {
            long result;
            try {
                result = Long.valueOf(getChannel(position).getRemoteId()).longValue();
            } catch (NumberFormatException e) {
                result = super.getItemId(position);
            }
            return result;
        }

        public int getCount() {
            return channels != null ? channels.size() : 0;
        }

        private class ViewHolder {
            ImageView icon;
            TextView title;

        }

    }

    public interface ChannelsSimpleListFragmentEventsListener {
        void onChannelClick(TvChannel channel);

    }
}
