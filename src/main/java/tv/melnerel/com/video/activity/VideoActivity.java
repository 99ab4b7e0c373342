/*
 * Plays a video in a player screen whose subclasses supply one stream URL per quality level, and
 * manages on-screen controls, progress display and quality switching. A subclass's loadVideo can
 * hand URLs to playQualityUrls, which passes the entry at qualityIndex to the VideoView. The
 * prepared listener then starts playback, seeks to any pending position and starts a background
 * thread that feeds the seek bar and time label. Billing readiness triggers the first load, and
 * billing failure closes the screen. Player and call-state listeners are attached in onStart and
 * removed in onStop, and a playback error steps qualityIndex down one level and reloads at the
 * current position.
 */
package tv.melnerel.com.video.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import otv.zedtema.video.R;
import otv.zedtema.video.activity.BillingActivity;
import otv.zedtema.video.util.Logger;
import otv.zedtema.video.util.NetworkUtils;
import otv.zedtema.video.util.TimeFormatUtils;
import otv.zedtema.video.util.VideoPlaybackErrorManager;

/**
 * Subclasses provide the title, previous/next navigation, the next-item check and loadVideo;
 * playQualityUrls and showLoadError are the hooks offered for the outcome of a load.
 */
public abstract class VideoActivity extends BillingActivity implements PopupMenu.OnMenuItemClickListener, PlaybackErrorHandler.PlaybackManager {

  /**
   * Looked up on every call, both from the UI thread and from the progress thread.
   */
  private TimeFormatUtils getTimeFormatter() {
    return TimeFormatUtils.getInstance(getApplicationContext());
  }

  private DiscreteSeekBar progressSeekBar;
  private TextView progressText;
  private TextView programTitleText;
  private View controlsView;
  /**
   * Flipped by touches on the video and by the hide task; starts true because the controls are
   * shown when the layout is first inflated.
   */
  private boolean controlsVisible;
  private VideoView videoView;
  private ImageButton switchButton;
  private ImageButton stretchButton;
  private RelativeLayout rootLayout;

  /**
   * Set true once a stream is prepared and false on completion; the switch button reads it to
   * choose between restarting the current video and loading a new one.
   */
  private AtomicBoolean playbackStarted = new AtomicBoolean(false);
  private boolean fullscreen = false;

  /**
   * Only the latest updater thread is kept here; interrupting it ends its sleep and makes it
   * return.
   */
  private Thread progressThread;
  // Waits up to 10 seconds for a known duration, then refreshes the progress once a second while playing.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // The duration is non-positive until the player is prepared, so the seek bar stays hidden
      // until a real length is known.
      long startTime = System.currentTimeMillis();
      int duration = videoView.getDuration();
      final boolean hasDuration = duration > 0;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressSeekBar.setVisibility(hasDuration ? View.VISIBLE : View.INVISIBLE);
        }
      });

      // Polls every 100 ms; the 10 * 1000 ms limit allows about 100 polls before the thread gives
      // up and leaves the bar hidden.
      while (duration <= 0) {
        if (System.currentTimeMillis() - startTime < 10 * 1000) {
          duration = videoView.getDuration();
        } else {
          return;
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          return;
        }
      }
      if (duration <= 0) return;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressSeekBar.setVisibility(View.VISIBLE);
        }
      });
      // The total is formatted once because it does not change; maxValue is a final copy so the
      // anonymous Runnable can read it.
      final String durationText = getTimeFormatter().formatDuration(duration);
      final int maxValue = duration;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressSeekBar.setMax(maxValue);
        }
      });
      // Posted to the UI thread, because views may only be touched there; it builds text such as
      // current/total from the position in milliseconds.
      final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
          int currentPosition = videoView.getCurrentPosition();
          String currentText = getTimeFormatter().formatDuration(currentPosition);
          String progressText = new StringBuilder(currentText).append("/").append(durationText).toString();
          VideoActivity.this.progressText.setText(progressText);
          progressSeekBar.setProgress(videoView.getCurrentPosition());
        }
      };

      // Stops when playback pauses, when a poll reads a position at or past the duration, or on
      // interrupt. Each UI update is posted after a one-second sleep, so the first refresh comes
      // about a second after start. Once paused, this thread ends and a new one must be started.
      int currentPosition = 0;
      while (videoView != null && videoView.isPlaying() && currentPosition < duration) {
        try {
          Thread.sleep(1000);
          currentPosition = videoView.getCurrentPosition();
        } catch (InterruptedException e) {
          return;
        }
        runOnUiThread(progressRunnable);
      }
    }
  };

  /**
   * Index into both qualityUrls and the quality popup's items; its starting value comes from
   * getDefaultQualityIndex, which a subclass may override.
   */
  private int qualityIndex = getDefaultQualityIndex();
  /**
   * Stays null until playQualityUrls runs, and the quality button does nothing while it is null.
   */
  private String[] qualityUrls;
  private PlaybackErrorHandler errorHandler;

  private OnPreparedListener preparedListener;
  private OnCompletionListener completionListener;
  private PhoneListener phoneListener;
  private long startTime;

  /**
   * The VideoView's own LayoutParams object, so rules added to it take effect once a layout pass
   * is requested.
   */
  private RelativeLayout.LayoutParams videoLayoutParams;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_content);
    // The listeners are created once here and attached again in every onStart.
    errorHandler = new PlaybackErrorHandler(this, this);
    preparedListener = new OnPreparedListener();
    completionListener = new OnCompletionListener();
    phoneListener = new PhoneListener();
    startTime = Calendar.getInstance().getTimeInMillis();
    controlsVisible = true;
    progressSeekBar = (DiscreteSeekBar) findViewById(R.id.videoProgressSb);
    progressSeekBar.setNumericTransformer(new IndicatorStringFormatter());
    // Only drags by the user seek; the progress thread's setProgress calls arrive with fromUser
    // false, so they never feed back into seeks.
    progressSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
      @Override
      public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        if (fromUser) {
          seekToPosition(value);
        }
      }

      @Override
      public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

      }
    });
    progressText = (TextView) findViewById(R.id.videoActivityProgressTv);

    controlsView = findViewById(R.id.fullscreen_content_controls);
    videoView = (VideoView) findViewById(R.id.video_view);
    switchButton = (ImageButton) findViewById(R.id.switch_button);
    switchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Three cases: playing pauses; prepared but paused starts again and hides the controls
        // after 3 s; not prepared, or finished, loads the video again, showing the pause icon only
        // when the network is up.
        if (videoView.isPlaying()) {
          pausePlayback();
        } else {
          if (playbackStarted.get()) {
            startPlayback();
            scheduleHideControls(3000);
            showPauseIcon();
          } else {
            if (NetworkUtils.isNetworkAvailable(VideoActivity.this)) {
              showPauseIcon();
            }
            loadVideo();
          }
        }
      }
    });

    ImageButton backButton = (ImageButton) findViewById(R.id.video_back_button);
    ImageButton qualityButton = (ImageButton) findViewById(R.id.quality_button);

    qualityButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The item at position qualityIndex in the menu is disabled, so menu order must match the
        // order of the URL array.
        if (qualityUrls != null) {
          PopupMenu popup = new PopupMenu(VideoActivity.this, v);
          popup.setOnMenuItemClickListener(VideoActivity.this);
          popup.inflate(getMenuResId());
          popup.getMenu().getItem(qualityIndex).setEnabled(false);
          popup.show();
        }
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    videoView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the touch is not consumed by this listener.
        toggleControls();
        return false;
      }
    });

    rootLayout = (RelativeLayout) findViewById(R.id.video_root);
    stretchButton = (ImageButton) findViewById(R.id.video_stretch_button);
    videoLayoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
    stretchButton.setOnClickListener(new View.OnClickListener() {
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
      @Override
      public void onClick(View v) {
        // Pinning the view to all four parent edges stretches it over the whole layout; passing
        // anchor 0 removes each rule, returning the view to its laid-out size.
        if (!fullscreen) {
          videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
          videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          stretchButton.setImageDrawable(ContextCompat.getDrawable(VideoActivity.this, R.drawable.ic_fullscreen_exit_white_36dp));
        } else {
          videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
          videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
          videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
          videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
          stretchButton.setImageDrawable(ContextCompat.getDrawable(VideoActivity.this, R.drawable.ic_fullscreen_white_36dp));
        }
        rootLayout.requestLayout();
        fullscreen = !fullscreen;
      }
    });

    programTitleText = (TextView) findViewById(R.id.videoActivityCurrentProgramTitleTv);

    View backwardsIb = findViewById(R.id.videoActivityBackButtonIv);
    backwardsIb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        skipBackward();
      }
    });
    View forwardIb = findViewById(R.id.videoActivityForwardButtonIv);
    forwardIb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        skipForward();
      }
    });
    // setNavigationBarColor exists only from API 21, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.blackOverlay));
    }
  }


  @Override
  public void onBillingReady() {
    super.onBillingReady();
    onRetry();
  }

  @Override
  protected void onStart() {
    super.onStart();
    TelephonyManager phoneManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
    phoneManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    videoView.setOnErrorListener(errorHandler);
    videoView.setOnPreparedListener(preparedListener);
    videoView.setOnCompletionListener(completionListener);
  }

  @Override
  protected void onStop() {
    // Listeners are removed so player callbacks no longer reach a stopped screen; pausing also
    // interrupts the progress thread.
    super.onStop();
    TelephonyManager phoneManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
    phoneManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    videoView.setOnErrorListener(null);
    videoView.setOnPreparedListener(null);
    videoView.setOnCompletionListener(null);
    pausePlayback();
  }

  @Override
  protected void onBillingFailed() {
    super.onBillingFailed();
    finish();
  }

  protected void onRetry() {
    loadVideo();
  }

  private void showPauseIcon() {
    setButtonIcon(R.drawable.ic_pause);
  }

  private void showPlayIcon() {
    setButtonIcon(R.drawable.ic_play);
  }

  private void setButtonIcon(int iconRes) {
    switchButton.setImageDrawable(ContextCompat.getDrawable(this, iconRes));
  }

  protected abstract String getTitleText();

  protected final void updateTitle() {
    programTitleText.setText(getTitleText());
  }

  /**
   * Any earlier updater is interrupted before a new one starts, so only one stays referenced.
   */
  private void startPlayback() {
    videoView.start();
    stopProgressThread();
    startProgressThread();
  }

  private void startProgressThread() {
    progressThread = new Thread(progressUpdater);
    progressThread.start();
  }

  private void stopProgressThread() {
    if (progressThread != null) {
      progressThread.interrupt();
    }
  }

  /**
   * Shows the play icon and ends the updater; the null check lets it run safely before views are
   * bound.
   */
  protected void pausePlayback() {
    if (videoView == null) return;
    videoView.pause();
    showPlayIcon();
    stopProgressThread();
  }

  /**
   * Resumes through the VideoView, shows the pause icon and starts a fresh updater thread.
   */
  protected void resumePlayback() {
    if (videoView == null) return;
    videoView.resume();
    showPauseIcon();
    startProgressThread();
  }


  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // Two id sets share the index: named levels map to 0 to 2 and resolution ids to 0 to 4, so
    // quality_360 and quality_high both give 2. Without a network the banner is shown,
    // qualityIndex is left unchanged and false is returned.
    if (NetworkUtils.isNetworkAvailable(this)) {
      switch (item.getItemId()) {
        case R.id.quality_low:
          qualityIndex = 0;
          reloadAtPosition();
          return true;
        case R.id.quality_normal:
          qualityIndex = 1;
          reloadAtPosition();
          return true;
        case R.id.quality_high:
          qualityIndex = 2;
          reloadAtPosition();
          return true;
        case R.id.quality_144:
          qualityIndex = 0;
          reloadAtPosition();
          return true;
        case R.id.quality_240:
          qualityIndex = 1;
          reloadAtPosition();
          return true;
        case R.id.quality_360:
          qualityIndex = 2;
          reloadAtPosition();
          return true;
        case R.id.quality_480:
          qualityIndex = 3;
          reloadAtPosition();
          return true;
        case R.id.quality_720:
          qualityIndex = 4;
          reloadAtPosition();
          return true;
      }
    } else {
      getNetworkBanner().showNoNetwork();
    }
    return false;
  }

  /**
   * The position is read before the new URI replaces the stream, and is stored as the prepared
   * listener's pending start, so the new quality resumes there once ready.
   */
  private void reloadAtPosition() {
    int currentPosition = videoView.getCurrentPosition();
    stopProgressThread();
    playUriAt(Uri.parse(qualityUrls[qualityIndex]), currentPosition);
    seekToPosition(currentPosition);
    startProgressThread();
  }

  /**
   * Clamps to the duration: with a duration of 60000 and a value of 75000 it seeks to 60000; a
   * negative value or an unknown duration (zero or less) does nothing.
   */
  private void seekToPosition(int value) {
    int duration = videoView.getDuration();
    int currentPosition = value > duration ? duration : value;
    if (duration > 0 && currentPosition >= 0) {
      videoView.seekTo(currentPosition);
    }
  }

  protected abstract void skipBackward();

  protected abstract void skipForward();

  protected abstract boolean hasNextItem();

  protected abstract void loadVideo();

  private void playUri(Uri uri) {
    playUriAt(uri, null);
  }

  /**
   * The start position is stored before setVideoURI so it is in place when onPrepared fires; null
   * means play from the start, which is why playUri passes it to clear an earlier pending
   * position.
   */
  private void playUriAt(Uri uri, Integer startPosition) {
    preparedListener.setStartPosition(startPosition);
    videoView.setVideoURI(uri);
  }

  /**
   * Any exception, for example a qualityIndex past the end of the array, is logged and shown as a
   * toast built from the URL, which is still null if indexing failed; the title changes only on
   * success.
   */
  protected void playQualityUrls(String[] urls) {
    qualityUrls = urls;
    String url = null;
    try {
      url = qualityUrls[qualityIndex];
      playUri(Uri.parse(url));
      updateTitle();
    } catch (Exception e) {
      Logger.logException(e);
      Toast.makeText(VideoActivity.this, new VideoPlaybackErrorManager(this).getErrorMessage(url), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Logs the given text or a default message, then chooses a toast when online and the no-network
   * banner when offline; the icon returns to play so the button offers a reload.
   */
  protected void showLoadError(String error) {
    Logger.logMessage(error == null ? "Video loading error" : error);
    if (NetworkUtils.isNetworkAvailable(this)) {
      Toast.makeText(VideoActivity.this, getString(R.string.error_video), Toast.LENGTH_LONG).show();
    } else {
      getNetworkBanner().showNoNetwork();
    }
    showPlayIcon();
  }


  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
  }

  private void toggleControls() {
    if (controlsVisible) {
      hideControls();
    } else {
      showControls();
    }
  }

  /**
   * From API 16 the status and navigation bars are hidden with a stable layout; older versions
   * only dim and hide navigation; from API 19 sticky immersive mode lets the bars show briefly on
   * a swipe and hide again.
   */
  private void hideControls() {
    controlsVisible = false;
    int fullscreenFlag;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      fullscreenFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    } else {
      fullscreenFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      fullscreenFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }
    videoView.setSystemUiVisibility(fullscreenFlag);
    controlsView.setVisibility(View.GONE);
  }

  @SuppressLint("InlinedApi")
  private void showControls() {
    // Clears the hiding flags but keeps the layout ones, so the video does not shift when the bars
    // come back; the lint suppression covers constants newer than the minimum API.
    videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    controlsVisible = true;
    controlsView.setVisibility(View.VISIBLE);
    scheduleHideControls(3000);
    updateTitle();
  }

  private final Handler handler = new Handler();

  /**
   * A pending hide is removed before posting, so only the latest timeout counts: showing the
   * controls twice 2 s apart hides them 3 s after the second time.
   */
  private void scheduleHideControls(int timeout) {
    handler.removeCallbacks(hideControlsTask);
    handler.postDelayed(hideControlsTask, timeout);
  }

  private final Runnable hideControlsTask = new Runnable() {
    @Override
    public void run() {
      // The controls stay up while the video is paused or stopped.
      if (videoView.isPlaying()) {
        hideControls();
      }
    }
  };

  @Override
  public void retryPlayback() {
    loadVideo();
  }

  @Override
  public void closePlayback() {
    finish();
  }

  // Falls back to the next lower quality, if there is one.
  @Override
  public boolean onPlaybackError(MediaPlayer mp, int what, int extra) {
    // For example an error at index 2 reloads the index 1 URL at the current position; at index 0
    // there is no lower level and false is returned.
    if (qualityIndex > 0) {
      qualityIndex--;
      reloadAtPosition();
      return true;
    }
    return false;
  }

  private class OnPreparedListener implements MediaPlayer.OnPreparedListener {
    /**
     * Pending position to seek to after the next prepare; it is not cleared here, so it stays set
     * until playUriAt replaces it.
     */
    private Integer startPosition;

    @Override
    public void onPrepared(MediaPlayer mp) {
      // Without a network nothing starts and only the banner is shown.
      if (NetworkUtils.isNetworkAvailable(VideoActivity.this)) {
        errorHandler.reset();
        showPauseIcon();
        startPlayback();
        switchButton.setVisibility(View.VISIBLE);
        // Playback has just started, so the controls are hidden after only 100 ms.
        scheduleHideControls(100);
        getNetworkBanner().hideNoNetwork();
        playbackStarted.set(true);
        if (startPosition != null) {
          seekToPosition(startPosition);
        }
        onVideoReady();
      } else {
        getNetworkBanner().showNoNetwork();
      }
    }

    public void setStartPosition(Integer startPosition) {
      this.startPosition = startPosition;
    }
  }

  private class OnCompletionListener implements MediaPlayer.OnCompletionListener {
    /**
     * Shows the controls and the play icon and clears the started flag, so the switch button
     * reloads, then moves to the next item or closes the screen.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
      showControls();
      showPlayIcon();
      playbackStarted.set(false);
      if (hasNextItem()) {
        skipForward();
      } else {
        finish();
      }
    }
  }

  /**
   * Hook run at the end of every prepare that starts playback; empty by default.
   */
  protected void onVideoReady() {

  }


  /**
   * Default quality menu; an override must keep item order aligned with the URL array, since items
   * are addressed by qualityIndex.
   */
  protected int getMenuResId() {
    return R.menu.quality_menu_channels;
  }

  private class PhoneListener extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      super.onCallStateChanged(state, incomingNumber);
      // Only the off-hook state, a call in progress, pauses; ringing and idle do nothing, so
      // playback does not resume by itself after a call.
      switch (state) {
        case TelephonyManager.CALL_STATE_OFFHOOK:
          pausePlayback();
          break;

      }
    }
  }

  /**
   * Selects the third URL of the array unless overridden.
   */
  protected int getDefaultQualityIndex() {
    return 2;
  }

  /**
   * Seek bar values are positions in milliseconds, so the bubble shows formatted time; returning
   * true from useStringTransform makes the library call transformToString.
   */
  private class IndicatorStringFormatter extends DiscreteSeekBar.NumericTransformer {

    @Override
    public int transform(int value) {
      return value;
    }

    @Override
    public boolean useStringTransform() {
      return true;
    }


    @Override
    public String transformToString(int value) {
      return getTimeFormatter().formatDuration(value);
    }
  }

}
