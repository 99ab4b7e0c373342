/*
 * Runs the full-screen player. It resolves the channel remote id passed in EXTRA_URL through the
 * database and hands the channel to the embedded ChannelVideoFragment. It wires the previous and
 * next buttons to the fragment and the back button to finish. The fragment reports control
 * visibility and program titles back through its listener interface, which this activity uses to
 * hide or show the overlay controls together with the system bars and to update the title. A
 * one-time layout pass moves the controls below the status bar. On start, it can set the
 * rate-requested flag that TabletMainActivity turns into a rating dialog.
 */
package otv.zedtema.video.activity;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnerel.zedadslib.network.ZedAdsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import otv.zedtema.video.R;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.fragment.ChannelVideoFragment;
import otv.zedtema.video.util.prefs.PromoPreferencesManager;

public class VideoActivity extends BaseActivity implements ChannelVideoFragment.ChannelVideoFragmentContext, ChannelVideoFragment.ChannelVideoFragmentEventsListener {

    /**
     * Intent extra key. Its value is the channel's remote id rather than a URL, as
     * TabletMainActivity.openVideoScreen writes it.
     */
    public static String EXTRA_URL = "url";

    private ChannelVideoFragment channelFragment;
    private View videoView;
    private View controlsLayout;
    private TextView programTitleTv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        channelFragment = (ChannelVideoFragment) getSupportFragmentManager().findFragmentById(R.id.videoActivityChannelVideoFragment);


        // videoView is looked up inside the fragment's view and stays null when that view is
        // missing. The system-bar handlers then skip their flag changes.
        View channelFragmentView = channelFragment.getView();
        if (channelFragmentView != null) {
            videoView = channelFragmentView.findViewById(R.id.video_view);
        }
        channelFragment.playChannel(getOrmliteDatabaseManager().getChannelByRemoteId(getIntent().getStringExtra(EXTRA_URL)));
        controlsLayout = findViewById(R.id.videoActivityFullscreenContentControlsRootLayout);
        findViewById(R.id.videoActivityBackButtonIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPreviousClicked();
            }
        });
        findViewById(R.id.videoActivityForwardButtonIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });
        findViewById(R.id.video_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        programTitleTv = (TextView) findViewById(R.id.videoActivityCurrentProgramTitleTv);
        // Shows the fragment's current title; later changes arrive through onProgramTitleChanged.
        updateProgramTitle(channelFragment.getProgramTitle());

        adjustControlsForStatusBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( isFinishing()) {
            // Logged only when the activity is really finishing, not when it is destroyed for
            // recreation such as a rotation.
            ZedAdsManager.getInstance().onActionLogged();
        }
    }

    private void adjustControlsForStatusBar() {
        final View fragmentView = channelFragment.getView();
        if (fragmentView == null) {
            return;
        }
        // Runs once after layout. The listener removes itself first, because every later layout
        // pass would otherwise add the status bar height to the margin again.
        fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
                // earlier-named method.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    fragmentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // move the controls below the status bar
                FrameLayout.LayoutParams controlsParams = (FrameLayout.LayoutParams) controlsLayout.getLayoutParams();
                controlsParams.topMargin += getStatusBarHeight();
                controlsLayout.setLayoutParams(controlsParams);
            }
        });
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels. getIdentifier returns 0 when no
     * such resource exists; the height is then 0 and the margin is left unchanged.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void updateProgramTitle(String programTitle) {
        // Title changes reported before onCreate finds the view are ignored.
        if( programTitleTv == null ) {
            return;
        }
        programTitleTv.setText(programTitle);
    }

    private void onPreviousClicked() {
        if (channelFragment == null) {
            return;
        }
        channelFragment.playPreviousChannel();
    }

    private void onNextClicked() {
        if (channelFragment == null) {
            return;
        }
        channelFragment.playNextChannel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if( this.shouldShowPromo() ) {
            this.markRateRequested();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void markRateRequested() {
        PromoPreferencesManager.getInstance(this).setRateRequested(true);
    }

    /**
     * True when rating was never pressed and at least two days (172,800,000 ms) have passed since
     * the stored first-run time. For example, a first run 50 hours ago gives 180,000,000 ms, which
     * qualifies.
     */
    private boolean shouldShowPromo() {
        boolean ratePressed = PromoPreferencesManager.getInstance(this).isRatePressed();
        if( ratePressed ) {
            return false;
        }
        long minRunTime = TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS);
        long firstRun = PromoPreferencesManager.getInstance(this).getFirstRunTime();
        long diff = System.currentTimeMillis() - firstRun;
        return diff >= minRunTime;
    }

    @Override
    public void onControlsHidden() {
        if (controlsLayout == null) {
            return;
        }

        if (videoView != null) {
            // Below API 16, only dimming and hiding the navigation bar are used. API 16 and later
            // also hide the status bar with a stable, full-screen layout. API 19 and later add
            // sticky immersive mode, so the bars return only briefly on a swipe.
            int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            videoView.setSystemUiVisibility(uiOptions);
        }

        controlsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onControlsShown() {
        if (controlsLayout == null) {
            return;
        }
        // Replacing the flags with only the layout ones brings the bars back while the content
        // keeps its layout. Below API 16, the flags set on hiding are left in place.
        if( videoView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            videoView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        controlsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgramTitleChanged(String programTitle) {
        updateProgramTitle(programTitle);
    }

    private OrmliteDatabaseManager getOrmliteDatabaseManager() {
        return OrmliteDatabaseManager.getInstance(this);
    }

    @Override
    public void onRecordRequested() {
        final Map<String, Integer> permissionToRationale = new HashMap<>();
        permissionToRationale.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.permissions_rationale_storage_rec);
        requestPermissionsWithRationale(permissionToRationale, 0);
    }

    @Override
    public boolean hasRecordPermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public boolean isRestoreAllowed() {
        return true;
    }
}
