/*
 * Shows one program-guide page per channel, with the channels read once from the database when the
 * view is created, followed by a last page for more channels. The selected channel's logo is shown
 * above the pager. Each page selection logs an action with the ad manager and refreshes the logo,
 * and the back button finishes the host activity. Each view creation also schedules a program
 * sync.
 */
package otv.zedtema.video.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melnerel.zedadslib.network.ZedAdsManager;

import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.network.PicassoImageLoader;
import otv.zedtema.video.service.TvProgramSyncJobIntentService;
import otv.zedtema.video.util.OtvStringFormatUtils;

public class ChannelsProgramsPagerFragment extends Fragment {
    private ViewPager viewPager;
    private ImageButton backButton;
    private List<TvChannel> channels;
    private ImageView channelIcon;
    private AsyncAdapter adapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_channel_programs, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        channels = OrmliteDatabaseManager.getInstance(getContext()).getChannels();
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        backButton = (ImageButton) view.findViewById(R.id.back_button);
        channelIcon = (ImageView) view.findViewById(R.id.program_channel_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Uses the child fragment manager because the pages are fragments nested inside this one.
        adapter = new AsyncAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ZedAdsManager.getInstance().onActionLogged();
                showChannelIcon(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(listener);

        // The first page gets its logo here, since ViewPager does not call onPageSelected for the
        // starting page.
        if (channels != null && channels.size() > 0) {
            showChannelIcon(0);
        }

        // Passes an empty array of ids to the sync service.
        TvProgramSyncJobIntentService.scheduleSync(getContext(), new String[0]);
    }

    /**
     * Positions past the channel list, that is the trailing more-channels page, load the fallback
     * cross-promo icon instead of a channel logo.
     */
    private void showChannelIcon(int position) {
        TvChannel channel = null;
        if (position < channels.size()) {
            channel = channels.get(position);
        }
        if (null != channel) {
            PicassoImageLoader.getInstance(getContext()).loadChannelLogo(channel, channelIcon, true);
        } else {
            PicassoImageLoader.getInstance(getContext()).loadChannelLogo(null, channelIcon, true, R.drawable
                    .tv_program_cross_promo_icon);
        }
    }

    private class AsyncAdapter extends FragmentPagerAdapter {
        public AsyncAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The last position is the more-channels page; with 3 channels, positions 0-2 are channel
         * guides keyed by remote id and position 3 is more channels.
         */
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == getCount() - 1) {
                fragment = MoreChannelsFragment.newInstance();
            } else {
                fragment = TvChannelProgramFragment.newInstance(channels.get(position).getRemoteId());
            }
            return fragment;
        }

        public int getCount() {
            // Adds the extra page only when there is at least one channel, so an empty or null
            // channel list gives no pages at all.
            int result = channels != null ? channels.size() : 0;
            if (result > 0) {
                result++;
            }
            return result;
        }

        /**
         * Uses the same last-position rule as getItem to pick the tab title.
         */
        public CharSequence getPageTitle(int position) {
            CharSequence title;
            if (position == getCount() - 1 ) {
                title = getString(R.string.more_channels_tab_title);
            } else {
                title = OtvStringFormatUtils.getDisplayName(channels.get(position));
            }
            return title;
        }
    }
}
