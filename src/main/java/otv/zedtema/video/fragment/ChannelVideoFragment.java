package otv.zedtema.video.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.PopupMenu;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.MasterPlaylist;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;
import com.iheartradio.m3u8.data.TrackData;
import com.sjl.util.Foreground;
import com.melnerel.recordvideoview.view.recordvideoview.RecordEMVideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import otv.zedtema.video.R;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.eventbus.event.permission.PermissionRequestFinishEvent;
import otv.zedtema.video.listener.PlaybackErrorHandler;
import otv.zedtema.video.network.ApiManager;
import otv.zedtema.video.network.callback.CancellableCallback;
import otv.zedtema.video.network.callback.NetworkCallback;
import otv.zedtema.video.network.model.DataResponse;
import otv.zedtema.video.network.model.TvChannel;
import otv.zedtema.video.network.model.TvChannelUrl;
import otv.zedtema.video.util.AnalyticsHelper;
import otv.zedtema.video.util.HardcodeUtils;
import otv.zedtema.video.util.Logger;
import otv.zedtema.video.util.NetworkUtils;
import otv.zedtema.video.util.ToastHelper;
import otv.zedtema.video.util.VideoPlaybackErrorManager;
import otv.zedtema.video.util.prefs.VideoPreferencesManager;
import otv.zedtema.video.util.prefs.VideoRecordPreferencesManager;
import otv.zedtema.video.util.video.Mpeg2TsToMpeg4ConversionTask;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Фрагмент просмотра телеканала.
 *
 */
public class ChannelVideoFragment extends EventsSubscribedFragment implements PopupMenu.OnMenuItemClickListener,
        PlaybackErrorHandler.PlaybackManager {

	/** Управлятель при ошибке воспроизведения видео. */
	private PlaybackErrorHandler errorHandler;

	/** Слушатель завершения фильма. */
	private OnCompletionListener completionListener;

	/** Кнопка переключения качества видео. */
	private ImageButton qualityButton;

	/** Элементарный слой записи. */
	private LinearLayout recordLayout;

	/** Элементарный слой остановки записи. */
	private LinearLayout stopRecordLayout;

	/** Дирректоря записей. */
	private File recordDir;

	/** Временная дерриктория. */
	private File tmpDir;

	/** ожидание записи. */
	private boolean recordPending;

	/** TextView времени записи. */
	private TextView recordTimeText;

	/** Состояние воспроизведения видео. */
	private VideoState savedState;

	/** Индикатор записи. */
	private View recIndicatorView;

	/** Корневой view индикатора записи. */
	private View recIndicatorRoot;

	/** Канал с текущей программой. */
	private TvChannel currentProgramChannel;

	/** Видео View. */
	private RecordEMVideoView videoView;

	/** представление элементов управления. */
	private View controlsView;

	/** Отображение состояние элементов управления. */
	private boolean controlsVisible;

	/** Текущий канал. */
	private otv.zedtema.video.db.ormlite.model.TvChannel channel;

	/** Переключатель паузы. */
	private ImageButton switchButton;

	/** Ссылка видео. */
	private String[] urls;

	/** Состояние воспроизведения видео. */
	private AtomicBoolean streamPrepared = new AtomicBoolean(false);

	/** Параметры верстки видео. */
	private RelativeLayout.LayoutParams videoLayoutParams;

	/** Кнопка увеличения экрана. */
	private ImageButton stretchButton;

	/** Cостояние полноэкранного режима. */
	private boolean fullscreen = false;

	/** Root видео. */
	private RelativeLayout videoRoot;

	/** Время запуска. */
	private Long lastStartTime;

	/** Просмотр контента. */
	private View contentListButton;

	/** The channel popup. */
	private ListPopupWindow channelPopup;

	/** Содержок каналов. */
	private List<otv.zedtema.video.db.ormlite.model.TvChannel> channels;

	/** Слушатель событий фрагмента. */
	private ChannelVideoFragmentEventsListener eventsListener;

	/** Url обратных вызовов . */
	private ChannelUrlFetchCancellableCallback urlCallback;

	/** Название текущей программы. */
	private String currentProgramTitle;

	/** Слушатель готовности видео. */
	private OnPreparedListener preparedListener;

	/** Контекст хоста программы . */
	private ChannelVideoFragmentContext hostContext;

	/** Cлушатель события телефон. */
	private PhoneStateListener phoneListener;

	/** Обработчик. */
	private final Handler handler = new Handler();

	/** Время просмотра тестового канала до оценки. */
	private static final long RATE_DIALOG_DELAY_MS = 60000;

	/** Процесс выполнения оценки каналов. */
	private final Runnable rateDialogRunnable = new TestChannelRateDialogRunnable();

	/** Скрыть обработчик управлении видео. */
	private final Handler hideHandler = new Handler();

	/** Скрыть рабочие элементы управления видео. */
	private final Runnable hideRunnable = new Runnable() {

		/**
		 * Run.
		 */
		@Override
		public void run() {
			// Controls hide only while the video plays, so a paused video keeps them visible.
			if (videoView.isPlaying()) {
				hideControls();
			}
		}
	};

	/** Видимость кнопки списка каналов. */
	private boolean channelListButtonShown = true;

	/** Тип качество видео. */
	private int qualityIndex = 0;

	/**
	 * On create view.
	 *
	 * @param inflater emplate
	 * @param container макет
	 * @param savedInstanceState сохраненное состояние
	 * @return the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video, container, false);
	}

	/**
	 * On destroy view.
	 */
	@Override
	public void onDestroyView() {
		// The pending hide is cancelled so it cannot touch views after they are gone. The URL
		// fetch is cancelled as well.
		cancelHideControls();
		cancelPending();
		super.onDestroyView();
	}

	/**
	 * Cancel url fetch.
	 */
	private void cancelUrlFetch() {
		if (urlCallback == null) {
			return;
		}
		urlCallback.setCancelled(true);
	}

	/**
	 * On view created.
	 *
	 * @param view представление
	 * @param savedInstanceState сохраненное состояние
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Order matters. The listeners and the quality button must exist before the restore below,
		// because setUrls and playChannelWithState use them. contentListButton must be found
		// before setChannelListButtonShown.
		super.onViewCreated(view, savedInstanceState);
		preparedListener = new OnPreparedListener();
		errorHandler = new PlaybackErrorHandler(getContext(), this);
		phoneListener = new PhoneListener();
		completionListener = new OnCompletionListener();
		channels = getDatabaseManager().getChannels();
		controlsVisible = true;
		controlsView = view.findViewById(R.id.fullscreen_content_controls);
		videoView = (RecordEMVideoView) view.findViewById(R.id.video_view);
		videoView.setLogEnabled(false);
		videoView.setRecordEventsListener(new RecordEventsListener(getContext()));
		switchButton = (ImageButton) view.findViewById(R.id.switch_button);
		switchButton.setOnClickListener(new View.OnClickListener() {

			/**
			 * On click.
			 *
			 * @param v v
			 */
			@Override
			public void onClick(View v) {
				// Three cases: playing means pause. Prepared but paused means resume and hide the
				// controls after 3 s. Never prepared or completed means fetch the URL again; the
				// pause icon is set early only when there is network.
				if (videoView.isPlaying()) {
					pause();
				} else if (streamPrepared.get()) {
					hideControlsDelayed(3000);
					resume();
				} else {
					if (NetworkUtils.isNetworkAvailable(getContext())) {
						showPauseIcon();
					}
					fetchChannelUrl();
				}
			}
		});
		qualityButton = (ImageButton) view.findViewById(R.id.qualityIb);
		qualityButton.setOnClickListener(new View.OnClickListener() {

			/**
			 * On click.
			 *
			 * @param v v
			 */
			@Override
			public void onClick(View v) {
				// The menu needs exactly four URL slots, one per quality item.
				if (urls == null || urls.length != 4) {
					return;
				}
				PopupMenu popup = new PopupMenu(getContext(), v);
				popup.setOnMenuItemClickListener(ChannelVideoFragment.this);
				popup.inflate(R.menu.quality_menu_channels);
				// The current quality's item is disabled so it cannot be chosen again.
				popup.getMenu().getItem(qualityIndex).setEnabled(false);
				popup.show();
			}
		});
		contentListButton = view.findViewById(R.id.contentListIb);
		contentListButton.setOnClickListener(new View.OnClickListener() {

			/**
			 * On click.
			 *
			 * @param v v
			 */
			@Override
			public void onClick(View v) {
				showChannelList();
			}
		});
		setChannelListButtonShown(channelListButtonShown);
		videoView.setOnClickListener(new View.OnClickListener() {

			/**
			 * On click.
			 *
			 * @param v v
			 */
			@Override
			public void onClick(View v) {
				toggleControls();
			}
		});
		videoRoot = (RelativeLayout) view.findViewById(R.id.video_root);
		stretchButton = (ImageButton) view.findViewById(R.id.videoStretchIb);
		videoLayoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
		stretchButton.setOnClickListener(new View.OnClickListener() {

			/**
			 * On click.
			 *
			 * @param v v
			 */
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
			@Override
			public void onClick(View v) {
				setFullscreen(!fullscreen);
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getActivity().getWindow().setNavigationBarColor(ContextCompat.getColor(getContext(), R.color.blackOverlay));
		}
		if (isRestorable() && savedInstanceState != null) {
			if (savedInstanceState.containsKey("channel_id")) {
				String channelId = savedInstanceState.getString("channel_id");
				channel = getDatabaseManager().getChannelByRemoteId(channelId);
			}
			if (savedInstanceState.containsKey("urls")) {
				setUrls((String[]) savedInstanceState.getSerializable("urls"));
			}
			// Video state is restored only when the saved channel id still matches a channel in
			// the database.
			if (channel != null && savedInstanceState.containsKey("video_state")) {
				restoreVideoState((VideoState) savedInstanceState.getSerializable("video_state"));
			}
		}
		// Read after the restore. The restore only starts an async fetch, so the stored quality is
		// already set when the URLs arrive.
		qualityIndex = getPrefs().getSelectedQuality();
		setFullscreen(getPrefs().isStretched());
		recIndicatorRoot = view.findViewById(R.id.videoFragmentRecIndicatorRootFl);
		recIndicatorView = view.findViewById(R.id.videoFragmentRecIndicatorIv);
		recIndicatorView.setOnClickListener(new RecIndicatorViewClickListener());
		recordLayout = (LinearLayout) view.findViewById(R.id.videoFragmentRecRootLl);
		stopRecordLayout = (LinearLayout) view.findViewById(R.id.videoFragmentStopRecRootLl);
		recordTimeText = (TextView) view.findViewById(R.id.videoFragmentRecordTimeTv);
		RecClickListener clickListener = new RecClickListener();
		recordLayout.setOnClickListener(clickListener);
		stopRecordLayout.setOnClickListener(clickListener);
		startRecIndicatorBlink();
		updateRecordViews();
		initRecordPaths();
	}

	/**
	 * Start rec indicator blink.
	 */
	private void startRecIndicatorBlink() {
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
	    // Fades from opaque to transparent in 500 ms and reverses without end, so one full blink
	    // takes 1000 ms.
	    anim.setDuration(500); //You can manage the blinking time with this parameter
	    anim.setInterpolator(new LinearInterpolator());
	    anim.setRepeatCount(Animation.INFINITE);
	    anim.setRepeatMode(Animation.REVERSE);
	    recIndicatorView.startAnimation(anim);
	}
	
	/**
	 * Инициализировать записи пути.
	 */
	private void initRecordPaths() {
		// Recordings go to a folder named by app_name_en on external storage; tmpDir is passed to
		// startRecord with it.
		recordDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name_en));
		tmpDir = new File(recordDir, "tmp");
		recordPending = false;
	}

	/**
	 * Восстановить видео состояние.
	 *
	 * @param videoState видео состояние
	 */
	private void restoreVideoState(VideoState videoState) {
		if (channel != null) {
			playChannelWithState(channel, videoState);
		}
	}

	/**
	 * Обновить записи представления.
	 */
	private void updateRecordViews() {
		// isBusy means a recording is active. The record button and the stop button with its
		// indicator are shown in turn.
		boolean isRecording = videoView.isBusy();
		int buttonVisible = (isRecording ? View.GONE : View.VISIBLE);
		int stopVisible = (!isRecording ? View.GONE : View.VISIBLE);
		recordLayout.setVisibility(buttonVisible);
		stopRecordLayout.setVisibility(stopVisible);
		recIndicatorRoot.setVisibility(!isRecording ? View.GONE : View.VISIBLE);
	}

	/**
	 * Воспроизведение URL-адреса.
	 *
	 * @param urls адреса
	 */
	private void playUrls(String[] urls) {
		// The parse runs on a background thread, so the fragment may be detached by the time the
		// URLs arrive.
		if (!isAdded()) {
			return;
		}
		Context context = getContext();
		if (context == null) {
			return;
		}
		String url = null;
		if (urls != null) {
			// setUrls changes the array passed in and keeps it as the field.
			setUrls(urls);
			try {
				// qualityIndex selects the slot. Slots are filled by setUrls, so any index from 0
				// to 3 finds a URL when at least one was available.
				url = this.urls[this.qualityIndex];
				playUri(Uri.parse(url));
			} catch (Exception ex) {
				Logger.logException(ex);
				String message = new VideoPlaybackErrorManager(context).getErrorMessage(url);
				ToastHelper.getInstance(context).showToast(message);
			}
		} else {
			String message = new VideoPlaybackErrorManager(context).getErrorMessage(null);
			ToastHelper.getInstance(context).showToast(message);
		}
	}

	/**
	 * Устанавливает URI-адреса.
	 *
	 * @param urls адреса
	 */
	private void setUrls(String[] urls) {
		this.urls = urls;
		if (this.urls != null) {
			if (channel != null) {
				// Slot order is low, normal, high, very high. These checks index slot 3, so the
				// array must have four entries whenever a channel is set.
				String id = channel.getRemoteId();
				if (!HardcodeUtils.isLowQualityEnabled(id)) {
					this.urls[0] = null;
				}
				if (!HardcodeUtils.isNormalQualityEnabled(id)) {
					this.urls[1] = null;
				}
				if (!HardcodeUtils.isHighQualityEnabled(id)) {
					this.urls[2] = null;
				}
                if (!HardcodeUtils.isVeryHighQualityEnabled(id)) {
                    this.urls[3] = null;
                }
			}
		}
		int oldNonNullCount = countNonNull(this.urls);
		// The count is taken before filling, so the quality button shows only when more than one
		// distinct slot was really available.
		this.qualityButton.setVisibility((oldNonNullCount > 1) ? View.VISIBLE : View.GONE);
		// Repeats until every slot holds a URL. Each pass fills at least the slot after some
		// non-null one, so the loop ends. It does not run when nothing is set; with a null array
		// the count is 0 and length is never read.
		while (oldNonNullCount != 0 && oldNonNullCount != this.urls.length) {
			fillEmptyUrls(this.urls);
			oldNonNullCount = countNonNull(this.urls);
		}
	}

	/**
	 * Отменить диалоговое окно оценки.
	 */
	private void cancelRateDialog() {
		handler.removeCallbacks(rateDialogRunnable);
	}

	/**
	 * Показать рейтинговое диалоговое окно.
	 */
	private void showRateDialog() {
		String channelRemoteId = channel.getRemoteId();
		AnalyticsHelper.trackTestChannelRatingShown(channelRemoteId);
		// The rate dialog is marked as shown for this channel before it is displayed.
		getPrefs().setTestChannelRateDialogDisplayed(channelRemoteId, true);
		TestChannelRateFragmentDialog dialog = TestChannelRateFragmentDialog.newInstance(channel.getName());
		dialog.setTargetFragment(this, 0);
		dialog.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 *  The onActivityResult() method implementation.
	 *
	 * @param requestCode запрос код
	 * @param resultCode результат код
	 * @param dataIntent data intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		// Request code 0 is the rate dialog set up in showRateDialog. Result code 0 with a
		// selected item is tracked. dataIntent must be non-null in that case.
		if (requestCode != 0) {
			super.onActivityResult(requestCode, resultCode, dataIntent);
		} else if (resultCode == 0 && dataIntent.hasExtra("selected_item")) {
			String selectedItem = dataIntent.getStringExtra("selected_item");
			String channelName = dataIntent.getStringExtra("channel_name");
			AnalyticsHelper.trackTestChannelRated(channelName, selectedItem);
		}
	}

	/**
	 * Заполнить пустые URL-адреса.
	 *
	 * @param objects объекты
	 */
	private void fillEmptyUrls(Object[] objects) {
		if (objects == null) {
			return;
		}
		int len = objects.length;
		for (int i = 0; i < len; i++) {
			if (objects[i] == null) {
				// Each null slot copies the slot before it, and slot 0 copies the last slot, so
				// one pass can leave gaps. Example: [null, b, null, null] becomes [null, b, b, b]
				// after the first pass, because slot 0 reads slot 3 before it is filled; the
				// second pass gives [b, b, b, b].
				int backIndex = (i - 1) < 0 ? (len - 1) : (i - 1);
				objects[i] = objects[backIndex];
			}
		}
	}

	/**
	 * Считать ненулевое.
	 *
	 * @param objects объекты
	 * @return количество
	 */
	private int countNonNull(Object[] objects) {
		int count = 0;
		if (objects != null) {
			for (Object o : objects) {
				if (o != null) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Можно ли восстановить.
	 *
	 * @return true, если успешно
	 */
	private boolean isRestorable() {
		// With no host context, state restore is always allowed.
		if (hostContext == null) {
			return true;
		}
		return hostContext.isRestoreAllowed();
	}

	/**
	 * Задает полноэкранный режим.
	 *
	 * @param fullscreen полноэкранный
	 */
	private void setFullscreen(boolean fullscreen) {
		// The preference is stored before the layout changes, so the choice survives recreation.
		getPrefs().setStretched(fullscreen);
		this.fullscreen = fullscreen;
		applyFullscreenLayout(fullscreen);
		setFullscreenIcon(fullscreen ?
				R.drawable.ic_fullscreen_exit_white_36dp : R.drawable.ic_fullscreen_white_36dp);
	}

	/**
	 * Задает иконку полноэкранного режима.
	 *
	 * @param drawableId drawable идентифткатор
	 */
	private void setFullscreenIcon(int drawableId) {
		stretchButton.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableId));
	}

	/**
	 * Применить полноэкранную раскладку.
	 *
	 * @param stretch растягивание
	 */
	private void applyFullscreenLayout(boolean stretch) {
		videoView.setScaleType(stretch ? ScaleType.NONE : ScaleType.FIT_CENTER);
		// Stretch pins all four edges to the parent and disables scaling; otherwise the rules are
		// removed (value 0) and the video fits centered.
		if (stretch) {
			videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		}
		// The layout params are changed in place, so a new layout pass has to be requested.
		videoRoot.requestLayout();
	}

	/**
	 * Получить настройки.
	 *
	 * @return the prefs
	 */
	private VideoPreferencesManager getPrefs() {
		return VideoPreferencesManager.getInstance(getContext());
	}

	/**
	 * Показать или скрыть кнопку списка каналов.
	 *
	 * @param shown показывать ли кнопку списка каналов
	 */
	public void setChannelListButtonShown(boolean shown) {
		this.channelListButtonShown = shown;
		contentListButton.setVisibility(channelListButtonShown ? View.VISIBLE : View.GONE);
	}

	/**
	 * Скрыть элементы управления с задержкой.
	 *
	 * @param delay задержка
	 */
	private void hideControlsDelayed(int delay) {
		cancelHideControls();
		hideHandler.postDelayed(hideRunnable, delay);
	}

	/**
	 * Отменить скрытие элементов управления.
	 */
	private void cancelHideControls() {
		hideHandler.removeCallbacks(hideRunnable);
	}

	/**
	 * Показать элементы управления.
	 */
	@SuppressLint("InlinedApi")
	private void showControls() {
		controlsVisible = true;
		controlsView.setVisibility(View.VISIBLE);
		eventsListener.onControlsShown();
		hideControlsDelayed(3000);
		fetchCurrentProgramIfMissing();
	}

	/**
	 * Переключение элементов управления.
	 */
	private void toggleControls() {
		if (controlsVisible) {
			hideControls();
		} else {
			showControls();
		}
	}

	/**
	 * Скрыть элементы управления.
	 */
	private void hideControls() {
		// The controls stay visible while the channel popup is open; the popup's dismiss handler
		// schedules the hide again.
		if (!isChannelPopupHidden()) {
			return;
		}
		controlsVisible = false;
		controlsView.setVisibility(View.GONE);
		eventsListener.onControlsHidden();
	}

	/**
	 * Play uri.
	 *
	 * @param uri uri URI
	 */
	private void playUri(Uri uri) {
		// The previous stream is stopped first. Any IllegalStateException is rethrown with the URI
		// in its message; playUrls catches it and shows an error toast.
		videoView.stopPlayback();
		try {
			videoView.setVideoURI(uri);
		} catch (IllegalStateException ex) {
			throw new IllegalStateException(ex.getMessage() + "; uri = " + uri);
		}
	}

	/**
	 * Pause.
	 */
	public void pause() {
		videoView.pause();
		showPlayIcon();
	}

	/**
	 * Resume.
	 */
	private void resume() {
		videoView.start();
		showPauseIcon();
		// The test channel asks once for a rating after it has played for a while.
		String id = channel.getRemoteId();
		if ("1".equals(id) && !getPrefs().isTestChannelRateDialogDisplayed(id)) {
			cancelRateDialog();
			handler.postDelayed(rateDialogRunnable, RATE_DIALOG_DELAY_MS);
		}
	}

	/**
	 * Get the current channel.
	 *
	 * @return the channel
	 */
	public otv.zedtema.video.db.ormlite.model.TvChannel getChannel() {
		return channel;
	}

	/**
	 * Set a listener that will be notified when the stretch is clicked.
	 *
	 * @param stretchListener the listener to set, null to clear
	 */
	public void setStretchListener(View.OnClickListener stretchListener) {
		// This replaces the internal fullscreen toggle. It forces the stretched layout but shows
		// the enter-fullscreen icon, and leaves the fullscreen field and the preference unchanged.
		stretchButton.setOnClickListener(stretchListener);
		applyFullscreenLayout(true);
		setFullscreenIcon(R.drawable.ic_fullscreen_white_36dp);
	}

	/**
	 * The retryPlayback() method implementation.
	 */
	@Override
	public void retryPlayback() {
		fetchChannelUrl();
	}

	/**
	 * The stopPlayback() method implementation.
	 */
	@Override
	public void stopPlayback() {
		getActivity().finish();
	}

	/**
	 * The isPlaybackRecovered() method implementation.
	 *
	 * @return the boolean
	 */
	@Override
	public boolean isPlaybackRecovered() {
		// Drops one quality level per playback error: 3 to 2 to 1 to 0, then returns false so the
		// error handler stops retrying.
		if (qualityIndex == 2) {
			setQualityIndex(1);
			return true;
		} else if (qualityIndex > 0) {
			qualityIndex--;
			setQualityIndex(qualityIndex);
			return true;
		}
		return false;
	}

	/**
	 * The onMenuItemClick() method implementation.
	 *
	 * @param item MenuItem
	 * @return the boolean
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Menu items map to URL slots 0 to 3 in the order low, normal, high, very high.
		int itemId = item.getItemId();
		int quality;
		switch (itemId) {
		case R.id.quality_low:
			quality = 0;
			break;
		case R.id.quality_normal:
			quality = 1;
			break;
		case R.id.quality_high:
			quality = 2;
			break;
		case R.id.quality_very_high:
			quality = 3;
			break;
		default:
			return false;
		}
		return setQualityIndex(quality);
	}

	/**
	 * Sets the quality index.
	 *
	 * @param index игдекс
	 * @return true, if successful
	 */
	private boolean setQualityIndex(int index) {
		if (NetworkUtils.isNetworkAvailable(getContext())) {
			qualityIndex = index;
			// The choice is saved, so later channels start at this quality. Nothing changes
			// without network.
			playUri(Uri.parse(urls[qualityIndex]));
			getPrefs().setSelectedQuality(qualityIndex);
			// Each index sends its own fixed label to analytics.
			switch (qualityIndex) {
			case 0: {
				AnalyticsHelper.trackChannelQualityChanged("\u041d\u0438\u0437\u043a\u043e\u0435");
				break;
			}
			case 1: {
				AnalyticsHelper.trackChannelQualityChanged("\u0421\u0440\u0435\u0434\u043d\u0435\u0435");
				break;
			}
			case 2: {
				AnalyticsHelper.trackChannelQualityChanged("\u0412\u044b\u0441\u043e\u043a\u043e\u0435");
				break;
			}
			case 3: {
				AnalyticsHelper.trackChannelQualityChanged("\u041e\u0447\u0435\u043d\u044c \u0432\u044b\u0441\u043e\u043a\u043e\u0435");
				break;
			}
			default:
				return false;
			}
			return true;
		} else {
			ToastHelper.getInstance(getContext()).showNoInternetToast();
			return false;
		}
	}

	/**
	 * Report watch time.
	 */
	private void reportWatchTime() {
		if (channel == null || lastStartTime == null) {
			return;
		}
		String channelName = channel.getName();
		// Milliseconds since the last playChannelWithState; nothing is sent if no channel was ever
		// started.
		long watchTime = System.currentTimeMillis() - lastStartTime;
		sendWatchAnalytics(channelName, watchTime);
	}

	/**
	 * Send watch analytics.
	 *
	 * @param channelName имя канала
	 * @param watchTime смотреть время
	 */
	private void sendWatchAnalytics(String channelName, long watchTime) {
		AnalyticsHelper.trackChannelWatchEnded(channelName, watchTime);
	}

	/**
	 * On destroy.
	 */
	@Override
	public void onDestroy() {
		// Reports the watch time of the last channel started.
		reportWatchTime();
		super.onDestroy();
	}

	/**
	 * Fetch channel url.
	 */
	private void fetchChannelUrl() {
		// Marks any earlier callback cancelled so a late response cannot start the previous
		// channel.
		cancelUrlFetch();
		// Channels marked as from the server always go to the API. Other channels use a hardcoded
		// URL when HardcodeUtils has one, else the API. The channel must be non-null here.
		boolean hardcodedUrlAllowed = !channel.isFromServer();
		String id = channel.getRemoteId();
		String hardcodedUrl = hardcodedUrlAllowed ? HardcodeUtils.getChannelUrl(id) : null;
		if (hardcodedUrl != null) {
			new ParseUrlTask().execute(hardcodedUrl);
		} else {
			urlCallback = new ChannelUrlFetchCancellableCallback();
			ApiManager.getInstance(getContext()).fetchChannelUrl(channel.getRemoteId(), urlCallback);
		}
	}

	/**
	 * Получить диспетчер базы данных.
	 *
	 * @return the database manager
	 */
	private OrmliteDatabaseManager getDatabaseManager() {
		return OrmliteDatabaseManager.getInstance(getContext());
	}

	/**
	 * Show channel list.
	 */
	private void showChannelList() {
		if (channelPopup == null) {
			createChannelPopup();
		}
		cancelHideControls();
		// The pending hide is cancelled so the controls are not hidden while the popup is open.
		channelPopup.show();
	}

	/**
	 * Создать всплывающее окно канала.
	 */
	private void createChannelPopup() {
		int currentChannelIndex = indexOfChannel(channel);
		// Lists every channel except the current one. The channel list must not be empty, or the
		// array size becomes -1 and this throws.
		String[] remappedChannelNames = new String[channels.size() - 1];
		for (int i = 0; i < remappedChannelNames.length; i++) {
			// List position i maps to i when it is before the current channel, else to i + 1.
			// Example: with 5 channels and the current one at index 2, positions 0..3 map to 0, 1,
			// 3, 4. If the current channel is not found (-1), every position shifts by one and
			// channel 0 is left out.
			int channelIndex = (i < currentChannelIndex) ? i : (i + 1);
			otv.zedtema.video.db.ormlite.model.TvChannel relatedChannel = channels.get(channelIndex);
			remappedChannelNames[i] = relatedChannel.getName();
		}
		channelPopup = new ListPopupWindow(getContext());
		channelPopup.setAnchorView(contentListButton);
		int width = getResources().getDimensionPixelSize(R.dimen.menu_list_popup_width);
		channelPopup.setWidth(width);
		channelPopup.setHeight(getResources().getDimensionPixelSize(R.dimen.menu_list_popup_height));
		ArrayAdapter<String> itemAdapter = new ArrayAdapter<>(getContext(), R.layout.list_item_menu_popup,
                remappedChannelNames);
		channelPopup.setAdapter(itemAdapter);
		channelPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * On item click.
			 *
			 * @param parent parent
			 * @param view view
			 * @param position позиция
			 * @param id идентифткатор
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				channelPopup.dismiss();
				// This mapping must stay the inverse of the one used to build the names. The popup
				// is rebuilt on every show, because dismissing it nulls the field, so the list
				// always excludes the channel that is current now.
				int channelIndex = (position >= indexOfChannel(channel)) ? (position + 1) : position;
				reportChannelSwitch(channel.getName());
				playChannel(channels.get(channelIndex));
			}
		});
		channelPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			/**
			 * On dismiss.
			 */
			@Override
			public void onDismiss() {
				// Nulling the field marks the popup hidden and forces a rebuild for the current
				// channel next time.
				channelPopup = null;
				hideControlsDelayed(3000);
			}
		});
	}

	/**
	 * Report channel switch.
	 *
	 * @param channelName имя канала
	 */
	private void reportChannelSwitch(String channelName) {
		AnalyticsHelper.trackChannelSwitchedViaPlaylist(channelName);
	}

	/**
	 * Checks if is channel popup hidden.
	 *
	 * @return true, if is channel popup hidden
	 */
	private boolean isChannelPopupHidden() {
		return channelPopup == null;
	}

	/**
	 * Play next channel.
	 */
	public void playNextChannel() {
		// Wraps past the last channel to the first. A not-found current channel (-1) gives the
		// first channel.
		int index = indexOfChannel(channel) + 1;
		if (index >= channels.size()) {
			index = 0;
		}
		otv.zedtema.video.db.ormlite.model.TvChannel channel = channels.get(index);
		playChannel(channel);
	}

	/**
	 * Воспроизведение предыдущего канала.
	 */
	public void playPreviousChannel() {
		// Wraps before the first channel to the last. A not-found current channel gives -2 here,
		// which also wraps to the last.
		int index = indexOfChannel(channel) - 1;
		if (index < 0) {
			index = channels.size() - 1;
		}
		otv.zedtema.video.db.ormlite.model.TvChannel channel = channels.get(index);
		playChannel(channel);
	}

	/**
	 * Play channel.
	 *
	 * @param channel канал
	 */
	public void playChannel(otv.zedtema.video.db.ormlite.model.TvChannel channel) {
		playChannelWithState(channel, null);
	}

	/**
	 * Воспроизведение канала с состоянием.
	 *
	 * @param channel канал
	 * @param state состояние видео
	 */
	public void playChannelWithState(otv.zedtema.video.db.ormlite.model.TvChannel channel, VideoState state) {
		cancelPending();
		// Order matters. Watch time is reported for the old channel before lastStartTime and
		// channel are replaced. The pending state is set before the fetch so onPrepared applies
		// it.
		VideoPreferencesManager.getInstance(getContext()).setLastChannelId(channel.getRemoteId());
		preparedListener.setPendingState(state);
		reportWatchTime();
		lastStartTime = System.currentTimeMillis();
		this.channel = channel;
		videoView.stopPlayback();
		fetchChannelUrl();
	}

	/**
	 * Отменить ожидание.
	 */
	private void cancelPending() {
		cancelUrlFetch();
		cancelRateDialog();
	}

	/**
	 * The onSaveInstanceState() method implementation.
	 *
	 * @param outState исходное состояние
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (channel != null) {
			// Stores paused as the inverse of isPlaying, in the same form onStop uses.
			outState.putSerializable("video_state", new VideoState(!videoView.isPlaying()));
			outState.putString("channel_id", channel.getRemoteId());
		}
		if (urls != null) {
			outState.putSerializable("urls", urls);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * On start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		// Call-state and player listeners are active only between onStart and onStop.
		videoView.setOnPreparedListener(preparedListener);
		videoView.setOnErrorListener(errorHandler);
		videoView.setOnCompletionListener(completionListener);
		preparedListener.setStartPaused(false);
		if (savedState != null) {
			restoreVideoState(savedState);
			savedState = null;
		}
	}

	/**
	 * On stop.
	 */
	@Override
	public void onStop() {
		super.onStop();
		((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
				PhoneStateListener.LISTEN_NONE);
		// Callbacks are detached while stopped and reattached in onStart. startPaused keeps a
		// prepare that happens meanwhile from starting playback.
		videoView.setOnPreparedListener(null);
		videoView.setOnErrorListener(null);
		videoView.setOnCompletionListener(null);
		preparedListener.setStartPaused(true);
		cancelRateDialog();
		// A recording still in progress is reset when the fragment stops.
		resetIfBusy();
		// Captured before stopPlayback, since isPlaying would be false afterwards. onStart replays
		// the channel, paused if it was paused here.
		savedState = new VideoState(!videoView.isPlaying());
		videoView.stopPlayback();
	}

	/**
	 * Сброс если занято.
	 */
	private void resetIfBusy() {
		if (videoView.isBusy()) {
			videoView.reset();
		}
	}

	/**
	 * Запрос текущей программы, если она отсутствует.
	 */
	private void fetchCurrentProgramIfMissing() {
		TvChannel.TvProgram currentProgram = findCurrentProgram();
		if (currentProgram == null) {
			// A loading title is shown until the fetch result arrives as an event.
			setProgramTitle(getString(R.string.video_fragment_current_program_fetch_loading));
			fetchCurrentProgram();
		}
	}

	/**
	 * Получить название программы.
	 *
	 * @return the program title
	 */
	public String getProgramTitle() {
		return currentProgramTitle;
	}

	/**
	 * Получить нынешный название программы .
	 *
	 * @return the current program title
	 */
	private String getCurrentProgramTitle() {
		TvChannel.TvProgram currentProgram = findCurrentProgram();
		return currentProgram != null ? currentProgram.getTitle() : null;
	}

	/**
	 * Найти текущую программу канала.
	 *
	 * @return the tv program
	 */
	private TvChannel.TvProgram findCurrentProgram() {
		// Fetched program data is used only if it belongs to the current channel.
		String channelRemoteId = channel != null ? channel.getRemoteId() : null;
		String currentProgramChannelId = currentProgramChannel != null ? currentProgramChannel.getId() : null;
		boolean idMatches = channelRemoteId != null && channelRemoteId.equals(currentProgramChannelId);
		if (!idMatches) {
			return null;
		}
		List<TvChannel.TvProgram> programsList = currentProgramChannel.getTvProgram();
		int programListSize = programsList != null ? programsList.size() : 0;
		TvChannel.TvProgram firstProgram = programListSize > 0 ? programsList.get(0) : null;
		// Only the first program is checked. It counts as current when it has no stop time or the
		// epoch-millisecond clock is before its stop time; otherwise null, and a new fetch is made
		// the next time the controls show.
		Long endTime = firstProgram != null ? firstProgram.getStopTime() : null;
		long currentTime = System.currentTimeMillis();
		if (endTime == null) {
			return firstProgram;
		}
		if (currentTime < endTime) {
			return firstProgram;
		}
		return null;
	}

	/**
	 * Получить номер канала.
	 *
	 * @param channel канал
	 * @return the int
	 */
	private int indexOfChannel(otv.zedtema.video.db.ormlite.model.TvChannel channel) {
		String remoteId = channel.getRemoteId();
		return indexOfRemoteId(remoteId);
	}

	/**
	 * Получить по ID.
	 *
	 * @param remoteId идентифткатор
	 * @return the int
	 */
	private int indexOfRemoteId(String remoteId) {
		int index = -1;
		for (int i = 0; i < channels.size(); i++) {
			otv.zedtema.video.db.ormlite.model.TvChannel relatedChannel = channels.get(i);
			String relatedId = relatedChannel.getRemoteId();
			if (relatedId != null && relatedId.equals(remoteId)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * On attach.
	 *
	 * @param context контекст
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement the events listener. The context interface is optional; without
		// it isRestorable returns true. Recording, however, needs hostContext.
		if (!(context instanceof ChannelVideoFragmentEventsListener)) {
			throw new RuntimeException("Context must implement ChannelVideoFragmentEventsListener");
		}
		eventsListener = (ChannelVideoFragmentEventsListener) context;
		if (context instanceof ChannelVideoFragmentContext) {
			hostContext = (ChannelVideoFragmentContext) context;
		}
	}

	/**
	 * On detach.
	 */
	@Override
	public void onDetach() {
		eventsListener = null;
		super.onDetach();
	}

	/**
	 * Начать запись.
	 */
	private void startRecording() {
		VideoRecordPreferencesManager manager = VideoRecordPreferencesManager.getInstance(getContext());
		// The recording counter is raised and stored before permission is asked, so denied
		// attempts are counted too. hostContext must be set here.
		int recCount = manager.getRecCount() + 1;
		manager.setRecCount(recCount);
		AnalyticsHelper.trackRecordingStarted(recCount);
		recordPending = true;
		hostContext.onRecordRequested();
	}

	/**
	 * Получатель события запросы.
	 *
	 * @param event событие
	 */
	public void onEventMainThread(PermissionRequestFinishEvent event) {
		// Acts only when this fragment asked for permission; the flag is cleared whether or not
		// permission was granted.
		if (recordPending) {
			recordPending = false;
			if (hostContext.hasRecordPermission()) {
				// If the stream is not playing, it is restarted unpaused so there is something to
				// record.
				if (!videoView.isPlaying()) {
					preparedListener.setStartPaused(false);
					preparedListener.setPendingState(new VideoState(false));
					playUri(Uri.parse(urls[qualityIndex]));
				}
				try {
					videoView.startRecord(recordDir, tmpDir);
				} catch (IllegalStateException e) {
					Logger.logException(e);
				}
			} else {
				String errorHint = getString(R.string.error_permissions);
				String errorText = getString(R.string.record_start_error_template, errorHint);
				ToastHelper.getInstance(getContext()).showToast(errorText);
			}
		}
	}

	/**
	 * Запросить текущую программу.
	 */
	private void fetchCurrentProgram() {
		if (channel == null) {
			return;
		}
		getApiManager().fetchChannelCurrentProgram(channel.getRemoteId(),
				new CurrentChannelProgramFetchCallback(getContext()));
	}

	/**
	 * Получатель события текущую программу.
	 *
	 * @param event событие
	 */
	public void onEventMainThread(CurrentChannelProgramFetchEvent event) {
		currentProgramChannel = event.getChannel();
		if (currentProgramChannel != null) {
			showCurrentProgram();
		} else {
			setProgramTitle(getString(R.string.video_fragment_current_program_fetch_error));
		}
	}

	/**
	 * Показать текущую программу.
	 */
	private void showCurrentProgram() {
		String currentProgramTitle = getCurrentProgramTitle();
		setProgramTitle(currentProgramTitle);
	}

	/**
	 * Устанавливает программу название.
	 *
	 * @param title title
	 */
	private void setProgramTitle(String title) {
		String oldValue = this.currentProgramTitle;
		this.currentProgramTitle = title;
		if (eventsListener != null) {
			// The listener is told only about a change; a null title is always passed on. After
			// detach the title is stored without notifying.
			if (title == null || !title.equals(oldValue)) {
				eventsListener.onProgramTitleChanged(title);
			}
		}
	}

	/**
	 * Показать паузу иконок.
	 */
	private void showPauseIcon() {
		setSwitchIcon(R.drawable.ic_pause);
	}

	/**
	 * Показать игра иконок.
	 */
	private void showPlayIcon() {
		setSwitchIcon(R.drawable.ic_play);
	}

	/**
	 * Задает иконку переключения.
	 *
	 * @param drawableId drawable идентифткатор
	 */
	private void setSwitchIcon(int drawableId) {
		switchButton.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableId));
	}

	/**
	 * Слушатель событий фрагмента видео.
	 */
	public interface ChannelVideoFragmentEventsListener {

		/**
		 * On program title changed.
		 *
		 * @param newTitle новый название
		 */
		void onProgramTitleChanged(String newTitle);

		/**
		 * On controls hidden.
		 */
		void onControlsHidden();

		/**
		 * On controls shown.
		 */
		void onControlsShown();
	}

	/**
	 * Управление видео.
	 *
	 */
	public interface ChannelVideoFragmentContext {

		/**
		 * Является восстановленным.
		 *
		 * @return true, если успешно
		 */
		boolean isRestoreAllowed();

		/**
		 * On record requested.
		 */
		void onRecordRequested();

		/**
		 * Есть разрешение на запись.
		 *
		 * @return true, если успешно
		 */
		boolean hasRecordPermission();
	}

	/**
	 * Video state.
	 *
	 */
	public static class VideoState implements Serializable {

		/** The paused. */
		private boolean paused;

		/**
		 * Instantiates a new video state.
		 *
		 * @param paused состояние паузы
		 */
		public VideoState(boolean paused) {
			// Serializable so the paused flag can go into the saved-state Bundle.
			this.paused = paused;
		}

		/**
		 * Checks if is paused.
		 *
		 * @return true, if is paused
		 */
		public boolean isPaused() {
			return paused;
		}
	}

	/**
	 * The Class ChannelUrlFetchCancellableCallback.
	 */
	private class ChannelUrlFetchCancellableCallback extends CancellableCallback<DataResponse<TvChannelUrl>> {

		/**
		 * On url response.
		 *
		 * @param tvChannelUrlDataResponse  tv data response
		 * @param response ответ
		 */
		@Override
		public void onSuccess(DataResponse<TvChannelUrl> tvChannelUrlDataResponse, Response response) {
			String id = channel.getRemoteId();
            String url;
			// For channel id "1" a fixed playlist is always played and the server response is
			// ignored. Its address is the test_channel_stream_url setting, on the API's server.
			if ("1".equals(id)) {
                url = URI.create(getApiManager().getBaseUrl()).resolve(getString(R.string.test_channel_stream_url)).toString();
			} else {
				TvChannelUrl channelUrl = tvChannelUrlDataResponse.getData();
				if (channelUrl == null) {
					ToastHelper.getInstance(getContext()).showToast(getString(R.string.error_video));
					return;
				}
                // If the server gives no URL or the placeholder no-link playlist, the hardcoded
                // URL for this id is used. That can be null, which ParseUrlTask reports as a
                // playback error.
                if (channelUrl.getUrl() == null || channelUrl.getUrl().contains("http://live-stream.example/nolink/playlist.m3u8")) {
                    url = HardcodeUtils.getChannelUrl(id);
                } else {
                    url = channelUrl.getUrl();
                }
			}
			new ParseUrlTask().execute(url);
		}

		/**
		 * On failure.
		 *
		 * @param retrofitError retrofit параметр
		 */
		@Override
		public void onFailure(RetrofitError retrofitError) {
			Logger.logMessage(retrofitError.getMessage());
			ToastHelper.getInstance(getContext()).showNoInternetToast();
			pause();
		}
	}

	/**
	 * Текущая фоновая задача программы события получено.
	 *
	 */
	private static class CurrentChannelProgramFetchEvent {

		/** The channel. */
		private final TvChannel channel;

		/**
		 * Instantiates a new current channel program fetch event.
		 *
		 * @param channel канал
		 */
		private CurrentChannelProgramFetchEvent(TvChannel channel) {
			this.channel = channel;
		}

		/**
		 * Gets the channel.
		 *
		 * @return the channel
		 */
		public TvChannel getChannel() {
			return channel;
		}
	}

	/**
	 * Текущая фоновая задача обратного вызова программы.
	 *
	 */
	private static class CurrentChannelProgramFetchCallback extends NetworkCallback<List<TvChannel>> {

		/**
		 * Instantiates a new current channel program fetch callback.
		 *
		 * @param context контекст
		 */
		public CurrentChannelProgramFetchCallback(Context context) {
			// Static, with results delivered as event objects rather than calls into the fragment.
			super(context);
		}

		/**
		 * Сборка события успеха.
		 *
		 * @param listDataResponse list data response
		 * @return the object
		 */
		@Override
		protected Object buildSuccessEvent(DataResponse<List<TvChannel>> listDataResponse) {
			TvChannel channel = extractChannel(listDataResponse);
			return new CurrentChannelProgramFetchEvent(channel);
		}

		/**
		 * On failure.
		 *
		 * @param error ошибка
		 */
		@Override
		protected void onFailure(RetrofitError error) {
			ToastHelper.getInstance(getContext()).showNoInternetToast();
		}

		/**
		 * Строительство событие сбоя.
		 *
		 * @param error ошибка
		 * @return the object
		 */
		@Override
		protected Object buildFailureEvent(RetrofitError error) {
			// A failed request is sent on as an event with a null channel, the same as an empty
			// result.
			return new CurrentChannelProgramFetchEvent(null);
		}

		/**
		 * Найти первый канал с непустой программой.
		 *
		 * @param listDataResponse list data response
		 * @return the tv channel
		 */
		private TvChannel extractChannel(DataResponse<List<TvChannel>> listDataResponse) {
			// Picks the first channel with a non-empty program list. When none has one, the event
			// carries null and the fragment shows the fetch-error title.
			List<TvChannel> channels = listDataResponse.getData();
			int channelsSize = channels != null ? channels.size() : 0;
			if (channelsSize > 0) {
				for (TvChannel channel : channels) {
					List<TvChannel.TvProgram> programsList = channel.getTvProgram();
					if (programsList != null && programsList.size() > 0) {
						return channel;
					}
				}
			}
			return null;
		}

		/**
		 * On success.
		 *
		 * @param listDataResponse list data response
		 */
		@Override
		protected void onSuccess(DataResponse<List<TvChannel>> listDataResponse) {

		}
	}

	/**
	 * Слушатель готовности видео.
	 *
	 */
	private class OnPreparedListener implements com.devbrackets.android.exomedia.listener.OnPreparedListener {

		/** The pending state. */
		private VideoState pendingState;

		/** The start paused. */
		private boolean startPaused;

		/**
		 * Конструктор по умолчанию. 
		 */
		public OnPreparedListener() {
			clearPendingState();
		}

		/**
		 * The onPrepared() method implementation.
		 */
		@Override
		public void onPrepared() {
			// Without network nothing starts and the pending state is kept for a later prepare.
			if (NetworkUtils.isNetworkAvailable(getContext())) {
				errorHandler.resetErrorCount();
				// A missing pending state means play. Playback starts only if the state is not
				// paused and the fragment is not stopped; otherwise the stream stays prepared but
				// paused.
				boolean shouldPlay = pendingState != null ? !pendingState.isPaused() : true;
				
				fetchCurrentProgramIfMissing();
				if (shouldPlay && !startPaused) {
					resume();
				} else {
					pause();
				}
				switchButton.setVisibility(View.VISIBLE);
				hideControlsDelayed(100);
				ToastHelper.getInstance(getContext()).cancelToast();
				
				// Marks that a stream has been prepared. It is cleared on completion, so the
				// switch button then fetches the URL again instead of resuming.
				streamPrepared.set(true);

				// The pending state is used once; later prepares, such as a quality change, start
				// playing.
				clearPendingState();
			} else {
				ToastHelper.getInstance(getContext()).showNoInternetToast();
			}
		}

		/**
		 * Ясная ждущее состояние.
		 */
		private void clearPendingState() {
			pendingState = null;
		}

		/**
		 * Задает состояние ожидания.
		 *
		 * @param state состояние видео
		 */
		public void setPendingState(VideoState state) {
			this.pendingState = state;
		}

		/**
		 * Sets the start paused.
		 *
		 * @param startPaused новый начальное состояние паузы
		 */
		public void setStartPaused(boolean startPaused) {
			this.startPaused = startPaused;
		}
	}

	/**
	 * Прослушиватель завершения.
	 *
	 */
	private class OnCompletionListener implements com.devbrackets.android.exomedia.listener.OnCompletionListener {

		/**
		 * On completion.
		 */
		@Override
		public void onCompletion() {
			showControls();
			ChannelVideoFragment.this.pause();
			streamPrepared.set(false);
		}
	}

	/**
	 * Телефон слушатель.
	 *
	 */
	private class PhoneListener extends PhoneStateListener {

		/**
		 * On call state changed.
		 *
		 * @param state состояние звонка
		 * @param incomingNumber входящий номер
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			// Playback pauses when a call goes off-hook. Ringing and idle states change nothing,
			// and playback is not resumed after the call.
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				ChannelVideoFragment.this.pause();
				break;
			}
			}
		}
	}

	/**
	 * Парсить URL Task.
	 *
	 */
	private class ParseUrlTask extends AsyncTask<String, Void, String[]> {

		/**
		 * Do in background.
		 *
		 * @param playlistUrls плейлист URL-адреса
		 * @return the string[]
		 */
		@Override
		protected String[] doInBackground(String... playlistUrls) {
			return parseUrls(playlistUrls);
		}

		/**
		 * On post execute.
		 *
		 * @param urls URL-адреса
		 */
		@Override
		protected void onPostExecute(String[] urls) {
			onUrlsParsed(urls);
		}

		/**
		 * Parse urls.
		 *
		 * @param playlistUrls плейлист урл
		 * @return the string[], or null on error
		 */
		protected String[] parseUrls(String... playlistUrls) {
			String[] urlArray = null;
			InputStream inputStream = null;
			try {
				urlArray = new String[4];
				String originalUrl = playlistUrls[0];
				// A null or malformed URL throws here. The catch turns it into a null result, and
				// playUrls then shows the generic error toast.
				inputStream = new URL(playlistUrls[0]).openStream();
				PlaylistParser playlistParser = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8,
						ParsingMode.LENIENT);
				Playlist playlist = playlistParser.parse();
				List<String> newPaths = collectUrls(playlist, originalUrl);
				int index = 0;
				// Master variants come first, then media tracks, and only the first four are kept.
				// The result therefore always has four slots, or is null on any error.
				for (String newPath : newPaths) {
					if (index >= urlArray.length) {
						break;
					}
                    Logger.logMessage("newPath = " + newPath);
					urlArray[index] = newPath;
					index++;
				}
			} catch (Exception ex) {
				Logger.logException(ex);
				return null;
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException ignored) {
				}
			}
			return urlArray;
		}

		/**
		 * Собрать URL-адреса.
		 *
		 * @param playlist плейлист
		 * @param originalUrl оригинальный URL-адрес
		 * @return the list
		 */
		private List<String> collectUrls(Playlist playlist, String originalUrl) {
			List<String> newPathArray = new ArrayList<>();
			MasterPlaylist masterPlaylist = playlist.getMasterPlaylist();
			if (masterPlaylist != null) {
				List<String> masterPlaylistPaths = collectMasterUrls(masterPlaylist, originalUrl);
				newPathArray.addAll(masterPlaylistPaths);
			}
			MediaPlaylist mediaPlaylist = playlist.getMediaPlaylist();
			if (mediaPlaylist != null) {
				List<String> mediaPlaylistUrls = collectMediaUrls(mediaPlaylist);
				newPathArray.addAll(mediaPlaylistUrls);
			}
			return newPathArray;
		}

		/**
		 * Собрать Master URL.
		 *
		 * @param masterPlaylist мастер плейлист
		 * @param originalUrl оригинальный URL-адрес
		 * @return the list
		 */
		private List<String> collectMasterUrls(MasterPlaylist masterPlaylist, String originalUrl) {
			List<String> masterPlaylistUrls = new ArrayList<>();
			List<PlaylistData> playlists = masterPlaylist.getPlaylists();
			for (PlaylistData playlistData : playlists) {
				String url = playlistData.getUri();
				// A variant URI is appended to everything up to and including the last '/' of the
				// playlist URL. Example: "x/y/list.m3u8" with "hi.m3u8" gives "x/y/hi.m3u8". Media
				// track URIs below are used as they are.
				String basePath = originalUrl.substring(0, originalUrl.lastIndexOf("/") + 1);
				url = basePath + url;
				masterPlaylistUrls.add(url);
			}
			return masterPlaylistUrls;
		}

		/**
		 * Собрать медиа адреса.
		 *
		 * @param mediaPlaylist медиа плейлист
		 * @return the list
		 */
		private List<String> collectMediaUrls(MediaPlaylist mediaPlaylist) {
			List<String> mediaPlaylistUrls = new ArrayList<>();
			List<TrackData> tracks = mediaPlaylist.getTracks();
			for (TrackData trackData : tracks) {
				String url = trackData.getUri();
				mediaPlaylistUrls.add(url);
			}
			return mediaPlaylistUrls;
		}

		/**
		 * On urls parsed.
		 *
		 * @param urls URL-адреса
		 */
		protected void onUrlsParsed(String[] urls) {
			playUrls(urls);
		}
	}

	/**
	 * Прослушиватель событий записи.
	 *
	 */
	private class RecordEventsListener implements RecordEMVideoView.RecordEventsListener {

		/** The progress dialog. */
		private ProgressDialog progressDialog;

		/** The context. */
		private final Context context;

		/**
		 * Instantiates a new record events listener.
		 *
		 * @param context контекст
		 */
		private RecordEventsListener(Context context) {
			// Keeps the application context so dialogs-free work after conversion does not hold
			// the activity.
			if (context != null) {
				this.context = context.getApplicationContext();
			} else {
				this.context = null;
			}
			
		}

		/**
		 * On record started.
		 */
		@Override
		public void onRecordStarted() {
			updateRecordViews();
		}

		/**
		 * On record stopped.
		 */
		@Override
		public void onRecordStopped() {
			showSaveDialog();
		}

		/**
		 * On merge started.
		 */
		@Override
		public void onMergeStarted() {
		}

		/**
		 * On merge ended.
		 */
		@Override
		public void onMergeEnded() {
			hideSaveDialog();
		}

		/**
		 * On record saved.
		 *
		 * @param outputFile выходной файл
		 */
		@Override
		public void onRecordSaved(File outputFile) {
			updateRecordViews();
			// From API 18 the stored format preference decides between TS and MP4. Below API 18
			// the TS file is always moved without conversion.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				saveRecordFile(outputFile);
			} else {
				moveRecording(getContext(), outputFile, recordDir);
			}
		}

		/**
		 * On record failed.
		 *
		 * @param e e
		 */
		@Override
		public void onRecordFailed(Exception e) {
			indicateRecordError(e);
		}

		/**
		 * On record reset.
		 */
		@Override
		public void onRecordReset() {
			indicateRecordReset();
		}

		/**
		 * Показать диалоговые окна сохранения.
		 */
		private void showSaveDialog() {
			// Any earlier dialog is closed first so only one save dialog is open; onMergeEnded
			// closes it.
			hideSaveDialog();
			progressDialog = ProgressDialog.show(getContext(), null,
					getString(R.string.rec_finish_progress_dialog_message), true, true);
		}

		/**
		 * Скрыть диалоговые окна сохранения.
		 */
		private void hideSaveDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		/**
		 * Показ отметить запись об ошибке.
		 *
		 * @param e e
		 */
		private void indicateRecordError(Exception e) {
			String message = e != null ? e.getMessage() : getString(R.string.rec_error);
			ToastHelper.getInstance(getContext()).showToast(message);
			updateRecordViews();
		}

		/**
		 * Показ отметить запись сброс.
		 */
		private void indicateRecordReset() {
			ToastHelper.getInstance(getContext()).showToast(getString(R.string.rec_cancelled_message));
			updateRecordViews();
		}
                
            /**
             * On record ended.
             */
	    
	    @Override
	    public void onRecordEnded() {
	    }
	    
		/**
		 * Сохранить запись файл.
		 *
		 * @param file файл записи
		 */
		private void saveRecordFile(File file) {
			saveByFormat(file, RecOutputFormat.fromValue(getPrefs().getRecOutputFormat()));
		}

		/**
		 * Сохранить формат.
		 *
		 * @param file файл записи
		 * @param format выходной формат
		 */
		private void saveByFormat(File file, RecOutputFormat format) {
			// An unknown or missing format, for which fromValue returns null, is converted to MP4
			// like an explicit MP4 choice.
			if (RecOutputFormat.TS.equals(format)) {
				moveRecording(getContext(), file, recordDir);
			} else if (RecOutputFormat.MP4.equals(format)) {
				convertToMp4(file);
			} else {
				convertToMp4(file);
			}
		}

		/**
		 * Преобразование MP4.
		 *
		 * @param inputFile входной файл
		 */
		private void convertToMp4(File inputFile) {
			String name = inputFile.getName();
			// The MP4 goes next to the input with the extension replaced. Example: "123.ts" gives
			// "123.mp4". The listener then moves the result into recordDir.
			String targetName = name.substring(0, name.lastIndexOf(".")) + ".mp4";
			File targetFile = new File(inputFile.getParent(), targetName);
			ConversionListener listener = new ConversionListener(context != null ? context : getContext(), recordDir);
			new Mpeg2TsToMpeg4ConversionTask(getContext(), inputFile, targetFile, listener, false).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Слушатель файлов конвертации.
	 *
	 */
	private static class ConversionListener implements Mpeg2TsToMpeg4ConversionTask.ConversionListener {

		/** The context. */
		private final Context context;

		/** The record directory. */
		private final File outputDir;

		/**
		 * Instantiates a new conversion listener.
		 *
		 * @param context контекст
		 * @param outputDir папка записей
		 */
		private ConversionListener(Context context, File outputDir) {
			// Only the application context is kept, because the conversion can outlive the
			// fragment. The context passed in must not be null.
			this.context = context.getApplicationContext();
			this.outputDir = outputDir;
		}

		/**
		 * Получить выходной файл.
		 *
		 * @param inputFile входной файл
		 * @return the output file
		 */
		@Override
		public File getOutputFile(File inputFile) {
			// Both the converted output and the fallback file end up in the record directory under
			// the built record name.
			return moveToRecordDir(inputFile);
		}

		/**
		 * Получить запасной файл.
		 *
		 * @param inputFile входной файл
		 * @param merged объединенный
		 * @return the fallback file
		 */
		@Override
		public File getFallbackFile(File inputFile, boolean merged) {
			return moveToRecordDir(inputFile);
		}

		/**
		 * Переместить на папка записи.
		 *
		 * @param inputFile входной файл
		 * @return the file
		 */
		private File moveToRecordDir(File inputFile) {
			return moveRecording(context, inputFile, outputDir);
		}
	}

	/**
	 * Перемещение запись.
	 *
	 * @param context контекст
	 * @param inputFile входной файл
	 * @param outputDir выходной путь
	 * @return the file
	 */
        private static File moveRecording(Context context, File inputFile, File outputDir) {
		String name = buildRecordName(inputFile);
		File outputFile = new File(outputDir, name);
		// No rename is done when the target already equals the input. When the rename fails, the
		// error is shown and the intended path is still returned, though the file remains where it
		// was.
		if (!outputFile.equals(inputFile) && !inputFile.renameTo(outputFile)) {
			showMoveError(context);
			return outputFile;
		}

		// Asks the media scanner to index the new file.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));
		// The finish toast is shown only when Foreground.get().isForeground() is true.
		if (Foreground.get().isForeground()) {
			ToastHelper.getInstance(context).showToast(context.getString(R.string.rec_finish_message));
		}

		return outputFile;
	}

	/**
	 * Сборка запись имя.
	 *
	 * @param file входной файл
	 * @return the string
	 */
        private static String buildRecordName(File file) {
		String fileName = file.getName();
	    
		// The file name must contain a dot; otherwise lastIndexOf gives -1 and substring throws.
		String baseName = fileName.substring(0, fileName.lastIndexOf("."));
		String extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
		try {
			// A name made only of digits is read as epoch milliseconds and formatted in the
			// default locale and time zone. Example: "<millis>.ts" becomes "dd:MM:yyyy_HH:mm.ts".
			// Any other name is kept as it is.
			long date = Long.parseLong(baseName);
			SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy_HH:mm", Locale.getDefault());
			baseName = sdf.format(new Date(date));
		} catch (NumberFormatException ex) {
			 return baseName + extension;
		}
		return baseName + extension;
	}

	/**
	 * Показать ошибку перемещения.
	 *
	 * @param context контекст
	 */
	private static void showMoveError(Context context) {
		String errorHint = context.getString(R.string.error_move_file);
		String errorText = context.getString(R.string.record_finish_error_template, errorHint);
		ToastHelper.getInstance(context).showToast(errorText);
	}

	/**
	 * перечисление RecOutputFormat.
	 *
	 */
	private enum RecOutputFormat {

		/** The ts. */
		TS("ts"),

		/** The mp4. */
		MP4("mp4");

		/** The value. */
		private final String value;

		/**
		 * Instantiates a new rec output format.
		 *
		 * @param value the value
		 */
		RecOutputFormat(String value) {
			this.value = value;
		}

		/**
		 * Get the value.
		 *
		 * @return the value
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Convert from value.
		 *
		 * @param value the value
		 * @return the rec output format
		 */
		public static RecOutputFormat fromValue(String value) {
			RecOutputFormat[] possibleValues = RecOutputFormat.values();
			for (RecOutputFormat possibleValue : possibleValues) {
				if (possibleValue.getValue().equals(value)) {
					return possibleValue;
				}
			}
			// Returns null for an unknown value; callers treat null as MP4.
			return null;
		}
	}

	/**
	 * RecIndicatorViewClickListener OnClickListener.
	 *
	 */
	private class RecIndicatorViewClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (videoView != null){
			    videoView.stopRecord();
			}
		}
	}

	/**
	 * RecClickListener OnClickListener.
	 *
	 */
	private class RecClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The same button stops an active recording. A new recording starts only while video
			// is playing.
			if (videoView.isBusy()) {
				videoView.stopRecord();
			} else if (videoView.isPlaying()) {
				startRecording();
			}
		}
	}

	/**
	 * Запустить RateDialog.
	 *
	 */
	private class TestChannelRateDialogRunnable implements Runnable {

		/**
		 * Run.
		 */
		@Override
		public void run() {
			showRateDialog();
		}
	}

}
