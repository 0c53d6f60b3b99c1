/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. onStart loads the playlist from
 * Podcast16832_PlaylistManager, shows the requested track, binds the audio and cache services and
 * registers three broadcast receivers; onStop saves the cache, unbinds the services and
 * unregisters the receivers again. Playback and downloads are requested by sending intents to the
 * services, and the screen follows their progress through the service connection callbacks and
 * through broadcasts that are matched against the uri of the shown track. Most methods read the
 * shared fields trackIndex, playlist, audioService and cacheService, and each is written to cope
 * with any of them being unset.
 */
package com.valmelio.indo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

import java.util.Date;

/**
 * Activity for one episode; it overrides AndromoActivity hooks such as setContentView(),
 * onToolbarSwatchReady() and the analytics and navigation queries further down.
 */
public class Podcast16832_Episode extends AndromoActivity {

	/**
	 * Gates the download entries in both the context menu and the options menu; while it is false,
	 * download, cancel and delete stay hidden in the options menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Index into playlist of the track on screen, with -1 meaning none yet; showTrack() sets it,
	 * onSaveInstanceState() stores it under "Track" and onCreate() reads it back.
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu() removes the share entry from the inflated menu.
	 */
	private boolean shareEnabled = true;

	//-------------------------------------------------------------------------------------
	// Support for constructing menus
	//-------------------------------------------------------------------------------------
	private MenuItem gotoTrackItem = null;
	/**
	 * These stay null until onCreateOptionsMenu() has run, so updateGotoTrackItem(),
	 * onPrepareOptionsMenu() and updateDownloadMenu() check each one before use.
	 */
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;

	/**
	 * Ids for entries that onCreateContextMenu() adds and onContextItemSelected() dispatches on;
	 * addMenuItem() skips an id that is already present, so no entry appears twice.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;             // Start playing by streaming
	private static final int CONTEXT_MENU_PLAY = 15;             // Start playing in the default play mode
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Looked up on first use by hideDownloadProgress() or the PROGRESS broadcast, then reused.
	 */
	private ProgressBar downloadProgress = null;

	//-------------------------------------------------------------------------------------
	// GUI elements
	//-------------------------------------------------------------------------------------
	private SeekBar seekBar = null;
	/**
	 * The setters fill these views on first use; onStop() clears statusView and seekBar so that
	 * the next start looks them up again.
	 */
	private TextView currentTimeView = null;
	private TextView totalTimeView = null;
	private TextView statusView = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View buttonsView = null;

	//-------------------------------------------------------------------------------------
	// Support for toolbar color matching
	//-------------------------------------------------------------------------------------
	private int toolbarColor;
	/**
	 * Default tint for the controls and texts, kept until applyToolbarTint() finds a theme color
	 * or receives an explicit one.
	 */
	private int tintColor = 0xdfffffff;

	//-------------------------------------------------------------------------------------
	// Service and broadcast receiver
	//-------------------------------------------------------------------------------------
	private AudioService audioService = null;
	/**
	 * "Requested" turns true when bindService() is called and "bound" turns true only when the
	 * connection arrives; onStart() checks both, so a bind still in flight is not requested a
	 * second time.
	 */
	private boolean audioBound = false, audioBindRequested = false;
	private AudioCacheService cacheService = null;
	private boolean cacheBound = false, cacheBindRequested = false;
	/**
	 * The receivers are non-null only between onStart() and onStop(), which is how those methods
	 * know whether to register or unregister them.
	 */
	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioServiceReceiver audioReceiver = null;
	private AudioCacheServiceReceiver cacheReceiver = null;

	//-------------------------------------------------------------------------------------
	// Support for blinking the current time view
	//-------------------------------------------------------------------------------------
	private boolean blinkVisible;
	/**
	 * Each tick of the timer flips the current time view between visible and invisible, which
	 * makes the time blink; ticks that arrive before currentTimeView has been looked up do
	 * nothing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick makes the view alternate: one tick shows it, the next
				// hides it.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Comes from Podcast16832_PlaylistManager in onStart() or onNewIntent(), or is taken from the
	 * audio service in audioConnection when that service holds the same or a matching playlist.
	 */
	private Playlist playlist = null;
	/**
	 * Used only to post the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();

	//-------------------------------------------------------------------------------------
	// Analytics id of this activity
	//-------------------------------------------------------------------------------------

	int analyticsId = -1;

	//-------------------------------------------------------------------------------------
	// Default play mode; read from the preferences in onStart()
	//-------------------------------------------------------------------------------------
	private PlaybackMode playerMode = PlaybackMode.STREAM;

	//-------------------------------------------------------------------------------------
	// Click handlers
	//-------------------------------------------------------------------------------------
	private PlayClickListener playListener = new PlayClickListener();
	/**
	 * Starts playback in the default mode read from the preferences; setPlaybackControls() also
	 * assigns it to the buttons area whenever nothing is playing.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playEpisode(playerMode);

			getActivityTitleForAnalytics();
		}
	};

	private PauseClickListener pauseListener = new PauseClickListener();
	/**
	 * Pauses only when the shown track is the service's current track; see pausePlayback().
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	};

	/**
	 * Callers check this for null and then use the seekBar field directly, because this call is
	 * what fills that field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache status wins over the playback state, because the cache knows about downloads. For
	 * example, DOWNLOADED in the cache while Playing shows the DOWNLOADED label; a cache status of
	 * NONE, or no bound cache, shows the PLAYING label passed in.
	 */
	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState audioServiceState) {
		CacheItem.CacheState state = (cacheService != null ? cacheService.getStatus(fileName) : CacheItem.CacheState.NONE);
		if (state == CacheItem.CacheState.NONE) {
			state = audioServiceState;
		}
		return state;
	}

	/**
	 * Applies the specified color to GUI elements if the color is not -1. If the color is -1 then the
	 * tint color is taken from the toolbar theme, if there is one.
	 *
	 */
	private void applyToolbarTint(int color) {
		// 0xffffffff is -1 as an int, the "take the tint from the theme" value; when the theme has
		// no toolbar_theme attribute (0), tintColor keeps its previous value.
		if (color == 0xffffffff) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int themeStyle = ThemeUtils.getThemeColor(this, toolbarTheme);
				this.tintColor = ThemeUtils.getContrastColor(themeStyle);
			}
		} else {
			this.tintColor = color;
		}

		// Each view is looked up and tinted separately, and any view absent from the layout is
		// skipped.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast16832_activity_title);

		// set up listeners for play/pause events and bind context menu (long tap)
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Registering the view lets a long press open the menu that onCreateContextMenu() builds
		// from the current cache and playback state.
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// Resolved once per instance, with -1 meaning not yet resolved.
		if (analyticsId == -1) {
			analyticsId = ActivityIds.getId(this, "com.valmelio.indo.Podcast16832");
		}

		// A restored trackIndex is shown right away only if a playlist is already present;
		// otherwise onStart() shows it once the playlist has been loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// With a playlist but no restored track, the launch intent's TRACK_INDEX extra picks the
		// track, and the playlist is fetched again from the manager first.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16832_PlaylistManager.getLoadedPlaylist();
				showTrack(newTrackIndex);
			}
		}

		// Puts a banner ad into the contentAdLayout container.
		AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Get a tint color from the toolbar theme
		applyToolbarTint(0xffffffff);
	}

	/**
	 * Update the display of the currently-selected track.
	 *
	 */
	private void showTrack(int index) {
		// Both guards return before trackIndex is touched, so an index with no item leaves the
		// previous track on screen and the previous trackIndex in place.
		if (playlist == null) {
			return; // safety first
		}

		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return; // safety first (part 2)
		}

		// Stored first because getCurrentUri(), the menu updates and the status methods called
		// below all read trackIndex.
		this.trackIndex = index; // for later

		String title = item.title;
		String description = item.description;
		String artist = "";
		String pubDate = "";
		// A date that DateParser can parse is shown relative to now, at minute resolution and
		// abbreviated; a date it cannot parse is shown as the raw string; an empty or null date
		// hides the date view.
		if (item.pubDate != null && item.pubDate.length() > 0) {
			Date d = DateParser.parse(item.pubDate);
			Date now = new Date(); // current date obviously
			if (d != null) {
				pubDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				pubDate = item.pubDate;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		textView = (TextView) findViewById(R.id.track_text);
		// Displays a 1-based position, so index 0 in a 12-item playlist is passed to the format as
		// 1 and 12.
		String trackCount = this.getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
		if (this.trackIndex != -1 && playlist != null) {
			if (textView != null) {
				textView.setText(trackCount);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0) {
			if (textView != null) {
				textView.setText(pubDate);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// A null description shows the no_description text instead of leaving the previous track's
		// description on screen.
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			if (description != null) {
				textView.setText(description);
			} else {
				textView.setText(getString(R.string.no_description));
			}
		}

		TextView heading = (TextView) findViewById(R.id.artist_heading);
		View divider = (View) findViewById(R.id.artist_line);
		textView = (TextView) findViewById(R.id.artist_text);
		// artist is set to "" above and never reassigned in this method, so this test always takes
		// the else branch and hides the heading, the divider and the text.
		if (artist.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		String fileName = item.uri;
		refreshCacheStatus(fileName);

		// item.duration is in seconds and the seek bar works in milliseconds, so 90 becomes a max
		// of 90000. A zero or negative duration leaves the total time text and the max from the
		// previous track.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// This runs after setMax so that the saved position is not clamped to a smaller max left
		// over from the previous track.
		restoreSavedPosition(fileName);

		updateGotoTrackItem();
		updateDownloadMenu();

		// Mirrors the current state of the audio service on the screen, using the same per-state
		// steps as the STATE_CHANGED handler in AudioServiceReceiver.
		if (audioService != null) {
			setPlaybackControls(audioService.isPlaying());

			AudioService.PlaybackState audioState = audioService.getPlaybackState();
			if (audioState == AudioService.PlaybackState.Playing) {
				refreshPlaybackUi();
				startBlinking();
				setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
			} else if (audioState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatusState(CacheItem.CacheState.PAUSED);
			} else if (audioState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
			} else if (audioState == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem preparingItem = playlist.getItem(trackIndex);
					if (preparingItem != null) {
						if (preparingItem.isDownloadable()) {
							// "Buffering" is shown only for a downloadable item that is not
							// already in the cache; local playback of a downloaded file needs no
							// buffering text.
							if (cacheService == null || !cacheService.isDownloaded(preparingItem.uri)) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIds.getName(this, analyticsId)).append(")");
	}

	/**
	 * True when the bound audio service holds the same playlist as this activity, whatever track
	 * or state it is in.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Pending means QUEUED or DOWNLOADING in the cache; with no cache bound this is always false.
	 */
	private boolean isDownloadPending(String fileName) {
		boolean isPending = false;
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(fileName);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				isPending = true;
			}
		}
		return isPending;
	}

	/**
	 * Sets up the download bar; it stays visible while progress is below total, so 50 of 100 shows
	 * it and 100 of 100 hides it.
	 */
	private void restoreSavedPositionOnDownloadProgress(ProgressBar progressBar, int progress, int total) {
		progressBar.setMax(total);
		progressBar.setProgress(progress);
		progressBar.setVisibility((progress < total ? View.VISIBLE : View.GONE));
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Despite the name, this checks only the playlist and the index, not the state: a paused or
	 * stopped service on this track also returns true, which is why callers test isPlaying() or
	 * isPaused() separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Null or empty names never match, so broadcasts without a usable file extra are ignored.
	 */
	private boolean isCurrentFile(String fileName) {
		return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()));
	}

	/**
	 * The cache status is set to PAUSED before the PAUSE intent is sent; for any track other than
	 * the service's current one nothing happens.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			// The action string selects the pause command inside AudioService; startService
			// delivers it whether or not this activity is bound.
			Intent intent = new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Sets the current status to the specified text.
	 */
	private void setStatusText(String status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(status);
		}
	}

	/**
	 * Sets the status to the string representation of the specified state in the context of this activity.
	 * If the state is STOPPED or READY, then the status text is set to an empty string.
	 *
	 * @see CacheItem.CacheState
	 */
	private void setStatusState(CacheItem.CacheState status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY clear the text; every other state shows its localized label from
			// getLabel().
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}


	/**
	 * Sets the current time display.
	 */
	private void setCurrentTime(String when) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(when);
		}
	}

	/**
	 * Sets the total time display.
	 */
	private void setTotalTime(String when) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(when);
		}
	}

	/**
	 * Returns the current position of the seek bar. If the seek bar cannot be found, then returns 0.
	 */
	private int getSeekProgress() {
		// A missing seek bar yields 0, which playEpisode() then passes on as the start position.
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	/**
	 * Resets the progress of the seek bar and time views to 0.
	 */
	private void resetProgress() {
		// Uses the field rather than getSeekBar(), so the time text is reset even when no seek bar
		// exists.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Updates the seek bar, the time views and the play/pause controls for the shown track, using the
	 * audio service's position when it is playing this track and the cached position otherwise.
	 * Does nothing while the audio service is not bound.
	 */
	private void refreshPlaybackUi() {

		// The view is looked up on every call rather than reused, so the listener below is always
		// attached to the view in the current layout.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// The shown track counts as current only if the service holds this playlist and its
			// current index equals trackIndex.
			boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
			// A prepared, current track takes its position and duration from the player; any other
			// track shows the position last saved in the cache for its uri.
			if (audioService.isPrepared() && isCurrent) {
				seekBar.setMax(audioService.getDuration()); // in milliseconds

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalDuration = audioService.getDuration();
				if (totalDuration > 0) {
					setTotalTime(TimeFormatter.formatTime(totalDuration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the once-a-second progressRunnable chain, which keeps the bar moving
					// until playback stops.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (cacheService != null && item != null) {
					int savedPosition = cacheService.getProgress(item.uri);
					if (savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						setCurrentTime(TimeFormatter.formatTime(savedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache or no item the bar goes to zero but the time text keeps its
					// last value.
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on each refresh. Only drags by the user act: they seek the
			// player when this track is current, and always save the new position in the cache, so
			// a track that is not playing later starts from the dragged point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
						if (isCurrent) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
				@Override public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			// The pause button is shown only when the service is playing this exact track.
			setPlaybackControls(audioService.isPlaying() && isCurrent);
		}
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Each run reposts itself after 1000 ms only while playing; once paused it runs a
			// final time and then stops, and a missing seek bar or service ends the chain at once.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
				if (isCurrent) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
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
	};

	/**
	 * Determines whether the specified file is known to the cache service and is not already
	 * queued, downloading, downloaded or playing.
	 *
	 * @param fileName the name of the file
	 *
	 * @return true if the file can still be downloaded, false otherwise
	 */
	private boolean isStreamable(String fileName) {
		// With no cache bound this returns false, which hides the download entries.
		boolean result = false;
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getStatus(fileName);
			if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Shows the pause button while playing and the play button otherwise; taps on the buttons area
	 * pause or play accordingly.
	 * @param enable true while playing
	 */
	private void setPlaybackControls(boolean enable) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		// Tapping anywhere in the buttons area toggles the same way as the visible button: it
		// pauses while playing and plays otherwise.
		if (buttonsView != null) {
			buttonsView.setOnClickListener(enable ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(enable ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(enable ? View.VISIBLE : View.GONE);
		}
	}

	//---------------------------------------------------------------------------------------------
	// Menu-related
	//---------------------------------------------------------------------------------------------

	private void playEpisode(PlaybackMode playbackMode) {
		// The branches are tried in order: local or asset files play directly; live or
		// non-downloadable items do nothing; without a cache a toast is shown; a downloaded file
		// plays from the cache; STREAM mode streams; any other mode downloads first and plays when
		// the download is done.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The playlist is handed to the service before the PLAY intent, so that the TRACK_INDEX
		// extra refers to this activity's playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUpdateCacheStatus(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		if (item.isLocal() || item.isAsset()) {
			// Played directly, without the cache
			Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			// Playback starts from wherever the seek bar stands, and that position is also stored
			// in the cache so it survives if playback never starts.
			int position = getSeekProgress();
			intent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
			if (cacheService != null) {
				cacheService.setProgress(item.uri, position);
			}
			setStatusState(CacheItem.CacheState.PLAYING);
			startAudioService(intent);
			return;
		}

		// Live sources and items that cannot be downloaded have no play path here, so the call
		// ends silently.
		if (item.source.isLive() || !item.isDownloadable()) {
			return;
		}

		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (cacheService.isDownloaded(item.uri)) {
			Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			int position = getSeekProgress();
			intent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
			cacheService.setProgress(item.uri, position);
			// If the service is already streaming this same file, the label reads STREAMING even
			// though a downloaded copy exists; otherwise it reads PLAYING.
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
				setStatusState(CacheItem.CacheState.STREAMING);
			} else {
				setStatusState(CacheItem.CacheState.PLAYING);
			}
			startAudioService(intent);
		} else if (playbackMode == PlaybackMode.STREAM) {
			Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			int position = getSeekProgress();
			intent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
			cacheService.setProgress(item.uri, position);
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
				setStatusState(CacheItem.CacheState.PLAYING);
			} else {
				setStatusState(CacheItem.CacheState.STREAMING);
			}
			startAudioService(intent);
		} else if (isStreamable(item.uri)) {
			// Download first, then play
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					cacheService.setProgress(item.uri, getSeekProgress());
					if (!cacheService.downloadItem(uri, false, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * The service is always started, so it keeps running on its own; a first bind leaves the UI
	 * refresh to audioConnection, while an existing binding refreshes at once.
	 */
	private void startAudioService(Intent startIntent) {
		startService(startIntent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * A context menu can be rebuilt into an existing menu, so an id that is already present is not
	 * added again.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int id, int title) {
		if (contextMenu.findItem(id) == null) {
			contextMenu.add(0, id, 0, title);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, v, menuInfo);
		if (contextMenu != null) {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// This branch handles a downloadable track that is not yet in the cache;
				// downloaded or non-downloadable tracks fall to the play, pause and stop branches
				// below.
				if (item != null && item.isDownloadable() && !cacheService.isDownloaded(getCurrentUri())) {
					if (downloadEnabled && isStreamable(getCurrentUri())) {
						addMenuItem(contextMenu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(contextMenu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isDownloadPending(getCurrentUri())) {
						addMenuItem(contextMenu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					String fileName = getCurrentUri();
					CacheItem.CacheState status = cacheService.getStatus(fileName);
					// This local test differs from isStreamable(): it also hides Stream for
					// STREAMING and PAUSED but not for QUEUED, so a queued download still offers
					// streaming.
					boolean isStreamable = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING  && status != CacheItem.CacheState.PAUSED;
					if (isStreamable) {
						addMenuItem(contextMenu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
					}
					// audioService is dereferenced only after isCurrentTrackPlaying() has proven
					// it non-null.
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(contextMenu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(contextMenu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(contextMenu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(contextMenu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(contextMenu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					// Here audioService is null, so !isCurrentTrackPlaying() is true and the
					// right-hand operand is never evaluated; Play is always offered.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(contextMenu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				}

				// Rewind is offered only when the bar has moved past zero, and not at all while
				// the seekBar field is unset.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(contextMenu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
				}

				if (cacheService.isDownloaded(getCurrentUri())) {
					addMenuItem(contextMenu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every case here returns true to consume the selection; unknown ids go to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				// Without a bound cache the request is sent as an intent to AudioCacheService
				// instead, with AUTOPLAY carrying the "play afterwards" choice.
				if (cacheService != null) {
					cacheService.downloadItem(getCurrentUri(), false, true);
				} else {
					Intent serviceIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
					startService(serviceIntent);
				}

				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (cacheService != null) {
					cacheService.downloadItem(getCurrentUri(), false, false);
				} else {
					Intent serviceIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			case CONTEXT_MENU_STREAM:
				playEpisode(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PLAY:

				playEpisode(playerMode);
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				break;
			case CONTEXT_MENU_REWIND:
				// Seeks the player to zero and clears the saved progress of the playlist's current
				// item, which may differ from the shown track; the bar is reset only when the
				// shown track is the current one.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem anItem = playlist.getCurrentItem();
						if (anItem != null) {
							cacheService.setProgress(anItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				break;
			case CONTEXT_MENU_DELETE:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUri());
				} else {
					Intent serviceIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				break;
			default:
				result = super.onContextItemSelected(item);
		}
		return result;
	}

	//-----------------------------------------------------------------------------------------------
	// Generic override support functions
	//-----------------------------------------------------------------------------------------------

	@Override
	public String[] getParentClassNamesArray() {
		// Returns the class names from the activity_000_classes resource array.
		Resources resources = getResources();
			String[] list = resources.getStringArray(R.array.activity_000_classes);
			return list;
	}

	@Override
	public void onBackPressed() {
		// finish() before the superclass handler makes the activity close even if the superclass
		// back handling would do something else.
		finish();
		super.onBackPressed();
	}

	/**
	 * One checker shared by all instances, asked whether the "material" parent can be reached.
	 */
	private static NavigationChecker parentChecker = new NavigationChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16832_activity_title);
	}

	// This activity has a toolbar
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Locate menu items for later access
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is on, the share entry is shown on the toolbar with its own icon; when off,
		// it is removed from the menu.
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Hands the inflater to the superclass with a third argument of true, letting it add its
		// own entries to the same menu.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Use the current state of the audio service, playlist and trackIndex value to determine whether
	 * the menu bar option to return to the current track should be shown: it is shown while the
	 * playlist is active and this activity shows a track other than the current one.
	 */
	private void updateGotoTrackItem() {
		// The menu is invalidated only when the visibility really changes. The entry is shown only
		// while this playlist is active and the track on screen is not the playlist's current
		// track.
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = true;
			if (audioService == null || trackIndex == -1 || !isPlaylistActive()) {
				shouldBeVisible = false;
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() == trackIndex) {
					shouldBeVisible = false;
				}
			}

			if (visible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared. Here cancel is shown for QUEUED as well as
		// DOWNLOADING, through isDownloadPending(), whereas updateDownloadMenu() checks
		// DOWNLOADING only.
		if (gotoTrackItem != null) {
			// Enable if we have a valid playlist and the playlist is active.
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean enabled = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(enabled && currentIndex != -1 && currentIndex != trackIndex);
			}
		}

		if (downloadEnabled && cacheService != null && playlist != null) {
			String fileName = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean itemNeedsDownload = (item != null && item.isDownloadable() && !cacheService.isDownloaded(fileName));

			if (downloadItem != null) {
				downloadItem.setVisible(itemNeedsDownload && isStreamable(fileName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(itemNeedsDownload && isDownloadPending(fileName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && cacheService.isDownloaded(fileName));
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

			case R.id.download:
				if (cacheService != null) {
					cacheService.downloadItem(getCurrentUri(), false, false);
				} else {
					Intent serviceIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				break;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			// Jumps the screen to the playlist's current track, with toasts for no current index
			// or no playlist.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(Podcast16832_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast16832_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem anItem = playlist.getCurrentItem();
						if (anItem != null) {
							cacheService.setProgress(anItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				break;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUri());
				} else {
					Intent serviceIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				break;
			case R.id.share:
				// Builds "title (author, album, date) uri" and keeps only the parts that are
				// non-empty. For example, with author "A", no album and a parseable date it gives
				// "Ep (A, <date>) <uri>"; with only the date the date follows "(" without a comma.
				String shareText = "";	// stays blank if the track cannot be found
				String activityTitle = getTitle().toString(); // used when there is no playlist
				if (playlist != null) {
					AudioItem anItem = playlist.getItem(trackIndex);
					if (anItem != null) {
						String title = anItem.title;
						String author = anItem.artist;
						String album = anItem.album;
						String pubDate = anItem.pubDate;
						boolean validAuthor = (author != null && author.length() > 0);
						boolean validAlbum = (album != null && album.length() > 0);
						boolean validDate = (pubDate != null && pubDate.length() > 0);
						if (validAuthor || validAlbum || validDate) {
							// Construct a composite of title, (author, album, date) and uri.
							// The part in parentheses is optional
							title += " (";
							if (validAuthor) {
								title += author;
								if (validAlbum) {
									title += ", " + album;
								}
								if (validDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (validAlbum) {
								title += album;
								if (validDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (validDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						// The space separates the title part from the uri in the shared text.
						title += " ";
						shareText = title + anItem.uri;
					}
				} else {
					shareText = activityTitle;
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				// Wraps the text in the listening_to format and offers it as plain text to any app
				// that handles ACTION_SEND.
				String message = getString(R.string.listening_to, shareText);

				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Color the controls and the header with the toolbar swatch and tint the GUI with the text color
	@Override
	protected void onToolbarSwatchReady(int swatch, int primaryText) {
		// A swatch of -1 leaves the controls and header backgrounds alone, but the text color is
		// still applied as the tint; passing -1 on makes applyToolbarTint() fall back to the
		// theme.
		if (swatch != 0xffffffff) {
			toolbarColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(primaryText);
	}

	/**
	 * Supplies the layout that every findViewById call in this class searches.
	 */
	@Override
	protected void setContentView() {
		//Set the main content view from a layout resource. The resource will be inflated, adding all top-level views to the activity.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent() makes later getIntent() calls in onStart() see the new extras. A new
		// playlist replaces the old one only when the manager has one, and -1 keeps the current
		// track.
		if (intent != null) {
			setIntent(intent);

			// Use the playlist that was built for this activity
			Playlist newPlaylist = Podcast16832_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			// Show the track we've been asked for, if any
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	//--------------------------------------------------------------------------------------------------
	// Audio Service Connection and Broadcast Receiver
	//--------------------------------------------------------------------------------------------------

	/**
	 * Connection to the audio service. On connect, this activity's playlist is handed to the service
	 * unless the service is busy with another playlist; without a playlist of its own, the activity
	 * takes over the service's playlist if it belongs to this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The connection caches the service instance; a binder whose reference yields nothing
			// leaves the activity unbound.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {

				audioBound = true;

				refreshPlaybackUi();

				if (playlist != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					// An empty or missing service playlist is replaced by this activity's
					// playlist, so that the PLAY intents' track indices match it.
					if (audioPlaylist == null || audioPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
					} else {
						// Preparing, Playing and Paused count as busy, so another screen's
						// playback is left alone; any other state hands over this playlist.
						if (audioPlaylist.playbackState == AudioService.PlaybackState.Preparing
								|| audioPlaylist.playbackState == AudioService.PlaybackState.Playing
								|| audioPlaylist.playbackState == AudioService.PlaybackState.Paused) {
							// Don't mess with the audioservice because it's busy with its own playlist
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					// Visibility of goto-track and the download entries depends on the service, so
					// the menu is rebuilt now that the service is known.
					supportInvalidateOptionsMenu();
					if (audioService != null) {
						// Opening the screen on the paused current item stops the blinking,
						// matching the Paused handling in the state receiver.
						if (playlist.getCurrentIndex() == trackIndex) {
							if (audioService.playbackState == AudioService.PlaybackState.Paused) {
								AudioItem anItem = playlist.getCurrentItem();
								if (anItem != null && anItem.isSameAs(audioService.getCurrentItem())) {
									stopBlinking();
								}
							}
						}
					}
				} else {
					// No playlist yet; take the service's playlist if it belongs to this activity
					Playlist existingPlaylist = audioService.getPlaylist();
					// Without its own playlist, the activity adopts the service's playlist only
					// for player type 2 and when the playlist's recorded class name equals, or
					// contains, its name fragment matching this class.
					if (existingPlaylist != null && existingPlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String className = Podcast16832_Episode.this.getClass().getName();
							if (className.equals(existingPlaylist.className) || className.contains(existingPlaylist.classNameFragment)) {
								playlist = existingPlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound is set even when the reference is empty, so onStop() still unbinds.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// Selects this activity's cache file before any status or progress is read;
				// onStop() saves under the same name.
				cacheService.switchCache("Podcast16832_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);

						// Got everything we need; if this is the current track,
						// update self to match progress against AudioService,
						// otherwise force to cached progress
						if (audioService != null) {
							// Only a track the service is not playing is set to its cached
							// position; a current track keeps the live position that
							// refreshPlaybackUi() already set.
							boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
							if (!isCurrent) {
								restoreSavedPosition(item.uri);
							}
						} else {
							restoreSavedPosition(item.uri);
						}
					}

					// The menu entries depend on cache status, which only became readable with
					// this connection.
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		// The playlist is loaded once; later starts keep the instance, which the audio connection
		// may have replaced with the service's own.
		if (playlist == null) {
			playlist = Podcast16832_PlaylistManager.getLoadedPlaylist();
			playlist = Podcast16832_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			// A restored or already shown trackIndex takes priority over the intent's TRACK_INDEX
			// extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		// Re-read on every start, so a change made on the preferences screen applies when the user
		// comes back.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding with a START intent runs the service without asking it to play; the passed
		// player type 2 matches the PLAY intents sent by playEpisode().
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.valmelio.indo.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop() unregisters it and
		// clears the field so that the next start registers it again.
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.valmelio.indo.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioIntentFilter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheIntentFilter);
			}
		}

		// Right after the bind requests the services are usually not yet connected, so this
		// normally does nothing; audioConnection calls it again when the service arrives.
		refreshPlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Calls stop() on the blink timer; used when playback of the shown track is paused.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Calls start() on the blink timer and makes the current time view visible.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			// Blinking starts only once currentTimeView has been looked up by setCurrentTime(),
			// and the view is made visible so each start begins from a shown state.
			if (currentTimeView != null) {
				blinkTimer.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------------
	// Service Connection, Service Receiver and Event Handlers
	//--------------------------------------------------------------------------------------------------------------
	@Override
	protected void onStop() {
		// The cache is saved directly when bound, or else through a SAVE_CACHE intent naming the
		// same file that switchCache() selected.
		super.onStop();

		// Save the cache
		if (cacheService != null) {
			cacheService.saveCache("Podcast16832_cache.dat");
		} else {
			Intent intent = new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.valmelio.indo.extra.FILENAME", "Podcast16832_cache.dat");
			startService(intent);
		}

		// Unbind all of the services we bound to on start
		if (audioBound) {
			// Clearing the requested flags as well lets the next onStart() bind again; clearing
			// the service fields makes every later check treat the services as absent.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Unregister all of the broadcast receivers created during onStart
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so that the next start looks these views up again rather than reusing old
		// references.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Restored in onCreate(); -1 is saved when no track was shown.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Handles playback broadcasts; registered in onStart() and unregistered in onStop().
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.valmelio.indo.extra.STATE");
				int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
				AudioItem anItem = (AudioItem) intent.getParcelableExtra("com.valmelio.indo.extra.CURRENT_ITEM");
				// Acts only for player type 2 when the playlist's current index is the shown track
				// and the broadcast item is that same item; any other state change resets the
				// controls below.
				if (playerType == 2 && playlist != null && anItem != null && playlist.getCurrentIndex() == trackIndex && anItem.isSameAs(playlist.getCurrentItem())) {
					// stateName must be the name of a PlaybackState constant, because valueOf
					// throws otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					setPlaybackControls(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						refreshPlaybackUi();
						startBlinking();
						setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusState(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem preparingItem = playlist.getItem(trackIndex);
							if (preparingItem != null ) {
								if (preparingItem.isDownloadable()) {
									if (cacheService == null || !cacheService.isDownloaded(preparingItem.uri)) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// Once playback starts, the goto-track entry is re-evaluated.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// Another item or player changed state, so the shown track is treated as not
					// playing: the bar resets to zero, the play button shows and the time blinks.
					resetProgress();
					setPlaybackControls(false);
					startBlinking();
				}
			} else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for other files are ignored; a match moves the bar and stores the
				// value in the cache, so the cached progress follows the player.
				String fileName = intent.getStringExtra("com.valmelio.indo.extra.FILE");
				if (isCurrentFile(fileName)) {
					int value = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(value);
						setCurrentTime(TimeFormatter.formatTime(value));
					}
					if (cacheService != null) {
						cacheService.setProgress(fileName, value);
					}
				}
			} else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Not handled
			} else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only while it plays this playlist as player
				// type 2, and only when the index really changed.
				int newTrackIndex = intent.getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
					showTrack(newTrackIndex);
				}
			} else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts, filtering each one by the shown track's uri or by this activity's
	 * cache file name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				// LOADED for a different cache file does not concern this activity.
				if (fileName != null && fileName.equals("Podcast16832_cache.dat")) {
					updateDownloadMenu();
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateDownloadMenu();
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateDownloadMenu();
						// AUTOPLAY set on the download request means playback should start once
						// the file is in the cache.
						boolean isAutoPlay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
						if (isAutoPlay) {
							Intent serviceIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							setStatusState(CacheItem.CacheState.PLAYING);
							if (cacheService != null && playlist != null) {
								// The value -1 means the audio service is unbound or on another
								// track, so only the status is stored and the saved position stays
								// as it was.
								int position = -1;
								// isCurrentTrackPlaying() returning true guarantees audioService
								// is non-null here.
								if (isCurrentTrackPlaying()) {
									position = audioService.getPosition();
								}
								if (position != -1) {
									cacheService.setProgressStatus(fromUri, position, CacheItem.CacheState.PLAYING);
								} else {
									cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
							}
							// Unlike playEpisode(), no SEEK_TO extra is added, so the start
							// position is whatever the service chooses.
							serviceIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
							startAudioService(serviceIntent);
						} else {
							// Without autoplay the file is marked DOWNLOADED and the live position
							// is saved when this track is the current one.
							setStatusState(CacheItem.CacheState.DOWNLOADED);
							if (cacheService != null && playlist != null) {
								int position = -1;
								if (isCurrentTrackPlaying()) {
									position = audioService.getPosition();
								}
								if (position != -1) {
									cacheService.setProgressStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
								} else {
									cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// The "deleted" text replaces the status for 4500 ms, after which the
						// runnable shows the playback or cache status again and refreshes the
						// menu.
						setStatusText(context.getString(R.string.status_deleted));
						// Restore the regular status after a delay
						if (handler != null) {
							// The delayed runnable reads the state again when it runs, rather than
							// using the state at the moment of deletion.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusState(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusState(CacheItem.CacheState.PAUSED);
										} else {
											if (cacheService != null) {
												setStatusState(cacheService.getStatus(getCurrentUri()));
											}
										}
									} else {
										if (cacheService != null) {
											setStatusState(cacheService.getStatus(getCurrentUri()));
										}
									}
									updateDownloadMenu();
								}
							}, 4500L);
						}
						// The toast confirms the deletion even when the status text is overwritten
						// before the delay ends.
						Toast.makeText(Podcast16832_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// A cancelled download shows CANCELLED and re-evaluates which download
						// entries apply.
						setStatusState(CacheItem.CacheState.CANCELLED);
						updateDownloadMenu();
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// A non-empty error message from the service is shown inside the
						// error_message format; otherwise the generic ERROR label is shown.
						String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusText(context.getString(R.string.error_message, message));
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						updateDownloadMenu();
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String status = intent.getStringExtra("com.valmelio.indo.extra.STATUS");
						if (status != null) {
							// The STATUS extra must name a CacheState constant, because valueOf
							// throws otherwise.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
							setStatusState(state);
							updateDownloadMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles file-download broadcasts and drives the status text and the download progress bar
	 * for the shown track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						long bytes = intent.getLongExtra("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.valmelio.indo.extra.TOTAL_BYTES", 0);
						if (totalBytes > 0) {
							// Both byte counts are passed through scaleBytes() before reaching the
							// int-based bar. A total of 0 means the size is unknown: only the byte
							// count is shown and the bar is not touched.
							setStatusText(TimeFormatter.formatProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							int progress = TimeFormatter.scaleBytes(bytes);
							int total = TimeFormatter.scaleBytes(totalBytes);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								restoreSavedPositionOnDownloadProgress(downloadProgress, progress, total);
							}
						} else {
							setStatusText(TimeFormatter.formatProgress(context, bytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadMenu();
					}
				}
			} else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
			} else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusText(context.getString(R.string.error_message, message));
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete entries from cache status and invalidates the
	 * menu only when some visibility changed; with no cache or playlist all three entries are
	 * hidden.
	 */
	private void updateDownloadMenu() {
		boolean needToInvalidate = false;
		if (cacheService != null && playlist != null) {
			String fileName = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean itemNeedsDownload = (item != null && item.isDownloadable() && !cacheService.isDownloaded(fileName));

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = itemNeedsDownload && isStreamable(fileName);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					needToInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Unlike onPrepareOptionsMenu(), this shows cancel only for DOWNLOADING, not for
				// QUEUED.
				boolean shouldBeVisible = itemNeedsDownload && cacheService != null && cacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					needToInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && cacheService.isDownloaded(fileName);
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					needToInvalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needToInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needToInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needToInvalidate = true;
			}
		}
		if (needToInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns the uri of the shown track, or an empty string if there is no playlist.
	 *
	 */
	private String getCurrentUri() {
		// Also returns "" when getItem() yields nothing for trackIndex, such as -1;
		// isCurrentFile() never matches "".
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			return (item != null ? item.uri : "");
		} else {
			return "";
		}
	}

	/**
	 * Leaves the status text alone while no cache is bound.
	 */
	private void refreshCacheStatus(String fileName) {
		if (cacheService != null) {
			setStatusState(cacheService.getStatus(fileName));
		}
	}

	/**
	 * A saved position of zero or less leaves the bar where it is, unlike refreshPlaybackUi(),
	 * which resets it to zero.
	 */
	private void restoreSavedPosition(String fileName) {
		if (cacheService != null) {
			int savedPosition = cacheService.getProgress(fileName);
			if (savedPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedPosition);
				setCurrentTime(TimeFormatter.formatTime(savedPosition));
			}
		}
	}
}
