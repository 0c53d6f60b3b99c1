/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind, delete or share it. onStart takes the playlist from
 * Podcast22925_PlaylistManager and loads the chosen track. It then binds an AudioService for
 * playback and an AudioCacheService for downloads and saved positions, and registers three
 * broadcast receivers; onStop saves the cache, unbinds both and unregisters the receivers.
 * Playback is started through service intents built in playFromMode, while the receivers feed
 * state, position, download progress and cache status back into the seek bar, status text,
 * play/pause buttons and menus. Most checks compare the playlist and trackIndex with what the
 * playback service holds.
 */
package com.valmelio.indo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmelio.indo.AudioService.PlaybackState;
import com.valmelio.indo.CacheItem.CacheState;

import java.util.Date;

public class Podcast22925_Episode extends AndromoActivity {
	/**
	 * Gates every download entry in both the context menu and the options menu. It is static, so
	 * it is shared by all instances of this activity.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Looks the seek bar up lazily and caches it in the field. onStop clears the field, so the
	 * first call after a restart finds the view again. Callers test this result and then use the
	 * field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Used only by isParentReachable.
	 */
	private static NavigationChecker navigationChecker = new NavigationChecker();
	
	/**
	 * Delegates to pausePlayback, which does nothing unless this screen's track is the one loaded
	 * in the playback service.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}
	/**
	 * Starts playback in playMode, the default mode read from preferences in each onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playFromMode(playMode);
			Podcast22925_Episode.this.getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * -1 means not yet resolved. onCreate fills it from ActivityIds and loadTrack reads it.
	 */
	int sectionId = -1;
	/**
	 * Index into playlist of the episode on screen; -1 means none chosen yet. It is saved under
	 * "Track" in onSaveInstanceState and restored in onCreate.
	 */
	private int trackIndex = -1;
	private AudioService audioService;
	/**
	 * Together with serviceBound, this ensures a bind is issued only when neither is set, so a
	 * second bind is not requested while the first connection is still pending. onStop resets both
	 * flags.
	 */
	private boolean serviceBindRequested;
	private boolean serviceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Same pairing as the playback flags, for the cache service: onStart binds only when both are
	 * false, and onStop resets them.
	 */
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;
	/**
	 * Flipped on every blink tick. When it is true, the next tick shows the current-time text;
	 * when it is false, the next tick hides it.
	 */
	private boolean blinkVisible;
	private boolean shareEnabled = true;
	private int toolbarColor;
	
	private Playlist playlist;
	private ImageButton pauseButton;
	private View buttonsView;
	private ImageButton playButton;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	/**
	 * STREAM until onStart replaces it with the preference from
	 * PodcastPreferences.getDefaultPlayMode.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private MenuItem gotoTrackItem;
	private MenuItem deleteItem;
	private MenuItem cancelDownloadItem;
	private MenuItem downloadItem;
	/**
	 * Runs the delayed status restore posted after a deleted-file broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the current-time text between visible and invisible. Before that view has
	 * been looked up, a tick changes nothing. startBlink and stopBlink drive the timer.
	 */
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private int colorFilterColor = 0xdfffffff; // Actual theme-defined color will be loaded during onCreate

	private FileDownloaderReceiver fileDownloaderReceiver;
	private ProgressBar downloadProgress;

	/**
	 * A defaultColor of -1 means the color is taken from the text color of the toolbar_theme
	 * attribute. If that attribute does not resolve (id 0), the previous color is kept. Any other
	 * value is used as given. SRC_IN replaces the icon pixels with the color and keeps the icon's
	 * alpha. Views missing from the layout are skipped.
	 */
	private void applyThemeColor(int defaultColor) {
		if (defaultColor == -1) {
			int id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (id != 0) {
				colorFilterColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, id));
			}
		} else {
			colorFilterColor = defaultColor;
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(colorFilterColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(colorFilterColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(colorFilterColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(colorFilterColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(colorFilterColor);
		}

	}

	/**
	 * The seek bar is looked up again on every call. When the service has prepared this exact
	 * track (same playlist and same index), the bar's max, its position and the total time come
	 * from the service. In that case the one-second poll is also started if audio is playing.
	 * Otherwise the position comes from the progress saved in the cache for the item's URI. Either
	 * way, the method reinstalls the seek listener and sets the play/pause buttons.
	 */
	private void updateSeekBarUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playlistMatches = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean currentTrack = playlistMatches && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && currentTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				// A position of zero or less shows an empty bar and the literal "0:00".
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the once-per-second poll. progressRunnable reposts itself only while
					// audio plays, so pausing ends the loop.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				// Without a bound cache service or a valid item, only the bar is cleared and the
				// time text keeps its old value.
				if (audioCacheService != null && item != null) {
					// Not the track being played, so position comes from the cache
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Only drags by the user act. If this track is loaded in the service, the service
			// seeks. Otherwise the new position is only stored as cache progress, and playFromMode
			// later reads it back from the bar through getSeekPosition as its start point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playlistMatches = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean currentTrack = playlistMatches && audioService.currentTrackIndex == trackIndex;
						if (currentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
			});
			// Shows the pause button only when the service is playing this exact track; any other
			// track shows play.
			updatePlayPauseButtons(audioService.isPlaying() && currentTrack);
		}
	}
	/**
	 * Copies the service position into the bar while the service is playing or paused and this
	 * track is the loaded one. It reschedules itself one second later only while playing. It stops
	 * once onStop clears seekBar or the service is gone.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean playlistMatches = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean currentTrack = playlistMatches && audioService.currentTrackIndex == trackIndex;
					if (currentTrack) {
						int seekPosition = audioService.getPosition();
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.formatTime(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * True when the service holds the same playlist and its current index equals trackIndex. It
	 * does not check whether audio is actually playing, so callers combine it with isPlaying or
	 * isPaused.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Falls back when the cache reports NONE or no cache service is bound. For example, with the
	 * cache unbound and a fallback of PLAYING, the result is PLAYING.
	 */
	private CacheState cacheStatusOr(String fileName, CacheState fallback) {
		CacheState cacheState = (audioCacheService != null) ? audioCacheService.getStatus(fileName) : CacheState.NONE;
		if (cacheState == CacheState.NONE) cacheState = fallback;
		return cacheState;
	}

	private final class PlaybackServiceConnection implements ServiceConnection
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder's reference may yield null. In that case nothing else runs and
			// serviceBound stays false.
			audioService = ((AudioService) ((ServiceBinder) service).serviceReference.get());
			
			if (audioService != null)
			{
				serviceBound = true;
				updateSeekBarUi();
				
				// There are three cases. If the service has no playlist, it is handed this one. If
				// it holds the same playlist, this screen adopts the service's instance, so both
				// read the same current index and playback state. If it holds a different
				// playlist, that one is replaced only when it is not preparing, playing or paused.
				if (playlist != null)
				{
					
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						
						audioService.setPlaylist(playlist);
						// The same 2 is sent in every PLAYER_TYPE extra from this activity.
						// AudioServiceReceiver only reflects state broadcasts that carry it.
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.playbackState != PlaybackState.Preparing
							&& servicePlaylist.playbackState != PlaybackState.Playing
							&& servicePlaylist.playbackState != PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu so onPrepareOptionsMenu can judge the goto-track
					// item against the newly bound service.
					supportInvalidateOptionsMenu();

					if (audioService != null) {
						// If the shown track is the service's current, paused item, the time text
						// stops blinking.
						boolean currentTrack = playlist.getCurrentIndex() == trackIndex;
						if (currentTrack &&
							(audioService.playbackState == PlaybackState.Paused)) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}
				else
				{
					
					// With no playlist of its own, the screen adopts the service's playlist only
					// when the player type is 2 and the playlist's className equals this class or
					// contains its stored fragment. It then shows that playlist's current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0)
					{
						int playerType = audioService.getPlayerType();
						if (playerType == 2)
						{
							String className = Podcast22925_Episode.this.getClass().getName();
							if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment))
							{
								
								playlist = servicePlaylist;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	}

	private final class CacheServiceConnection implements ServiceConnection
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Once bound, the cache is switched to this podcast's file, the shown item's status is
			// displayed, and its saved position is restored. The saved position is skipped when
			// the service has this track loaded; in that case the live position set by
			// updateSeekBarUi is kept.
			audioCacheService = ((AudioCacheService) ((ServiceBinder) service).serviceReference.get());
			cacheServiceBound = true;
			
			if (audioCacheService != null)
			{
				// Must run before any status or progress lookup, so the reads below come from this
				// podcast's cache file.
				audioCacheService.switchCache("Podcast22925_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// This loads cache status for the current playlist item on startup
						if (audioService != null) {
							boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean trackMatches = (audioService.currentTrackIndex == trackIndex);
							if (!(playlistMatches && trackMatches)) {
								// Only restore the saved position when this track isn't the one being played
								restoreSavedProgress(item.uri);
							}
						} else {
							restoreSavedProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	}
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection();
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection();
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Exactly one of the play and pause buttons is visible. The surrounding buttons area swaps its
	 * click listener, so a tap anywhere in it does the opposite of the current state. Views are
	 * looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast22925_activity_title);

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Important: this allows the context menu to be activated by long-press:
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			// Important: this allows the context menu to be activated by long-press:
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			// Important: this allows the context menu to be activated by long-press:
			registerForContextMenu(buttonsView);
		}
		if (sectionId == -1) {
			sectionId = ActivityIds.getId(this, "com.valmelio.indo.Podcast22925");
		}
		if (savedInstanceState != null) {
			// Recover most basic state:
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null 
				&& trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null 
			&& trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int i = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast22925_PlaylistManager.getCurrentPlaylist();
				loadTrack(i);
			}
		}
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBannerAd(Podcast22925_Episode.this, adLayout);
		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 derives the color from the theme. onToolbarSwatchReady may apply it again later with
		// the toolbar's palette.
		applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri())) {
						// For a remote file, we first check to see if it's already downloaded
						if (downloadEnabled && isDownloadable(getCurrentUri())) {
							addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
						}
						if (isQueuedOrDownloading(getCurrentUri())) {
							addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
						}
						// Stream is offered only when the cache status is none of STREAMING,
						// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. For example, a QUEUED item
						// still offers Stream.
						boolean streamingEnabled = true;
						String url = getCurrentUri();
						if (streamingEnabled && audioCacheService != null) {
							CacheState cacheState = audioCacheService.getStatus(url);
							streamingEnabled = (cacheState != CacheState.STREAMING &&
									cacheState != CacheState.DOWNLOADING && 
									cacheState != CacheState.DOWNLOADED && 
									cacheState != CacheState.PLAYING &&
									cacheState != CacheState.PAUSED);
						}
						if (streamingEnabled) {
							addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
						}
						// The following item only shows if something is playing:
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
						}
						// The following "Stop" menu item only shows if something is playing or paused:
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						// For a local (already-cached) item, we show a play button:
						if (audioService != null) {
							if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
								addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
							}
							// The following item only shows if something is playing:
							if (isCurrentTrackPlaying() && audioService.isPlaying()) {
								addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
							}
							// The following "Stop" menu item only shows when playing or paused:
							if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
								addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
							}
						} else {
							// In this branch audioService is null, so isCurrentTrackPlaying is
							// false and Play is always added.
							if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
								addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
							}
						}
					} // See if [File] Rewind should be enabled, based on current seek position:
					// Rewind is offered whenever the bar is past zero, even if nothing is playing.
					// The handler seeks only when the service holds this playlist.
					if (seekBar != null && seekBar.getProgress() > 0) {
						addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
					}
					if (audioCacheService.isDownloaded(getCurrentUri())) {
						addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
					}
				}
			}
		}
	}

	/**
	 * Skips an id that is already in the menu, so an item is never added twice. Order 0 lets
	 * insertion order decide placement.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(Menu.NONE, id, 0, stringId);
		}
	}
	/**
	 * Menu.FIRST is 1, so MENU_ITEM_BASE is 10 and the nine context items take the distinct ids 11
	 * to 19, on which onContextItemSelected dispatches.
	 */
	private static final int MENU_ITEM_BASE = Menu.FIRST + 9;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = MENU_ITEM_BASE + 1;
	private static final int MENU_ITEM_DOWNLOAD = MENU_ITEM_BASE + 2;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = MENU_ITEM_BASE + 3;
	private static final int MENU_ITEM_STREAM = MENU_ITEM_BASE + 4;
	private static final int MENU_ITEM_PAUSE = MENU_ITEM_BASE + 6;
	private static final int MENU_ITEM_REWIND = MENU_ITEM_BASE + 8;
	private static final int MENU_ITEM_DELETE = MENU_ITEM_BASE + 9;
	private static final int MENU_ITEM_PLAY = MENU_ITEM_BASE + 5;
	private static final int MENU_ITEM_STOP = MENU_ITEM_BASE + 7;
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_ITEM_DOWNLOAD_AND_PLAY:
			if (audioCacheService != null) {
				// The third argument asks for autoplay, like AUTOPLAY true in the intent fallback.
				// AudioCacheServiceReceiver starts playback when a DOWNLOADED or ALREADY_IN_CACHE
				// broadcast for this URI carries AUTOPLAY true.
				audioCacheService.downloadItem(getCurrentUri(), false, true);
			} else {
				Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
				startService(intent);
			}
			Podcast22925_Episode.this.getActivityTitleForAnalytics();
			break;
		case MENU_ITEM_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.downloadItem(getCurrentUri(), false, false);
			} else {
				Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case MENU_ITEM_CANCEL_DOWNLOAD:
			// Cancelling has no intent fallback, so with the cache unbound nothing happens.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case MENU_ITEM_STREAM:
			// Streams regardless of the preferred playMode.
			playFromMode(PlaybackMode.STREAM);
			Podcast22925_Episode.this.getActivityTitleForAnalytics();
			break;
		case MENU_ITEM_PAUSE:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			break;
		case MENU_ITEM_PLAY:
			playFromMode(playMode);
			Podcast22925_Episode.this.getActivityTitleForAnalytics();
			break;
		case MENU_ITEM_STOP:
		{
			// Stop goes to the service as an intent whenever the service holds this playlist, even
			// if a different track from it is playing.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
		break;
		case MENU_ITEM_REWIND:
		{
			// Rewind seeks the service to 0 and clears the saved progress of the playlist's
			// current item, which may differ from the track shown. The bar is reset only when the
			// shown track is the loaded one.
			boolean playlistMatches = (playlist != null) && isPlayingThisPlaylist();
			if (playlistMatches) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playingItem = playlist.getCurrentItem();
					if (playingItem != null) {
						audioCacheService.setProgress(playingItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
		}
		break;
		case MENU_ITEM_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentUri());
			} else {
				Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		default:
			// If we did not handle the event in this method, we must call the
			// superclass's version of onContextItemSelected().
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at the shown index. Broadcast
	 * handlers require a non-empty URI before comparing, so no broadcast matches in that case.
	 */
	private String getCurrentUri() { AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null; return (item != null) ? item.uri : ""; }

	/**
	 * Starts playback of trackIndex along one of three paths. An item that is local or a bundled
	 * asset is played directly. A remote item already downloaded plays from cache. A remote item
	 * not yet downloaded is streamed in STREAM mode, and otherwise downloaded with autoplay. A
	 * live stream takes none of these paths.
	 */
	private void playFromMode(PlaybackMode mode) {
		// An out-of-range trackIndex makes the whole method do nothing. The service gets this
		// playlist and cache-status updates are enabled before any intent is sent, so TRACK_INDEX
		// in the PLAY intent refers to this playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUpdateCacheStatus(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isAsset()) {
					Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
					// The start position comes from the seek bar. It is also stored as cache
					// progress, so it survives if this screen is recreated.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					showCacheStatus(CacheState.PLAYING);
					startAndBindAudioService(intent);
				} else if (!item.source.isLive() && item.isDownloadable()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
							Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// If the service is already streaming this file, the status reads
							// STREAMING; otherwise it reads PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								showCacheStatus(CacheState.STREAMING);
							} else {
								showCacheStatus(CacheState.PLAYING);
							}
							startAndBindAudioService(intent);
						} else {
							// In STREAM mode the file plays from its remote URI. In any other
							// mode, a download is queued with autoplay and playback starts only
							// when the download-complete broadcast arrives.
							if (mode == PlaybackMode.STREAM) {
								Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
									showCacheStatus(CacheState.PLAYING);
								} else {
									showCacheStatus(CacheState.STREAMING);
								}
								startAndBindAudioService(intent);
							} else if (isDownloadable(item.uri)) {
								String url = item.uri;
								if (url != null && url.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										// A false return from downloadItem shows a toast; the
										// progress saved just above stays in the cache.
										if (!audioCacheService.downloadItem(url, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Bar progress, or 0 when the seek bar is not in the layout.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	/**
	 * Marks the item PAUSED in the cache before sending PAUSE, so a later play knows the previous
	 * state. Nothing happens when another track is loaded in the service.
	 */
	private void pausePlayback() {
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				// Set cache status so when play resumes it knows it was playing from cache
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}

	/**
	 * Only a positive saved progress moves the bar. Zero, or no bound cache, leaves the bar and
	 * time text as they are.
	 */
	private void restoreSavedProgress(String fileName) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileName);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast22925_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int i = intent.getIntExtra("TRACK_INDEX", -1);
			if (i != -1) {
				loadTrack(i);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case R.id.rewind:
		{
			boolean playlistMatches = (playlist != null) && isPlayingThisPlaylist();
			if (playlistMatches) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playingItem = playlist.getCurrentItem();
					if (playingItem != null) {
						audioCacheService.setProgress(playingItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
		}
		break;
		case R.id.preferences:
			// Launch Preference activity
			Intent intent = new Intent(Podcast22925_Episode.this, PodcastPreferences.class);
			startActivity(intent);
			break;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.downloadItem(getCurrentUri(), false, false);
			} else {
				intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentUri());
			} else {
				intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		// Shows the playlist's current track. -1 means the playlist has no current track, and a
		// toast says so.
		case R.id.goto_current_track:
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
				} else {
					String string = getString(R.string.no_current_track);
					Toast.makeText(this, string, Toast.LENGTH_LONG).show();
				}
			} else {
				String string = getString(R.string.error_no_playlist);
				Toast.makeText(this, string, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.share:
			// The shared text is the title followed by parenthesised details, a space and the item
			// URI. For example, title T with artist A, album S and no date gives "T (A, S) " plus
			// the URI. A pubDate that DateParser cannot parse is dropped, so only an unparsable
			// date yields "T ()".
			String articleRef = "";
			String shareSubject = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String author = audioItem.artist;
					String subtitle = audioItem.album;
					String pubdate = audioItem.pubDate;
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
					boolean hasPubDate = pubdate != null && pubdate.length() > 0;
					if (hasAuthor || hasSubtitle || hasPubDate) {
						title = title + " (";
						if (hasAuthor) {
							title = title + author;
							if (hasSubtitle) {
								title = title + ", " + subtitle;
							}
							if (hasPubDate) {
								Date dt = DateParser.parse(pubdate);
								if (dt != null) {
									title = title + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasSubtitle) {
							title = title + subtitle;
							if (hasPubDate) {
								Date dt = DateParser.parse(pubdate);
								if (dt != null) {
									title = title + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasPubDate) {
							Date dt = DateParser.parse(pubdate);
							if (dt != null) {
								title = title + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title = title + ")";
					}
					articleRef = title + " ";
					articleRef = articleRef + audioItem.uri;
				}
			} else {
				// Without a playlist, the activity title is shared instead.
				articleRef = shareSubject;
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, articleRef));
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistMatches && index != -1 && index != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String url = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(url));
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * False when no cache service is bound. Otherwise it is true for any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING; PAUSED or ERROR, for example, give true.
	 */
	private boolean isDownloadable(String url) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(url);
			if (!(status == CacheState.QUEUED
				|| status == CacheState.DOWNLOADING
				|| status == CacheState.DOWNLOADED
				|| status==CacheState.PLAYING
				)) {
				result = true;
			}
		}
		return result;
	}

	private boolean isQueuedOrDownloading(String url) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(url);
			result = status==CacheState.QUEUED || status==CacheState.DOWNLOADING;
		}
		return result;
	}

	/**
	 * Each item's visibility is changed only when it differs, and the menu is invalidated only if
	 * something changed. Invalidation runs onPrepareOptionsMenu, which recomputes the same items
	 * with its own rules.
	 */
	private void updateCacheMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String url = getCurrentUri();
			// For a remote file, we first check to see if it's already downloaded
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(url));
			if (downloadItem != null) {
				boolean itemState = downloadItem.isVisible();
				boolean visible = canDownload && isDownloadable(url);
				if (itemState != visible) {
					downloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean itemState = cancelDownloadItem.isVisible();
				// Here only DOWNLOADING shows Cancel; a queued item does not.
				boolean visible = canDownload && (audioCacheService != null && audioCacheService.getStatus(url) == CacheState.DOWNLOADING);
				if (itemState != visible) {
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean itemState = deleteItem.isVisible();
				boolean visible = audioCacheService.isDownloaded(getCurrentUri());
				if (itemState != visible) {
					deleteItem.setVisible(visible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) supportInvalidateOptionsMenu();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast22925_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A STATE_CHANGED broadcast is reflected only when it is for player type 2, the playlist's
	 * current index equals the shown track, and the broadcast item matches that current item. Any
	 * other state change resets the bar, shows the play button and starts blinking, so a screen
	 * for a track that is not playing looks stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.valmelio.indo.extra.STATE");
				int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.valmelio.indo.extra.CURRENT_ITEM");
				if (playerType == 2
						 && playlist != null 
						 && item != null
						 && playlist.getCurrentIndex() == trackIndex
						 && item.isSameAs(playlist.getCurrentItem())) {
						boolean isPlaying = PlaybackState.valueOf(stateValue) == PlaybackState.Playing;
						
						updatePlayPauseButtons(isPlaying);

						// Playing refreshes the bar (which starts the poll), blinks, and shows the
						// cache status or PLAYING. Paused stops blinking. Stopped resets the bar
						// and shows the cache status, or a cleared line. Preparing shows
						// "buffering" only for downloadable items that are not downloaded.
						if (PlaybackState.valueOf(stateValue) == PlaybackState.Playing) {
							updateSeekBarUi();
							startBlink();
							showCacheStatus(cacheStatusOr(getCurrentUri(), CacheState.PLAYING));
						} else if (PlaybackState.valueOf(stateValue) == PlaybackState.Paused) {
							stopBlink();
							showCacheStatus(CacheState.PAUSED);
						} else if (PlaybackState.valueOf(stateValue) == PlaybackState.Stopped) {
							resetSeekBar();
							startBlink();
							showCacheStatus(cacheStatusOr(getCurrentUri(), CacheState.STOPPED));
						} else if (PlaybackState.valueOf(stateValue) == PlaybackState.Preparing) {
							startBlink();
							if (playlist != null) {
								AudioItem currentItem = playlist.getItem(trackIndex);
								if (currentItem != null) {
									if (currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))) {
										showStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
						if (PlaybackState.valueOf(stateValue) == PlaybackState.Playing) {
							updateGotoTrackItem();
						}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
				// For the shown file only, both the bar and the cache's saved progress take the
				// broadcast position; a missing position counts as 0.
				String file = intent.getStringExtra("com.valmelio.indo.extra.FILE");
				
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					// Always update the cache when position changes
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for now-playing text
			} else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1);
				// Follows the service to whatever track it moved to within this playlist, so the
				// screen keeps showing the playing episode.
				if (index != trackIndex && isPlayingThisPlaylist() && audioService.getPlayerType() == 2) {
					loadTrack(index);
				}
			} else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
				// Playback errors are shown only while the playback service is bound.
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}
	/**
	 * STOPPED and READY clear the status line. Every other state shows its label.
	 */
	private void showCacheStatus(final CacheState cacheState) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	@Override
	protected void onStart() {
		
		super.onStart();

		if (playlist==null) {
			playlist = Podcast22925_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast22925_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				// We know which track to load:
				loadTrack(trackIndex); // Calls updateGotoTrackItem after updating trackIndex
			} else {
				// Need to look at the Intent and load from playlist
				Intent intent = getIntent();
				if (intent != null) {
					int i = intent.getIntExtra("TRACK_INDEX", -1);
					if (i != -1) {
						loadTrack(i);
					}
				}
			}
		}
		// Read on every start, so a change made in PodcastPreferences applies when the user comes
		// back.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.valmelio.indo.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if it is not running. The connection's
			// callbacks arrive later on the main thread.
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			
			Intent serviceIntent = new Intent("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(serviceIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		updateSeekBarUi();
	}

	/**
	 * Apart from LOADED, every action here acts only when its URI equals the shown item's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				// Reacts only to the load of this podcast's own cache file.
				if (fileName != null && fileName.equals("Podcast22925_cache.dat")) {
					updateCacheMenuItems();
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateCacheMenuItems();
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
				   ) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The download is finished, so the byte progress bar is hidden.
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateCacheMenuItems();
					boolean autoplay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
					// With autoplay, the status becomes PLAYING and a PLAY intent is sent for the
					// shown track. No SEEK_TO is added, unlike playFromMode.
					if (autoplay) {
						Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						showCacheStatus(CacheState.PLAYING);
						String fileName = fromUri;
						if (fileName != null && audioCacheService != null && playlist != null) {
							// -1 marks "no audio service bound, or it is on another track". In that
							// case only the status is stored and the saved progress is kept.
							int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							if (position != -1) {
								audioCacheService.setProgressStatus(fileName, position, CacheState.PLAYING);
							} else {
								audioCacheService.setStatus(fileName, CacheState.PLAYING);
							}
						}
						playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
						startAndBindAudioService(playIntent);
					} else {
						// Without autoplay, the item is only marked DOWNLOADED. The position is
						// stored as well when the service has this track loaded.
						showCacheStatus(CacheState.DOWNLOADED);
						String fileName = fromUri;
						if (fileName != null && audioCacheService != null && playlist != null) {
							int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							if (position != -1) {
								audioCacheService.setProgressStatus(fileName, position, CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fileName, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						showStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// Shows "deleted" for 4.5 seconds, then shows a status worked out from
							// playback (PLAYING or PAUSED) or, if neither, from the cache. For
							// example, a paused service makes the line read PAUSED again.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheStatus(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											showCacheStatus(CacheState.PAUSED);
										} else if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
										}
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
									}
									updateCacheMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast22925_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						
						showCacheStatus(CacheState.CANCELLED);
						updateCacheMenuItems();
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						
						String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							showStatusMessage(context.getString(R.string.error_message, message));
						} else {
							showCacheStatus(CacheState.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.valmelio.indo.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentUri())) {
						String cacheStatus = intent.getStringExtra("com.valmelio.indo.extra.STATUS");
						if (cacheStatus != null) {
							// The STATUS string is turned back into a CacheState and shown, and
							// the menu items follow it.
							CacheState state = CacheState.valueOf(cacheStatus);
							showCacheStatus(state);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles byte-level download progress, cancellation and errors for the shown item's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						long downloadedBytes = intent.getLongExtra("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.valmelio.indo.extra.TOTAL_BYTES", 0);
						
						// When the total size is not known (0), only the downloaded byte count is
						// shown and the progress bar is left untouched.
						if (totalBytes > 0) {
							showStatusMessage(TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both byte counts go through scaleBytes before the int cast
							// required by ProgressBar. The bar hides itself once progress reaches
							// max.
							long progress = TimeFormatter.scaleBytes(downloadedBytes);
							long max = TimeFormatter.scaleBytes(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax((int) max);
								downloadProgress.setProgress((int) progress);
								// The bar hides as soon as scaled progress reaches the scaled
								// maximum.
								downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
							}
						} else {
							showStatusMessage(TimeFormatter.formatProgress(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						showCacheStatus(CacheState.CANCELLED);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							showStatusMessage(context.getString(R.string.error_message, message));
						} else {
							showCacheStatus(CacheState.ERROR);
						}
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Shows free text, such as buffering, download progress or errors. The next showCacheStatus
	 * call replaces it.
	 */
	private void showStatusMessage(String message) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Compares playlists only; the playing track may be any item in it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * An empty or null file never matches, so broadcasts arriving without an item on screen are
	 * ignored.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentUri());
	}

	/**
	 * Goto-track is visible when the service holds this playlist and its current index differs
	 * from trackIndex. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean playing = (audioService != null && trackIndex != -1 && isPlayingThisPlaylist());
			boolean current = (playing && playlist != null && playlist.getCurrentIndex() == trackIndex);
			visible = playing && !current;
			if (visible != gotoTrackItem.isVisible()) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Clears the bar and time text without touching the service or the saved cache progress.
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Does nothing until the time text has been looked up. The text is made visible right away, so
	 * blinking starts from a shown state.
	 */
	private void startBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getStatus(uri);
			showCacheStatus(cacheState);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast22925_cache.dat");
		} else {
			Intent intent = new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.valmelio.indo.extra.FILENAME", "Podcast22925_cache.dat");
			startService(intent);
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		statusText = null;
		// Clearing seekBar also ends progressRunnable, which checks it on every tick.
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(Podcast22925_Episode.this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * An index with no item changes nothing. Otherwise trackIndex is set, the title, position,
	 * date and description are filled, and the cache status, duration and saved progress are
	 * applied. Then the playback service's state overrides the controls, so a live position wins
	 * over the saved one.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				// Load the fields that tend not to change between sessions
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateText = "";
				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date date = DateParser.parse(item.pubDate);
					Date curDate = new Date();
					if (date != null) {
						// A parsable pubDate shows as relative time at minute resolution; an
						// unparsable one is shown as its raw string.
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), curDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.pubDate;
					}
				}
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The shown index is 1-based: trackIndex 0 in a 12-item playlist passes 1 and
					// 12 to the x_of_y format.
					String trackShort = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackShort);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				
				textView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}
				{
					// The artist is empty here, so the else branch hides the artist heading,
					// divider line and text.
					String artist = "" ;
					TextView headingView = (TextView) findViewById(R.id.artist_heading);
					View view = findViewById(R.id.artist_line);
					textView = (TextView) findViewById(R.id.artist_text);
					if (artist.length() > 0) {
						if (null!=headingView) headingView.setVisibility(View.VISIBLE);
						if (null!=view) view.setVisibility(View.VISIBLE);
						if (null!=textView) {
							textView.setText(artist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null!=headingView) {
							headingView.setVisibility(View.GONE);
						}
						if (null!=view) view.setVisibility(View.GONE);
						if (null!=textView) textView.setVisibility(View.GONE);
					}
				}
				updateCacheStatus(item.uri);
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						// item.duration is multiplied by 1000 for the bar's maximum; a duration of
						// 1800 gives a max of 1800000. A duration of 0 or less leaves the max and
						// total time unchanged.
						seekBar.setMax(item.duration * 1000);
					}
				}
				restoreSavedProgress(item.uri);
				updateGotoTrackItem();
				
				updateCacheMenuItems();
				if (audioService != null) {
					// The button state follows whether the service is playing anything, whichever
					// track that is.
					updatePlayPauseButtons(audioService.isPlaying());
					PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == PlaybackState.Playing) {
						updateSeekBarUi();
						startBlink();
						String fileName = getCurrentUri();
						showCacheStatus(cacheStatusOr(fileName, CacheState.PLAYING)); 
					} else if (playbackState == PlaybackState.Paused) {
						stopBlink();
						showCacheStatus(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						showCacheStatus(cacheStatusOr(getCurrentUri(), CacheState.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null) {
								if (currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))) {
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityIds.getName(this, sectionId)).append(")");
			}
		}
	}
	
	/**
	 * Always starts the service, so it keeps running after this screen unbinds. It binds only if
	 * not yet bound; when already bound, the bar is refreshed at once, otherwise the connection
	 * callback refreshes it.
	 */
	private void startAndBindAudioService(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBarUi();
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int newColor, final int defaultColor) {
		if (newColor != -1) {
			toolbarColor = newColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}

    		linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}		
		applyThemeColor(defaultColor);
	}
}
