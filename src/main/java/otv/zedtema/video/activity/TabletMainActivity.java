/*
 * Drives the tablet main screen, which hosts an embedded channel video fragment and a program list
 * fragment. Picking a channel in the list plays it in the embedded player and points the program
 * list at it. The stretch control on the player counts plays and may show an interstitial ad
 * before opening the full-screen VideoActivity. When an ad is shown, the channel's remote id is
 * kept in pendingChannelId and opened from onResume once the activity comes back. The play count
 * and pending id survive recreation through the saved instance state, and on start the rating
 * dialog appears if VideoActivity flagged one.
 */
package otv.zedtema.video.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.appodeal.ads.Appodeal;
import com.melnerel.zedadslib.network.ZedAdsManager;

import java.util.HashMap;
import java.util.Map;

import otv.zedtema.video.R;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.fragment.ChannelSimpleProgramsListFragment;
import otv.zedtema.video.fragment.ChannelVideoFragment;
import otv.zedtema.video.fragment.ChannelsSimpleListFragment;
import otv.zedtema.video.fragment.RateDialogFragment;
import otv.zedtema.video.util.AnalyticsHelper;
import otv.zedtema.video.util.NetworkUtils;
import otv.zedtema.video.util.ToastHelper;
import otv.zedtema.video.util.ads.interstitial.InterstitialAdsManager;
import otv.zedtema.video.util.prefs.PromoPreferencesManager;

public class TabletMainActivity extends OtvActivity implements
        ChannelVideoFragment.ChannelVideoFragmentContext,
        ChannelVideoFragment.ChannelVideoFragmentEventsListener,
        ChannelsSimpleListFragment.ChannelsSimpleListFragmentEventsListener {

    private ChannelSimpleProgramsListFragment programsFragment;

    private ChannelVideoFragment videoFragment;

    private Button notificationsButton;

    private Button programButton;

    private InterstitialAdsManager interstitialAds;

    /**
     * Number of stretch clicks made while the player had a channel; saved and restored with the
     * instance state.
     */
    private int playCount;

    /**
     * Remote id of a channel to open after an interstitial ad. A non-null value means the
     * full-screen player opens on the next onResume.
     */
    private String pendingChannelId;

    private final String pendingChannelIdKey = "pendingChannelId";

    private final String playCountKey = "channelPlayCount";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Ads are set up before super.onCreate. The interstitial manager restores its own state
        // from the same bundle that onSaveInstanceState writes to.
        initAds(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablet_main);
        initViews(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(this.playCountKey, this.playCount);
        outState.putString(this.pendingChannelIdKey, this.pendingChannelId);
        interstitialAds.saveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While a channel is pending, onResume is about to open the player, so the rating prompt
        // is skipped for this start.
        if (this.pendingChannelId == null) {
            if( PromoPreferencesManager.getInstance(this).isRateRequested()){
                // Clearing requested and setting pressed makes this a one-time prompt.
                // VideoActivity.shouldShowPromo returns false once pressed is set, so the request
                // flag is not raised again.
                PromoPreferencesManager.getInstance(this).setRateRequested(false);
                PromoPreferencesManager.getInstance(this).setRatePressed(true);
                showRateDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // a channel postponed while the interstitial ad was shown
        if (this.pendingChannelId != null) {
            this.playChannelById(this.pendingChannelId);
            // Cleared whether or not the player actually opened, since openVideoScreen may only
            // show a no-internet toast, so later resumes do not retry the channel.
            this.pendingChannelId = null;
        }
    }

    @Override
    public boolean isRestoreAllowed() {
        return false;
    }

    private void initViews(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored values default to 0 and null when they are missing from the bundle.
            this.playCount = savedInstanceState.getInt(this.playCountKey, 0);
            this.pendingChannelId = savedInstanceState.getString(this.pendingChannelIdKey, null);
        } else {
            this.playCount = 0;
            this.pendingChannelId = null;
        }
        notificationsButton = (Button) findViewById(R.id.notifications_button);
        programButton = (Button) findViewById(R.id.program_button);
        findViewById(R.id.menu_button).setVisibility(View.GONE);
        programsFragment = (ChannelSimpleProgramsListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mainActivityChannelProgramFragment);
        videoFragment = (ChannelVideoFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mainActivityChannelVideoFragment);
        // Channels are picked through onChannelClick from the list fragment on this screen
        // instead.
        videoFragment.setChannelListButtonShown(false);
        videoFragment.setStretchListener(new StretchClickListener());

        setupButtons();
    }

    private void initAds(Bundle savedInstanceState) {
        Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", 131);
        interstitialAds = new InterstitialAdsManager(this, savedInstanceState);
    }

    private void setupButtons() {
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons do nothing while the database holds no channels.
                if (getDatabaseManager().countChannels() > 0) {
                    openReminderScreen();
                }
            }
        });
        programButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDatabaseManager().countChannels() > 0) {
                    openProgramScreen();
                }
            }
        });
    }

    private void showRateDialog() {
        RateDialogFragment.newInstance().show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onDestroy() {
        // Cancels any toast still on screen so it does not outlive the activity.
        ToastHelper.getInstance(this).cancelToast();
        super.onDestroy();
    }

    /**
     * Opens the full-screen player only when a network connection is available. The channel's
     * remote id goes into EXTRA_URL, which VideoActivity resolves back to a channel through the
     * database.
     */
    private void openVideoScreen(TvChannel channel) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            AnalyticsHelper.trackChannelPlaybackFromMain(channel.getName());
            Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra(VideoActivity.EXTRA_URL, channel.getRemoteId());
            startActivity(intent);
        } else {
            getToastHelper().showNoInternetToast();
        }
    }

    public void openProgramScreen() {
        // Checked again here because the method is public and can be called without the button's
        // own check.
        if (this.getDatabaseManager().countChannels() <= 0) return;
        startActivity(new Intent(this, ProgramActivity.class));
        ZedAdsManager.getInstance().onActionLogged();
    }

    public void openReminderScreen() {
        AnalyticsHelper.trackReminderScreenShown();
        startActivity(new Intent(this, ReminderActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        ZedAdsManager.getInstance().onActionLogged();
    }


    @Override
    public void onProgramTitleChanged(String programTitle) {
    }

    @Override
    public void onControlsHidden() {
        //DO NOTHING
    }

    @Override
    public void onControlsShown() {
        //DO NOTHING
    }

    @Override
    public void onRecordRequested() {
        final Map<String, Integer> permissionToRationale = new HashMap<>();
        permissionToRationale.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.permissions_rationale_storage_rec);
        // Asks for storage write access with its rationale string, using request code 0.
        requestPermissionsWithRationale(permissionToRationale, 0);
    }

    @Override
    public boolean hasRecordPermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onChannelClick(TvChannel channel) {
        this.playChannel(channel);
    }

    /**
     * List clicks play in the embedded player and point the program list at the same channel's
     * remote id.
     */
    private void playChannel(TvChannel channel) {
        videoFragment.playChannelWithState(channel, new ChannelVideoFragment.VideoState(true));
        programsFragment.setChannelId(channel.getRemoteId());
    }

    /**
     * Looks the pending id up in the database again, then pauses the embedded player and opens the
     * full-screen screen.
     */
    private void playChannelById(String channelRemoteId) {
        TvChannel channel = this.getDatabaseManager().getChannelByRemoteId(channelRemoteId);
        this.startPlayback(channel);
    }

    private void startPlayback(TvChannel channel) {
        // Stops embedded playback before the full-screen player starts.
        videoFragment.pause();
        openVideoScreen(channel);
    }

    private class StretchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TvChannel channel = videoFragment.getChannel();
            // Nothing happens before the embedded player has a channel.
            if (channel == null) return;
            playCount++;
            // playCount % 1 is 0 for every count, so each click with a channel asks for an ad.
            final boolean showAdNow = (playCount % 1 == 0);
            if (showAdNow) {
                boolean adShown = interstitialAds.showAd(true);
                if (adShown) {
                    // the channel is opened in onResume after the ad is closed
                    pendingChannelId = channel.getRemoteId();
                }
            }
            // When showAd reports that no ad was shown, the channel opens at once; otherwise
            // onResume opens it after the ad.
            if (pendingChannelId == null) {
                openVideoScreen(channel);
            }
        }
    }
}
