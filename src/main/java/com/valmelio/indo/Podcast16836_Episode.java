/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: AudioService plays audio, and AudioCacheService keeps download
 * status and saved progress for each URI. onStart loads the playlist and track, binds both
 * services and registers three broadcast receivers. onStop saves the cache file, unbinds and
 * unregisters them, so the service fields are null until each connection completes and again after
 * onStop. Buttons, the context menu and the options menu send play, pause, stop, download and
 * delete requests, either by direct calls on a bound service or by intents when it is not bound.
 * The receivers feed state, position and download progress back into the seek bar, status text,
 * play/pause buttons and menu items, each filtered to the track held in trackIndex.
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

import java.util.Date;

/**
 * Episode detail screen for one playlist item. The shown track is trackIndex, which can differ
 * from the track the audio service is currently on.
 */
public class Podcast16836_Episode extends AndromoActivity {

	/**
	 * Constant switch read by the context menu and onPrepareOptionsMenu. Because it is true, the
	 * download entries depend only on cache state.
	 */
	private static final boolean downloadsEnabled = true;

	/**
	 * Resolved once in onCreate from the activity key string; -1 means not resolved yet. It is
	 * only used to name the activity in loadTrack.
	 */
	int themeId = -1;
	/**
	 * ARGB tint for control icons and header texts. applyToolbarColor replaces it, and keeps it
	 * when the theme has no toolbar theme.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarBackgroundColor;

	/**
	 * Index into playlist of the shown episode; -1 means none. It is saved under "Track" in
	 * onSaveInstanceState and set by loadTrack only for an index that has an item.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	private Playlist playlist = null;
	/**
	 * Mode used by the play button and the Play context item. It is STREAM until onStart reads the
	 * preference.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * cacheBinding is set when a bind is requested and cacheBound once connected. onStart binds
	 * only when both are false, so a pending bind is not repeated, and onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();
	/**
	 * Used to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Next visibility the blink runnable will apply to the current-time text.
	 */
	private boolean blinkVisible;
	private BlinkTimer blinkTask;
	/**
	 * Options menu items captured in onCreateOptionsMenu. They are null before the menu exists, so
	 * the update methods check them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentText;
	private TextView statusText;
	private TextView timeTotalText;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	/**
	 * serviceBound turns true in onServiceConnected. serviceStarted marks that a bind was
	 * requested, so onStart and startAudioService do not bind again while the connection is
	 * pending.
	 */
	private boolean serviceBound;
	private boolean serviceStarted;


	/**
	 * Builds the blink task with a runnable that flips the current-time text between visible and
	 * invisible each time BlinkTimer runs it. The runnable does nothing until that text view has
	 * been looked up.
	 */
	public Podcast16836_Episode() {
		super();
		blinkTask = new BlinkTimer(
			new Runnable() {
				public void run() {
					if (timeCurrentText != null) {
						if (blinkVisible) {
							timeCurrentText.setVisibility(View.VISIBLE);
						} else {
							timeCurrentText.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			});
	}

	/**
	 * Looks up the seek bar lazily. onStop nulls the field, so the next call finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Prefers the cache service's recorded status for uri, and uses the fallback when the service
	 * is unbound or reports NONE. Example: while playing, a cached file reporting DOWNLOADED shows
	 * DOWNLOADED, whereas an unknown stream returns the PLAYING fallback.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null) status = audioCacheService.getStatus(uri);
		if (status == CacheItem.CacheState.NONE) status = fallback;
		return status;
	}

	/**
	 * A primaryColor of -1 derives the color as the contrast of the toolbar theme's color. If that
	 * theme attribute resolves to 0, the previous color is kept. The result then tints the play
	 * and pause icons and the header texts.
	 */
	private void applyToolbarColor(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int systemGray = ThemeUtils.getThemeColor(this, toolbarTheme);
				toolbarTextColor = ThemeUtils.getContrastColor(systemGray);
			}
		}
		else {
			toolbarTextColor = primaryColor;
		}
		ImageView v = null;
		v = (ImageView)findViewById(R.id.play);
		// SRC_IN paints the icon shape in the color and keeps the icon's alpha.
		if (v != null) v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		TextView tv = null;
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(toolbarTextColor);
		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) tv.setTextColor(toolbarTextColor);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(toolbarTextColor);
		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null) tv.setTextColor(toolbarTextColor);
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null) tv.setTextColor(toolbarTextColor);
	}

	/**
	 * Always delivers the intent with startService so the service acts on it. When not yet bound,
	 * it binds and leaves the UI sync to onServiceConnected, which calls syncPlaybackUi. When
	 * already bound, it syncs at once.
	 */
	private void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceBound) {
			serviceStarted = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		syncPlaybackUi();
	}

	/**
	 * Adds the item only when its id is absent, so one id never appears twice in the menu.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, resId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void showCacheState(CacheItem.CacheState cacheState) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY))
				statusText.setText("");
			else statusText.setText(cacheState.getLabel(this));
		}
	}

	/**
	 * Plays the shown track and picks the source by item type. Local and asset items play at once.
	 * Non-live downloadable items play from the cache when downloaded, stream when mode is STREAM,
	 * and otherwise start a download if the status allows one. Without a cache service, a toast
	 * reports the cache cannot be reached. An invalid index, a null playlist or any other item
	 * kind does nothing. Each play request carries trackIndex, player type 2 and the seek bar
	 * position.
	 */
	private void startPlayback(PlaybackMode mode) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem item;
				if (audioService != null) {
					// Hands the playlist to a bound service before the PLAY intent, so the index
					// in the intent refers to this list. Player type 2 is the value that the
					// receivers and the service connection check to recognize this screen's
					// playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUpdateCacheStatus(true);
				}
				item = playlist.getItem(trackIndex);
				if (item != null) {
					if ((item.isLocal()) || (item.isAsset())) {
						Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
						if (audioCacheService != null) audioCacheService.setProgress(item.uri, seekTo);
						// Status is set before the service answers; later state broadcasts replace
						// it.
						showCacheState(CacheItem.CacheState.PLAYING);
						startAudioService(intent);
					} else if ((!item.source.isLive()) && (item.isDownloadable())) {
						if (audioCacheService != null) {
							if (audioCacheService.isDownloaded(item.uri)) {
								Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);
								// Already downloaded: the status shows STREAMING only if the
								// service is on this file and still streaming it, otherwise
								// PLAYING.
								if (((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri))) && (audioService.isStreaming()))
									showCacheState(CacheItem.CacheState.STREAMING);
								else showCacheState(CacheItem.CacheState.PLAYING);
								startAudioService(intent);
							} else if (mode == PlaybackMode.STREAM) {
								Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);
								// Stream mode: the status shows PLAYING if the service is on this
								// file and playing from cache, otherwise STREAMING.
								if (((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri))) && (audioService.isPlayingFromCache()))
									showCacheState(CacheItem.CacheState.PLAYING);
								else showCacheState(CacheItem.CacheState.STREAMING);
								startAudioService(intent);
							} else if (isDownloadable(item.uri)) {
								String uri = item.uri;
								if ((uri != null) && (uri.length() > 0)) {
									if (!StorageUtils.isExternalStorageAvailable())
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									else {
										// Stores the position first so that playback after the
										// download can resume there. The arguments match those of
										// the Download and play menu choice.
										audioCacheService.setProgress(item.uri, getSeekPosition());
										// A false return means the download did not start, and the
										// user gets a toast.
										if (!audioCacheService.downloadItem(uri, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						} else Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. It also points the whole buttons area at
	 * the matching listener, so a tap there pauses while playing and plays otherwise.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			if (isPlaying) buttonsView.setOnClickListener(pauseClickListener);
			else buttonsView.setOnClickListener(playClickListener);
		}
		if (playButton != null) {
			if (isPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton != null) {
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a bound cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING. Example: NONE, CANCELLED or STREAMING allow a download, while PLAYING does not.
	 */
	private boolean isDownloadable(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			if ((((status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING))
				&& ((status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING))))
					result = true;
		}
		return result;
	}

	/**
	 * Shows the episode at newTrackIndex and makes it the current trackIndex; an index with no
	 * item changes nothing. It fills the title, position, date and description, then the status,
	 * duration and saved progress. It then refreshes the menu items, and when the service is bound
	 * it finally sets the status and buttons from the service's playback state.
	 */
	private void loadTrack(int newTrackIndex) {
		AudioItem item;
		String title, comment;
		Date parsedDate = null;
		Date nowDate = null;
		String dateString = "";
		if (playlist != null) {
			item = playlist.getItem(newTrackIndex);
			if (item != null) {
				trackIndex = newTrackIndex;
				title = item.title;
				comment = item.description;
				// A missing or empty pubDate hides the date line. A parsable date becomes a
				// relative span against now, with minute resolution and abbreviated months. An
				// unparsable date is shown as written.
				if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
					parsedDate = DateParser.parse(item.pubDate);
					nowDate = new Date();
					if (parsedDate != null) {
						dateString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateString = item.pubDate;
					}
				}
				TextView tv = (TextView)findViewById(R.id.title_text);
				if (tv != null) tv.setText(title);

				// Song "x of y" text
				tv = (TextView)findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The index is zero-based, so trackIndex 2 in a 10-item list fills the x_of_y
					// text with 3 and 10.
					CharSequence itemDetail = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (tv != null) {
						// Load the track details into the views in the activity
						tv.setText(itemDetail);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Date text
				tv = (TextView)findViewById(R.id.date_text);
				if ((dateString != null) && (dateString.length() > 0)) {
					if (tv != null) {
						tv.setText(dateString);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Description text
				tv = (TextView)findViewById(R.id.description_text);
				if (tv != null) {
					// A null description shows the no_description text instead.
					if (comment != null) tv.setText(comment);
					else tv.setText(getString(R.string.no_description));
				}

				// Artist text
				TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
				View artistLine = (View)findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				CharSequence artistName = "";
				// The artist heading, separator and text are shown together or hidden together,
				// depending on whether artistName has text.
				if (artistName != null && artistName.length() > 0) {
					if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(artistName);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}

				// The cache status is shown first; the playback-state branch below may replace it.
				updateCacheState(item.uri);

				// Duration text
				if (item.duration > 0) {
					// Only a positive duration sets the total time and the seek bar max. The max
					// is the duration times 1000, so 90 gives 90000. A zero duration leaves the
					// previous values.
					String totalTime = TimeFormatter.formatDuration(item.duration);
					setTotalTimeText(totalTime);
					if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
				}
				// Saved progress is applied after the max is set, because the seek bar clamps
				// progress to its max.
				restoreCachedProgress(item.uri);
				updateGotoTrackItem();
				updateMenuItems();
				// These branches mirror the STATE_CHANGED handling in AudioServiceReceiver, but
				// read the state directly from the bound service.
				if (audioService != null) {
					AudioService.PlaybackState currentState;
					updatePlayButtons(audioService.isPlaying());
					currentState = audioService.getPlaybackState();
					if (currentState == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						startBlink();
						// While playing, a status known to the cache, such as DOWNLOADED, takes
						// the place of PLAYING.
						showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (currentState == AudioService.PlaybackState.Paused) {
						stopBlink();
						showCacheState(CacheItem.CacheState.PAUSED);
					} else if (currentState == AudioService.PlaybackState.Stopped) {
						// Stopped resets the progress to 0:00 and sets the time text blinking.
						resetProgress();
						startBlink();
						showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (currentState == AudioService.PlaybackState.Preparing) {
						// Preparing a downloadable item that is not in the cache shows the
						// buffering text.
						startBlink();
						if (playlist != null) {
							AudioItem currItem = playlist.getItem(trackIndex);
							if (currItem != null) {
								// If item is streaming
								if (currItem.isDownloadable()) {
									// If not in cache
									if ((audioCacheService == null) || (!audioCacheService.isDownloaded(currItem.uri)))
										setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();

				StringBuilder activityId = new StringBuilder();
				activityId.append("Podcast");
				activityId.append(" (").append(ActivityIds.getName(this, themeId)).append(")");
			}
		}
	}
	/**
	 * True when the bound service holds the same playlist, whichever track it is on.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	/**
	 * True only for QUEUED or DOWNLOADING; this decides whether the cancel download context item
	 * is offered.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING))
				result = true;
		}
		return result;
	}

	/**
	 * True when the service holds this playlist and its current index equals trackIndex. It does
	 * not check whether audio is actually sounding.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
			&& (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Compares file with the uri of the shown track; null or empty input gives false.
	 */
	private boolean isCurrentFile(String file) {
		boolean result = false;
		String current;
		if ((file != null) && (file.length() > 0)) {
			current = getCurrentUri();
			result = file.equals(current);
		}
		return result;
	}

	/**
	 * Acts only when the service is on the shown track. It marks the uri PAUSED in the cache
	 * before sending PAUSE, so the stored status is set before any state broadcast arrives.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null) &&
			((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex))) {
			if (audioCacheService != null) audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			Intent intent = new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void setStatusText(String statusString) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(statusString);
	}

	/**
	 * Returns the seek bar progress, or 0 when there is no seek bar. Play requests use it as the
	 * start position, and it is saved as the cached progress.
	 */
	private int getSeekPosition() {
		int seekTo = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) seekTo = seekBar.getProgress();
		return seekTo;
	}

	/**
	 * Shows the cache service's status for filename; does nothing while the service is unbound.
	 */
	private void updateCacheState(String filename) {
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(filename);
			showCacheState(cacheState);
		}
	}

	/**
	 * Returns "" without a playlist, or when trackIndex names no item in the playlist.
	 */
	private String getCurrentUri() {
		// Receivers compare incoming URIs against this value, so broadcasts about other episodes
		// are ignored.
		String uri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) uri = item.uri;
		}
		return uri;
	}

	/**
	 * Only a positive saved value moves the seek bar and the time text; 0 leaves them unchanged.
	 */
	private void restoreCachedProgress(String filename) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(filename);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					String progressTimeString = TimeFormatter.formatTime(progress);
					setCurrentTimeText(progressTimeString);
				}
			}
		}
	}

	/**
	 * Goto current track is shown only while the service holds this playlist and its current index
	 * differs from trackIndex. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		boolean visible = false;
		int currentIndex;
		if (gotoTrackItem != null) {
			visible = gotoTrackItem.isVisible();
			if ((audioService != null) && (trackIndex != -1) && (isPlaylistPlaying())) {
				currentIndex = playlist.getCurrentIndex();
				if (currentIndex == trackIndex) visible = false;
				else visible = true;
			}
			else visible = false;
			if (visible != gotoTrackItem.isVisible()) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (timeTotalText == null) timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null) timeTotalText.setText(totalTime);
	}

	/**
	 * Sets the visibility of download, cancel and delete from the cache state of the shown track,
	 * then invalidates the menu once if any item changed. Without a cache service or playlist, all
	 * three are hidden.
	 */
	private void updateMenuItems() {
		boolean visible;
		int trackDownloadable;
		AudioItem currItem;
		boolean needUpdate = false;
		String uri;
		if ((audioCacheService != null) && (playlist != null)) {
			uri = getCurrentUri();
			currItem = playlist.getItem(trackIndex);
			// Set to 1 when the item is downloadable and not yet downloaded, otherwise 0. Example:
			// a stream already in the cache gives 0, which hides download and cancel while delete
			// shows.
			trackDownloadable = ((currItem != null) && (currItem.isDownloadable()) && (!audioCacheService.isDownloaded(uri))) ? 1 : 0;

			// Download
			if (downloadItem != null) {
				visible = downloadItem.isVisible();
				if ((trackDownloadable == 1) && (isDownloadable(uri))) visible = true;
				else visible = false;
				if (visible != downloadItem.isVisible()) {
					downloadItem.setVisible(visible);
					needUpdate = true;
				}
			}

			// Cancel download
			if (cancelDownloadItem != null) {
				visible = cancelDownloadItem.isVisible();
				// Cancel appears only while the status is DOWNLOADING.
				if ((trackDownloadable == 1) && ((audioCacheService != null) && (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING)))
					visible = true;
				else visible = false;
				if (visible != cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(visible);
					needUpdate = true;
				}

			}

			// Delete
			if (deleteItem != null) {
				visible = deleteItem.isVisible();
				// Delete needs a downloadable item whose file is downloaded.
				if ((currItem != null) && (currItem.isDownloadable()) && (audioCacheService.isDownloaded(getCurrentUri()))) visible = true;
				else visible = false;
				if (visible != deleteItem.isVisible()) {
					deleteItem.setVisible(visible);
					needUpdate = true;
				}
			}
		} else {
			// Download
			if ((downloadItem != null) && (downloadItem.isVisible())) {
				downloadItem.setVisible(false);
				needUpdate = true;
			}

			// Cancel download
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
				cancelDownloadItem.setVisible(false);
				needUpdate = true;
			}

			// Delete
			if ((deleteItem != null) && (deleteItem.isVisible())) {
				deleteItem.setVisible(false);
				needUpdate = true;
			}
		}
		// One invalidation covers all the changes, and none happens when nothing changed.
		if (needUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (timeCurrentText == null) timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null) timeCurrentText.setText(currentTime);
	}

	/**
	 * Moves the seek bar to 0 and shows 0:00. It is used when the shown track is stopped or is not
	 * on the service.
	 */
	private void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		String zeroTimeString = "0:00";
		setCurrentTimeText(zeroTimeString);
	}

	/**
	 * Refreshes the seek bar, times and buttons from the service when it is prepared and on the
	 * shown track, and otherwise from cached progress. It does nothing until both the seek bar and
	 * a bound service exist. Each call also installs a new seek listener.
	 */
	private void syncPlaybackUi() {
		int seekProgress;
		boolean isPlaying;
		AudioItem currItem = null;
		// View references
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null)) {
			// Here isPlaying means the service is on this playlist and track, not that audio is
			// sounding.
			isPlaying = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);

			// Seek bar
			if ((audioService.isPrepared()) && (isPlaying)) {
				// The max and progress both come from the service, so the thumb position follows
				// playback.
				seekBar.setMax(audioService.getDuration());
				seekProgress = audioService.getPosition();
				if (seekProgress > 0) {
					seekBar.setProgress(seekProgress);
					setCurrentTimeText(TimeFormatter.formatTime(seekProgress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int total = audioService.getDuration();
				if (total > 0) {
					setTotalTimeText(TimeFormatter.formatTime(total));
				} else {
					setTotalTimeText("0:00");
				}
				// seekBarUpdater is started only while audio is sounding, and from then on it
				// re-posts itself every second.
				if (audioService.isPlaying()) {
					// Post a Runnable to update the progress after 1 second
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				// When this track is not playing, the cached progress is shown, or 0 without a
				// cache service or item. The total time text stays as it was.
				if (playlist != null) currItem = playlist.getItem(trackIndex);
				if ((audioCacheService != null) && (currItem != null)) {
					seekProgress = audioCacheService.getProgress(currItem.uri);
					if (seekProgress > 0) {
						seekBar.setProgress(seekProgress);
						setCurrentTimeText(TimeFormatter.formatTime(seekProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// Replaces any earlier listener on the seek bar.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					boolean isPlaying;
					// Notify the service if the progress change came from the user
					if (fromTouch) {
						// Only drags by the user act, and only while the service is bound. The
						// service seeks only when it is on this track. Otherwise the position is
						// just shown and stored, and the next play request starts from it through
						// getSeekPosition.
						if (audioService != null) {
							isPlaying = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
							if (isPlaying) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.formatTime(progress));
							// Save progress in cache
							if (audioCacheService != null) audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
					// User pressed tracking thumb
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
					// User stopped tracking thumb
				}
			});
			// Pause shows only when audio is sounding on the shown track.
			updatePlayButtons(audioService.isPlaying() && isPlaying);
		}
	}

	private void stopBlink() {
		if (blinkTask != null) blinkTask.stop();
	}

	/**
	 * Starts the blinking and forces the time text visible. It does nothing until the time text
	 * view has been looked up.
	 */
	private void startBlink() {
		if ((blinkTask != null) && (timeCurrentText != null)) {
			blinkTask.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	// Activity title
	@Override
	protected String getActivityTitleForAnalytics() {
		// Activity title string reported for analytics.
		return getString(R.string.Podcast16836_activity_title);
	}

	// Activity type
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}



	/**
	 * Receives the audio service's broadcasts while registered between onStart and onStop, and
	 * applies those that concern the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService.PlaybackState currentPlaybackState;
			AudioItem currentItem;
			int seekPosition;
			String action = intent.getAction();
			if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.valmelio.indo.extra.STATE");
				int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
				currentItem = intent.getParcelableExtra("com.valmelio.indo.extra.CURRENT_ITEM");
				// A state change counts only when it comes from player type 2 and the service's
				// current item is the shown track. Otherwise the screen shows the play button,
				// 0:00 and a blinking time.
				if ((playerType == 2) && (playlist != null) &&
					(currentItem != null) && (playlist.getCurrentIndex() == trackIndex)
					&& (currentItem.isSameAs(playlist.getCurrentItem()))) {
					// stateString must be the name of a PlaybackState constant. valueOf throws
					// IllegalArgumentException for any other name, or NullPointerException when
					// the extra is missing.
					currentPlaybackState = AudioService.PlaybackState.valueOf(stateString);
					updatePlayButtons(currentPlaybackState == AudioService.PlaybackState.Playing);
					if (currentPlaybackState == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						startBlink();
						showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (currentPlaybackState == AudioService.PlaybackState.Paused) {
						stopBlink();
						showCacheState(CacheItem.CacheState.PAUSED);
					} else if (currentPlaybackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						// Stopped shows a status the cache knows, such as DOWNLOADED; otherwise
						// the STOPPED fallback clears the status text.
						showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (currentPlaybackState == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem currItem = playlist.getItem(trackIndex);
							if (currItem != null) {
								// If item is streaming
								if (currItem.isDownloadable()) {
									// If not in cache
									if ((audioCacheService == null) || (!audioCacheService.isDownloaded(currItem.uri)))
										setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					// Goto current track is refreshed only on Playing.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetProgress();
					updatePlayButtons(false);
					startBlink();
				}
			} else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.valmelio.indo.extra.FILE");
				// Positions for other files are ignored. A match moves the seek bar and saves the
				// position as the file's cached progress, so it is kept after leaving the screen.
				if (isCurrentFile(filename)) {
					seekPosition = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					// Save progress in cache
					if (audioCacheService != null) audioCacheService.setProgress(filename, seekPosition);
				}
			} else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
				// New song started on the audio service, load it
				int newSongIndex = intent.getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1);
				// isPlaylistPlaying is checked before getPlayerType, so audioService is non-null
				// when that call runs. An index equal to trackIndex is ignored because that track
				// is already shown.
				if ((newSongIndex != trackIndex) && (isPlaylistPlaying()) && (audioService.getPlayerType() == 2)) {
					loadTrack(newSongIndex);
				}
			} else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	// Broadcast Receiver for download messages
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles downloader progress, cancel and error broadcasts, each only for the uri of
			// the shown track.
			String action = intent.getAction();
			String fromUri, percentageString, progressString;
			long progressBytes, totalBytes;
			int progressKilobytes, totalKilobytes;
				if ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals(action)) {
					fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
					if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
						progressBytes = intent.getLongExtra("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
						totalBytes = intent.getLongExtra("com.valmelio.indo.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows the downloaded amount of the total,
						// and the progress bar gets both values scaled by
						// TimeFormatter.scaleBytes. The bar hides once the progress reaches the
						// total. A total of 0 means the size is unknown, so only the downloaded
						// amount is shown.
						if (totalBytes > 0) {
							progressString = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(progressString);
							progressKilobytes = TimeFormatter.scaleBytes(progressBytes);
							totalKilobytes = TimeFormatter.scaleBytes(totalBytes);
							if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(totalKilobytes);
								downloadProgress.setProgress(progressKilobytes);
								if (progressKilobytes < totalKilobytes)
									downloadProgress.setVisibility(View.VISIBLE);
								else downloadProgress.setVisibility(View.GONE);
							}
						} else {
							progressString = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
							setStatusText(progressString);
						}
						// Menu items are refreshed on every progress broadcast so that download
						// and cancel follow the status.
						updateMenuItems();
					}
				} else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action)) {
					fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
					if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
						showCacheState(CacheItem.CacheState.CANCELLED);
						if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
						updateMenuItems();
					}
				} else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action)) {
					fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
					if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
						// A non-empty error message is shown through the error_message text;
						// otherwise the generic ERROR label is shown.
						percentageString = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
						if ((percentageString != null) && (percentageString.length() > 0)) {
							setStatusText(context.getString(R.string.error_message, percentageString));
						} else {
							showCacheState(CacheItem.CacheState.ERROR);
						}
						if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
						updateMenuItems();
					}
				}
		}
	}

	/**
	 * Handles cache service broadcasts: cache loads, download start and finish, status changes,
	 * cancel, delete and error. Each one is filtered to this screen's cache file or to the shown
	 * uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				// Only a load of this screen's cache file, the name used by switchCache and
				// saveCache, refreshes the menu.
				if ((filename != null) && (filename.equals("Podcast16836_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Download starting
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
					updateMenuItems();
				}
			} else if (("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
					if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
					updateMenuItems();
					// With autoplay, the finished download starts playing at once; otherwise the
					// status shows DOWNLOADED.
					boolean autoplay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
					if (autoplay) {
						Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						showCacheState(CacheItem.CacheState.PLAYING);
						// A position of -1 means no audio service is bound or it is on another
						// track. Then only the status is stored, and the saved progress is unchanged.
						if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
							int playbackPosition = -1;
							if (isCurrentTrackPlaying()) playbackPosition = audioService.getPosition();
							if (playbackPosition != -1) audioCacheService.setProgressStatus(fromUri, playbackPosition, CacheItem.CacheState.PLAYING);
							else audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
						}
						playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
						// Goes through startAudioService, so an unbound service is bound and the
						// UI is synced once it connects.
						startAudioService(playIntent);
					} else {
						showCacheState(CacheItem.CacheState.DOWNLOADED);
						if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
							// Follows the same position rule as the autoplay branch, but stores
							// DOWNLOADED instead of PLAYING.
							int playbackPosition = -1;
							if (isCurrentTrackPlaying()) playbackPosition = audioService.getPosition();
							if (playbackPosition != -1) audioCacheService.setProgressStatus(fromUri, playbackPosition, CacheItem.CacheState.DOWNLOADED);
							else audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.valmelio.indo.extra.FILE");
				if ((file != null) && (file.length() > 0) && (file.equals(getCurrentUri()))) {
					String cacheState = intent.getStringExtra("com.valmelio.indo.extra.STATUS");
					if (cacheState != null) {
						// The STATUS extra must name a CacheState constant; valueOf throws for any
						// other string.
						CacheItem.CacheState newCacheState = CacheItem.CacheState.valueOf(cacheState);
						showCacheState(newCacheState);
						updateMenuItems();
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
					// The deleted text stays for 4.5 seconds. Then the runnable restores the real
					// status: PLAYING or PAUSED from the service when it is in that state,
					// otherwise the cache's status for the uri.
					setStatusText(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {
							public void run() {
								// Check if audio is playing from this file before changing the status
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheState(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null)
											showCacheState(audioCacheService.getStatus(getCurrentUri()));
									}
								} else {
									if (audioCacheService != null)
										showCacheState(audioCacheService.getStatus(getCurrentUri()));
								}
								updateMenuItems();
							}}, 4500);
					}
					// The toast appears at once, alongside the temporary status text.
					Toast.makeText(Podcast16836_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
					String percentageString = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
					if ((percentageString != null) && (percentageString.length() > 0)) {
						setStatusText(context.getString(R.string.error_message, percentageString));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
		}
	}









	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Asks the shared navigation checker, with the "material" key, whether the parent screen can
	 * be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean result;
		result = navigationHelper.isReachable(this, "material");
		return result;
	}

	/**
	 * A vibrantColor of -1 means no swatch color, so the control and header backgrounds keep their
	 * layout colors. The title color is applied either way, and -1 there falls back to the theme
	 * contrast in applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleColor) {
		if (vibrantColor != -1) {
			LinearLayout llv;
			toolbarBackgroundColor = vibrantColor;
			llv = (LinearLayout) findViewById(R.id.music_controls);
			if (llv != null) {
				llv.setBackgroundColor(toolbarBackgroundColor);
			}
			llv = (LinearLayout) findViewById(R.id.episode_header);
			if (llv != null) {
				llv.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyToolbarColor(vibrantTitleColor);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	// Activity created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the play and pause clicks and registers play, pause and the buttons area for the
		// context menu. It then resolves themeId and restores the saved track. It also loads the
		// banner ad, sends the volume keys to the music stream and applies the theme-derived text
		// color.
		LinearLayout adLayout;
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast16836_activity_title);

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);

		// Get theme id
		if (themeId == -1) {
			// Resolved once per instance; the -1 check skips it after the first time.
			themeId = ActivityIds.getId(this, "com.valmelio.indo.Podcast16836");
		}

		// Check saved settings
		if (savedInstanceState != null) {
			// Load track position
			trackIndex = savedInstanceState.getInt("Track");
			// trackIndex now holds the saved value, or 0 if the key was absent. Loading waits for
			// onStart when no playlist is set yet.
			if ((playlist != null) && (trackIndex != -1)) loadTrack(trackIndex);
		}

		if (playlist != null) {
			if (trackIndex == -1) {
				// Check for track parameter
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast16836_PlaylistManager.getPlaylist();
					loadTrack(newTrackIndex);
				}
			}
		}

		// Banner ad
		adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBannerAd(this, adLayout);
		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 derives the text color from the toolbar theme until a swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the context menu for play, pause and the buttons area from the cache and playback
	 * state of the shown track. Ids 11 to 19 are the ones onContextItemSelected handles. Without a
	 * cache service and a playlist, only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if ((audioCacheService != null) && (playlist != null)) {
				AudioItem currItem = playlist.getItem(trackIndex);
				// A downloadable track that is not yet downloaded gets download, cancel, stream,
				// pause and stop as its state allows. Any other track gets play, plus pause and
				// stop when the service is on it.
				if ((currItem != null) && (currItem.isDownloadable()) && (!audioCacheService.isDownloaded(getCurrentUri()))) {
						if ((downloadsEnabled) && (isDownloadable(getCurrentUri()))) {
							addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, 12, R.string.audio_context_menu_download);
						}
						if (isQueuedOrDownloading(getCurrentUri())) {
							addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
						}
						String file = getCurrentUri();
						CacheItem.CacheState status;
						boolean isStreamable = true;
						if (audioCacheService != null) {
							status = audioCacheService.getStatus(file);
							// Stream is offered only when the file is not already streaming,
							// downloading, downloaded, playing or paused.
							if ((status == CacheItem.CacheState.STREAMING) || (status == CacheItem.CacheState.DOWNLOADING)
								|| (status == CacheItem.CacheState.DOWNLOADED) || (status == CacheItem.CacheState.PLAYING)
								|| (status == CacheItem.CacheState.PAUSED)) isStreamable = false;
						}
						if (isStreamable) addMenuItem(menu, 14, R.string.audio_context_menu_stream);

						if (isCurrentTrackPlaying() && (audioService.isPlaying())) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						if (isCurrentTrackPlaying() && ((audioService.isPlaying()) || (audioService.isPaused())))
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				} else {
					if (audioService != null) {
						if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						if (isCurrentTrackPlaying() && (audioService.isPlaying())) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						if (isCurrentTrackPlaying() && ((audioService.isPlaying()) || (audioService.isPaused())))
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					} else {
						if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Rewind appears once the seek bar exists and is past 0, and delete once the file
				// is downloaded.
				if ((seekBar != null) && (seekBar.getProgress() > 0)) addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				if (audioCacheService.isDownloaded(getCurrentUri())) addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Runs the chosen context action; each handled id returns true, and other ids go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case 14:	// stream
				startPlayback(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				result = true;
				break;
			// Play uses the preferred mode, while id 14 always streams.
			case 15:	// Play (Podcast)
				startPlayback(playbackMode);
				getActivityTitleForAnalytics();
				result = true;
				break;
			case 16:	// pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				result = true;
				break;
			case 17:	// stop
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				result = true;
				break;
			case 18:	// Rewind
				// Rewind seeks the service to 0 and clears the cached progress of the playlist's
				// current item. The seek bar resets only when that item is the shown track.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currItem = playlist.getCurrentItem();
						if (currItem != null) audioCacheService.setProgress(currItem.uri, 0);
					}
					if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
						seekBar.setProgress(0);
						String zeroTimeString = "0:00";
						setCurrentTimeText(zeroTimeString);
					}
				}
				result = true;
				break;
			case 11:	// Download and play
				// If the audio cache service is started, send action to download url
				if (audioCacheService != null) {
					// With a bound cache service, the download is requested directly with autoplay
					// on. Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service, and
					// the later DOWNLOADED broadcast starts playback.
					audioCacheService.downloadItem(getCurrentUri(), false, true);
				} else {
					Intent serviceIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
					startService(serviceIntent);
				}
				getActivityTitleForAnalytics();

				result = true;
				break;
			case 12:	// download
				// If the audio cache service is started, send action to download url
				if (audioCacheService != null) {
					// Same as Download and play, but with autoplay off.
					audioCacheService.downloadItem(getCurrentUri(), false, false);
				} else {
					Intent serviceIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				result = true;
				break;
			case 13:	// Cancel download
				// Cancel needs a bound cache service; when unbound it does nothing.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				result = true;
				break;
			case 19:	// Delete file
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					Intent serviceIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;

		}
		return result;
	}

	// Options menu inflation
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to the goto, download, cancel and delete items so that
		// updateGotoTrackItem and updateMenuItems can change them later. Share becomes an
		// always-visible action when showShareItem is set, and is removed otherwise.
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu from xml
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Get the menu items for enabling/disabling them
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		// Get options from menu
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// Activity destroyed
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Adopts the manager's playlist when it has one and loads the requested index; -1 keeps
		// the shown track.
		if (intent != null) {
			setIntent(intent);
			// Check for playlist
			Playlist newPlaylist = Podcast16836_PlaylistManager.getPlaylist();
			if (newPlaylist != null) playlist = newPlaylist;
			// Check for track parameter

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	// Options menu selection entry point
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.preferences:
				// Launch Preference activity
				Intent i = new Intent(Podcast16836_Episode.this, PodcastPreferences.class);
				startActivity(i);
				result = true;
				break;
			case R.id.share:
				// The share text is the title, then the album, artist and formatted date in
				// parentheses when present, then the uri. Example: title Ep 5, album Show, no
				// artist and a parsable date give Ep 5 (Show, <date>) <uri>. Without a playlist,
				// the activity title is shared; an index with no item leaves the text empty.
				String subject = "";
				String body = getTitle().toString();

				if (playlist != null) {
					AudioItem currItem = playlist.getItem(trackIndex);
					if (currItem != null) {
						subject = currItem.title;

						String bookName = currItem.album;
						String part = currItem.artist;
						String datePublished = currItem.pubDate;

						boolean hasBook = ((bookName != null) && (bookName.length() > 0));
						boolean hasPart = ((part != null) && (part.length() > 0));
						boolean hasDate = ((datePublished != null) && (datePublished.length() > 0));

						if ((hasBook) || (hasPart) || (hasDate)) {
							subject = subject + " (";
							if (hasBook) {
								subject = subject + bookName;
								if (hasPart) {
									subject = subject + ", " + part;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(datePublished);
									// A date that cannot be parsed is left out.
									if (parsedDate != null) {
										subject = subject + ", " + DateUtils.formatDateTime(this,
											parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPart) {
								subject = subject + part;
								if (hasDate) {
									Date parsedDate = DateParser.parse(datePublished);
									if (parsedDate != null) {
										subject = subject + ", " + DateUtils.formatDateTime(this,
											parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date parsedDate = DateParser.parse(datePublished);
								if (parsedDate != null) {
									subject = subject + DateUtils.formatDateTime(this,
										parsedDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							subject = subject + ")";
						}
						subject = subject + " ";
						subject = subject + currItem.uri;
					}
				} else {
					subject = body;
				}

				// Create an intent to share the audio url to other apps
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The subject goes into the listening_to text, which is offered to any app that
				// accepts plain text.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));

				startActivity(intent);
				result = true;
				break;
			case R.id.stop:
				// Stop is sent only while the service holds this playlist.
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				result = true;
				break;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadItem(getCurrentUri(), false, false);
				} else {
					Intent serviceIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				result = true;
				break;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				result = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					// Loads the playlist's current index. A value of -1 means nothing is current,
					// and only a toast is shown.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currItem = playlist.getCurrentItem();
						if (currItem != null) audioCacheService.setProgress(currItem.uri, 0);
					}
					if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
						seekBar.setProgress(0);
						String zeroTimeString = "0:00";
						setCurrentTimeText(zeroTimeString);
					}
				}
				result = true;
				break;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					Intent serviceIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Options menu enabling
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputes the option item visibility each time the menu is prepared, so state changed
		// by broadcasts shows after supportInvalidateOptionsMenu.
		int currentIndex;
		boolean trackDownloadable;
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				currentIndex = playlist.getCurrentIndex();
				// Goto is visible when the service holds this playlist and has a current index
				// that is not the shown track.
				gotoTrackItem.setVisible((playlistPlaying) && (currentIndex != -1) && (currentIndex != trackIndex));
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if ((downloadsEnabled) && (audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem currItem = playlist.getItem(trackIndex);
			trackDownloadable = ((currItem != null) && (currItem.isDownloadable()) && (!audioCacheService.isDownloaded(uri)));
			if (downloadItem != null) {
				downloadItem.setVisible((trackDownloadable) && (isDownloadable(uri)));
			}
			if (cancelDownloadItem != null) {
				// Cancel shows while the file is queued or downloading.
				cancelDownloadItem.setVisible((trackDownloadable) && (isQueuedOrDownloading(uri)));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((currItem != null) && (currItem.isDownloadable()) && (audioCacheService.isDownloaded(getCurrentUri())));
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Save activity state
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		// Stores trackIndex for onCreate to read back.
		super.onSaveInstanceState(outBundle);
		// Save track position
		outBundle.putInt("Track", trackIndex);
	}



	// Activity started
	@Override
	protected void onStart() {
		// Loads the playlist and the shown track, reads the default play mode, and binds the audio
		// and cache services unless a bind is pending. It then registers the three receivers and
		// syncs the UI; onStop undoes these steps.
		super.onStart();
		if (playlist == null) {
			playlist = Podcast16836_PlaylistManager.getPlaylist();
			playlist = Podcast16836_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			// A trackIndex already set takes precedence over the intent's TRACK_INDEX extra.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) loadTrack(newTrackIndex);
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Start audio streaming service
		Intent intent;
		if ((!serviceBound) && (!serviceStarted)) {
			serviceStarted = true;
			// The START intent carries player type 2 and is used here only to bind.
			intent = new Intent("com.valmelio.indo.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start audio cache service
		Intent cacheIntent;
		if ((!cacheBound) && (!cacheBinding)) {
			cacheBinding = true;
			cacheIntent = new Intent("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// REGISTER OTHER RECEIVERS

		// Audio service receiver setup
		if (audioReceiver == null) {
			// Each receiver is registered only when its field is null. onStop unregisters it and
			// nulls the field, so the next start registers it again.
			IntentFilter audioIntentFilter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.valmelio.indo.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, audioIntentFilter);
		}

		// File downloader receiver setup
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
		}

		// Audio cache receiver setup
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheIntentFilter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
			audioCacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");

			audioCacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
			audioCacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
			audioCacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
			audioCacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
			audioCacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING");
			audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
		}

		// Does nothing while the audio service is still connecting; onServiceConnected repeats the
		// call.
		syncPlaybackUi();
	}

	// Activity stopped
	@Override
	protected void onStop() {
		super.onStop();

		// Save the audio cache
		if (audioCacheService != null) {
			// Saves the cache under the same file name that switchCache loads. Without a bound
			// service, a SAVE_CACHE intent asks the service to save it.
			audioCacheService.saveCache("Podcast16836_cache.dat");
		} else {
			Intent intent = new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.valmelio.indo.extra.FILENAME", "Podcast16836_cache.dat");
			startService(intent);
		}

		// Audio service cleanup
		if (serviceBound) {
			// Unbinding clears both flags so that onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
			audioService = null;
		}

		// Cache service cleanup
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		// Audio service receiver cleanup
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// File downloader service receiver cleanup
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// Audio cache service receiver cleanup
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The view references are dropped so that later lookups find the views again.
		statusText = null;
		seekBar = null;
	}

	// AUDIO BUTTON AND SEEKBAR LISTENERS
	// Pause click event listener
	private final class PauseClickListener implements View.OnClickListener {

		/**
		 * Pauses only when the service is on the shown track.
		 */
		public void onClick(View view) {
			pausePlayback();
		}
	}

	// Play (Podcast) click event listener
	private final class PlayClickListener implements View.OnClickListener {

		/**
		 * Plays the shown track in the preferred mode.
		 */
		public void onClick(View view) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Receives the audio service on bind and either adopts its playlist or hands it this screen's
	 * playlist. It then aligns the shown track and the blinking with the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The binder is cast to ServiceBinder. If the reference is null, serviceBound stays
			// false and nothing else happens.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService != null) {
				serviceBound = true;
				syncPlaybackUi();
				if (playlist != null) {
					Playlist newPlaylist = audioService.getPlaylist();
					if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
						// Same list: the service's instance is adopted, together with its current
						// index. Different list: it is replaced on the service only when the
						// service is not preparing, playing or paused, so other playback is not
						// cut off.
						if (playlist.isSamePlaylist(newPlaylist)) {
							playlist = newPlaylist;
						} else {
							// Different playlist
							AudioService.PlaybackState currentAudioState = newPlaylist.playbackState;
							if ((currentAudioState != AudioService.PlaybackState.Preparing) && currentAudioState != AudioService.PlaybackState.Playing && currentAudioState != AudioService.PlaybackState.Paused) {
								// Change the playlist on the audio service
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						// No playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();

					// Check whether the current track is paused
					if ((audioService != null) &&  (playlist.getCurrentIndex() == trackIndex)) {
						// A paused service on the shown, matching item stops the blinking, which
						// syncPlaybackUi does not do.
						AudioService.PlaybackState currentPlaybackState = audioService.playbackState;
						if (currentPlaybackState == AudioService.PlaybackState.Paused) {
							AudioItem currItem = playlist.getCurrentItem();
							if ((currItem != null) && (currItem.isSameAs(audioService.getCurrentItem()))) {
								stopBlink();
							}
						}
					}

				} else {
					// With no playlist here yet, the service's non-empty list is adopted only if
					// the player type is 2 and its class name equals this class's name or is
					// contained in it. The service's current track is then shown.
					Playlist newPlaylist = audioService.getPlaylist();

					if ((newPlaylist != null) && (newPlaylist.size() > 0)) {
						// Check if current audio service has playlist initiated by this activity
						int playerType = audioService.getPlayerType();
						if ((playerType == 2) && ((Podcast16836_Episode.this.getClass().getName().equals(newPlaylist.className))
							|| (Podcast16836_Episode.this.getClass().getName().contains(newPlaylist.classNameFragment)))) {
							playlist = newPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference, so callers treat the service as unbound.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cacheBound is set even when the reference is null.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// switchCache loads this screen's cache file, the same name saveCache writes in
			// onStop.
			if (audioCacheService != null) {
				AudioItem currItem;
				// Load the audio cache
				audioCacheService.switchCache("Podcast16836_cache.dat");
				if (playlist != null) {
					currItem = playlist.getItem(trackIndex);
					if (currItem != null) {
						// Shows the cached status, then restores saved progress unless the service
						// is on this track; in that case syncPlaybackUi shows live progress
						// instead.
						updateCacheState(currItem.uri);
						// If the audio service is playing this file, then don't restore progress
						if ((audioService != null)
							&& (((playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (audioService.currentTrackIndex == trackIndex)))) {
						} else {
							restoreCachedProgress(currItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	// Runnable for updating the Activity UI
	private Runnable seekBarUpdater = new Runnable() {

			// Refreshes the seek bar and time from the service once per second. A paused service
			// still gets one update. The runnable reschedules itself only while audio is sounding,
			// so the loop ends on pause or stop and when the seek bar or the service is gone.
			public void run() {
				int progress;
				boolean isPlaying;
				if ((seekBar != null) && (audioService != null)) {
					if (audioService.isPlaying() || (audioService.isPaused())) {
						isPlaying = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.currentTrackIndex == trackIndex);
						if (isPlaying) {
							progress = audioService.getPosition();
							if (progress > 0) {
								seekBar.setProgress(progress);
								setCurrentTimeText(TimeFormatter.formatTime(progress));
							} else {
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}
					}
					// Check for playing
					if (audioService.isPlaying()) {
						// 1 Second
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		};




}
