/*
 * Displays one episode of a podcast playlist and lets the user play it, stream it, download it to
 * a local cache, delete it, rewind it, stop it or share it. onStart fetches the playlist from
 * Podcast16833_PlaylistManager, binds AudioService and AudioCacheService, and registers three
 * broadcast receivers; onStop saves the cache file, unbinds both services and unregisters the
 * receivers. showTrack fills the views for trackIndex. startPlayback decides whether to play from
 * the cache, stream, or start a download. Service broadcasts then drive the play/pause buttons,
 * status text, seek bar and menu visibility. The playlist, trackIndex and the two service
 * references are shared by every handler and are checked for null before each use, because either
 * service may be unbound at any moment.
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

public class Podcast16833_Episode extends AndromoActivity
{
	/**
	 * Static, so every instance shares it; gates the download entries in onCreateContextMenu and
	 * in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	
	/**
	 * Set only in audioConnection.onServiceConnected and cleared on disconnect or in onStop; every
	 * method tests it for null before use.
	 */
	private AudioService audioService = null;
	private AudioServiceReceiver audioServiceReceiver = null;
	private FileDownloaderReceiver fileDownloaderReceiver = null;
	/**
	 * True only between cacheConnection.onServiceConnected and onStop; onStop reads it to decide
	 * whether unbindService must be called.
	 */
	private boolean cacheBound = false;
	/**
	 * Set when onStart requests the cache bind, so a second onStart before the connection arrives
	 * does not bind again; cleared in onStop.
	 */
	private boolean cacheBindPending = false;
	private AudioCacheService audioCacheService = null;
	private AudioCacheServiceReceiver audioCacheReceiver = null;
	/**
	 * Toggled on each tick of the blink runnable; its current value decides whether the next tick
	 * shows or hides timeCurrent.
	 */
	private boolean blinkVisible = false;
	/**
	 * Stores the toolbar swatch color applied to the controls and header backgrounds in
	 * onToolbarSwatchReady.
	 */
	private int swatchColor = 0;
	private Playlist playlist = null;
	// Track index is the position in the playlist (not the podcast episode's unique ID).
	private int trackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences in every onStart; the play button and the Play context item
	 * pass it to startPlayback, while "stream" always passes STREAM.
	 */
	private PlaybackMode streamMode = PlaybackMode.STREAM;
	/**
	 * Replaced by applyTheme; it keeps this default when the toolbar_theme attribute cannot be
	 * resolved.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the options
	 * menu exists, so every use checks them first.
	 */
	private MenuItem gotoCurrentItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;
	private ProgressBar downloadProgress = null;
	private SeekBar seekBar = null;
	private TextView timeCurrent = null;
	private TextView timeTotal = null;
	private TextView statusText = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View buttonsView = null;
	/**
	 * Set in onServiceConnected. It is tracked apart from audioBindRequested, which stops onStart
	 * and startAudioService from binding twice while a connection is still pending.
	 */
	private boolean audioBound = false; 
	private boolean audioBindRequested = false;
	
	/**
	 * Resolved once in onCreate from the podcast's class name and used when building the analytics
	 * label in showTrack.
	 */
	int podcastId = -1;
	
	/**
	 * Looks up the seek bar on first use and caches it. Callers that get a non-null result then
	 * use the seekBar field directly.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Prefers the cache's own state and uses the fallback only when the cache reports NONE or is
	 * unbound. For example, a cache state of STREAMING is returned as is, while NONE with fallback
	 * PLAYING yields PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState fallback)
	{
		CacheItem.CacheState state =
			audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
		return state == CacheItem.CacheState.NONE ? fallback : state;
	}
	
	/**
	 * Tints the play and pause images and colors the five text views. A color of -1 derives a
	 * contrasting color from the theme's toolbar color; any other value is used directly. For
	 * example, applyTheme(-1) from onCreate picks the contrast color, and onToolbarSwatchReady
	 * passes its textColor.
	 */
	private void applyTheme(int color)
	{
		// -1 means the color is taken from the theme's toolbar_theme attribute.
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeResId));
			}
		}
		else {
			tintColor = color;
		}
		final View playImageView = findViewById(R.id.play);
		if (playImageView != null) {
			((ImageView)playImageView).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final View pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null) {
			((ImageView)pauseImageView).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final View timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			((TextView)timeCurrentView).setTextColor(tintColor);
		}
		final View statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null) {
			((TextView)statusTextView).setTextColor(tintColor);
		}
		final View timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null) {
			((TextView)timeTotalView).setTextColor(tintColor);
		}
		final View trackTextView = findViewById(R.id.track_text);
		if (trackTextView != null) {
			((TextView)trackTextView).setTextColor(tintColor);
		}
		final View dateTextView = findViewById(R.id.date_text);
		if (dateTextView != null) {
			((TextView)dateTextView).setTextColor(tintColor);
		}
	}
	
	/**
	 * Installed on the play button and, while playback is stopped, on the buttons container; it
	 * starts playback in the user's default mode.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			startPlayback(streamMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Installed on the pause button and, while playing, on the buttons container by
	 * updatePlayPauseButtons.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Kept as fields so that updatePlayPauseButtons can swap the same instances on the buttons
	 * container as the play state changes.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Picks one of four paths for the track at trackIndex. Local or asset items always play
	 * directly. A remote, downloadable, non-live item plays from the cache if already downloaded.
	 * Otherwise it streams when the mode is STREAM. Otherwise it queues a download that autoplays
	 * when it completes. Every play path records the seek bar position in the cache and sends a
	 * PLAY intent carrying the track index, player type 2 and the seek offset.
	 */
	private void startPlayback(final PlaybackMode playbackMode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service gets this playlist and player type 2 before any intent; receivers
				// compare that value to tell this player's broadcasts apart.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUpdateCacheStatus(true);
			}
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				// Only remote items reach the cache logic. Remote items that are live streams, or
				// that are not downloadable, fall through without starting anything.
				if (!audioItem.isLocal() && !audioItem.isAsset()) {
					if (!audioItem.source.isLive() && audioItem.isDownloadable()) {
						if (audioCacheService != null) {
							if (audioCacheService.isDownloaded(audioItem.uri)) {
								// The file is already downloaded to the cache.  Just play it.
								final Intent playIntent =
									new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
								// The position shown on the seek bar becomes both the start offset
								// for the service and the progress stored for this file, so
								// reopening the episode restores it.
								final int position = getSeekPosition();
								playIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
								audioCacheService.setProgress(audioItem.uri, position);
								// Even though the file is cached, the label stays STREAMING if the
								// service is already streaming this same file.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isStreaming()) {
									setStatusText(CacheItem.CacheState.STREAMING);
								}
								else {
									setStatusText(CacheItem.CacheState.PLAYING);
								}
								startAudioService(playIntent);
							}
							else if (playbackMode == PlaybackMode.STREAM) {
								// Play over the stream.
								final Intent playIntent =
									new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
								final int position = getSeekPosition();
								playIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
								audioCacheService.setProgress(audioItem.uri, position);
								// Mirror case: if the service is already playing this file from
								// the cache, the label shows PLAYING instead of STREAMING.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isPlayingFromCache()) {
									setStatusText(CacheItem.CacheState.PLAYING);
								}
								else {
									setStatusText(CacheItem.CacheState.STREAMING);
								}
								startAudioService(playIntent);
							}
							else if (canDownload(audioItem.uri)) {
								// Download the file to the cache and play it when the download completes.
								final String fileUri = audioItem.uri;
								if (fileUri != null && fileUri.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										// The current seek position is stored first so that the
										// autoplay after the download can resume from it.
										audioCacheService.setProgress(audioItem.uri, getSeekPosition());
										// The third argument is true here, as in the
										// download-and-play context item, and false for
										// download-only. A false return value means the download
										// could not be queued.
										if (!audioCacheService.downloadItem(fileUri, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
															Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available,
														Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					// Local and asset items skip the cache checks; their position is still stored
					// when the cache service is bound.
					final Intent playIntent =
						new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
					final int position = getSeekPosition();
					playIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, position);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startAudioService(playIntent);
				}
			}
		}
	}
	
	/**
	 * The intent is always started first so that the service keeps running after unbinding. It is
	 * bound only when not yet bound, and the connection callback then syncs the seek bar. When
	 * already bound, syncing here restarts the position polling.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (audioBound == false) {
			// Bind to the service.
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else {
			// Sync the seek bar (which should start the polling for current position).
			syncSeekBar();
		}
	}
	
	/**
	 * Does nothing unless the service holds this same playlist at the displayed track. This stops
	 * the pause action from reaching another episode or podcast. The cache status is set to PAUSED
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				// Update the cache status to "paused".
				final String fileUri = getCurrentFile();
				audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
			}
			
			final Intent pauseIntent =
				new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * The BlinkTimer repeatedly runs the toggle runnable on timeCurrent; it is used while playback
	 * is paused.
	 */
	private void startBlink()
	{
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}
	
	/**
	 * Stops blinking and forces the time text visible, because the last toggle may have left it
	 * invisible.
	 */
	private void stopBlink()
	{
		if (blinkHelper != null && timeCurrent != null) {
			blinkHelper.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fills every episode view for the item at index and then aligns the controls with the
	 * service. An index with no playlist item leaves trackIndex and the views unchanged. The
	 * title, "x of y" text, date, description, cache status, total time, stored position and menu
	 * items are updated in that order, followed by the play state.
	 */
	private void showTrack(int index)
	{
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				trackIndex = index;
				
				final String title = audioItem.title;
				final String description = audioItem.description;
				final String dateText;
				// A parsable pubDate becomes a relative span with minute resolution and
				// abbreviated units. Text that cannot be parsed is shown raw. A null or empty date
				// hides the date view.
				if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
					final Date date = DateParser.parse(audioItem.pubDate);
					if (date != null) {
						final Date today = new Date();
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(),
																	DateUtils.MINUTE_IN_MILLIS,
																	DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						// Couldn't parse the date, so fall back to the raw text.
						dateText = audioItem.pubDate;
					}
				}
				else {
					dateText = "";
				}

				View view = findViewById(R.id.title_text);
				if (view != null) {
					((TextView)view).setText(title);
				}
				view = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The shown number is 1-based. For example, trackIndex 2 in a 10-item playlist
					// passes 3 and 10 to the x_of_y string.
					final String trackText =
						getString(R.string.x_of_y,
									Integer.valueOf(trackIndex + 1),
									Integer.valueOf(playlist.size()));
					if (view != null) {
						((TextView)view).setText(trackText);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				view = findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (view != null) {
						((TextView)view).setText(dateText);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				view = findViewById(R.id.description_text);
				if (view != null) {
					if (description != null) {
						((TextView)view).setText(description);
					}
					else {
						((TextView)view).setText(getString(R.string.no_description));
					}
				}
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistHeadingLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// The artist content is a fixed local value; the branch below shows or hides the
				// heading, line and text views together based on its length.
				String artistContent = "";
				if (artistContent.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistContent);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// The status text first shows the cache's state for this file; the playback-state
				// branch further down may overwrite it.
				updateCacheStatus(audioItem.uri);
				
				// Skipped when the duration is 0 or negative. The max is the duration scaled by
				// 1000, so a duration of 1800 gives a seek bar max of 1,800,000.
				if (audioItem.duration > 0) {
					// Set the total time.
					setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
					if (getSeekBar() != null) {
						// Set the max for the seek bar. 
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				// Restores the position stored in the cache for this file onto the seek bar and
				// time text, when one was stored.
				restoreDownloadProgress(audioItem.uri);
				updateGotoMenuItem();
				updateMenuItems();
				// Set the "now playing" status text
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					final AudioService.PlaybackState playbackState = audioService.getPlaybackState(); 
					if (playbackState == AudioService.PlaybackState.Playing) {
						syncSeekBar();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							final AudioItem audioItem2 = playlist.getItem(trackIndex);
							if (audioItem2 != null && audioItem2.isDownloadable() &&
								(audioCacheService == null || !audioCacheService.isDownloaded(audioItem2.uri))) {
								showStatus(getString(R.string.buffering));
							}
						}
					}
				}
			
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
			}
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile rejects the
	 * empty string, so broadcasts never match it.
	 */
	private String getCurrentFile()
	{
		final String fileUri;
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			fileUri = item != null ? item.uri : "";
		}
		else {
			fileUri = "";
		}
		return fileUri;
	}

	/**
	 * Null or empty files never count as current, even when getCurrentFile also returns "".
	 */
	private boolean isCurrentFile(String file)
	{
		return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
	}
	
	/**
	 * True whenever the service holds this playlist at the displayed index, whether it is playing,
	 * paused or stopped; callers add isPlaying or isPaused checks when they need the play state.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null &&
			playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * False when the cache service is unbound. It is also false while the file is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING, so a download is never queued twice.
	 */
	private boolean canDownload(String file)
	{
		boolean canDownload = false;
		if (audioCacheService != null) {
			final CacheItem.CacheState cacheState = audioCacheService.getStatus(file);
			if (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING &&
				cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
				// Download file to cache can proceed.
				canDownload = true;
			}
		}
		return canDownload;
	}
	
	/**
	 * Counts both QUEUED and DOWNLOADING, so the cancel option covers downloads that have not
	 * started yet.
	 */
	private boolean isQueued(String file)
	{
		boolean isQueued = false;
		if (audioCacheService != null) {
			final CacheItem.CacheState cacheState = audioCacheService.getStatus(file);
			if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
				isQueued = true;
			}
		}
		return isQueued;
	}

	/**
	 * Skips an id that is already present, so repeated calls never add the same entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId)
	{
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}

	/**
	 * Unlike isCurrentTrackPlaying, this ignores which track the service is on; it only checks
	 * that the service holds this playlist.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The "go to current track" item is shown when the service holds this playlist and the
	 * playlist's current index differs from the displayed track. The menu is invalidated only when
	 * the visibility actually changes.
	 */
	private void updateGotoMenuItem()
	{
		if (gotoCurrentItem != null) {
			final boolean visible = gotoCurrentItem.isVisible();
			final boolean gotoVisible =
				(audioService != null && trackIndex != -1 && isPlaylistActive() &&
				!(playlist != null && playlist.getCurrentIndex() == trackIndex));
			final boolean changed = (visible != gotoVisible);
			if (changed) {
				gotoCurrentItem.setVisible(gotoVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Recomputes the download, cancel and delete visibility and collects any change into one flag,
	 * so the menu is invalidated at most once per call.
	 */
	private void updateMenuItems()
	{
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			final String fileUri = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean notDownloaded =
				(item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fileUri));
			// A downloadable item that is not in the cache can show download (when canDownload
			// allows) and cancel (only while DOWNLOADING); a cached item hides both.
			if (notDownloaded) {
				// The download and cancel options should be visible if the file isn't downloaded.
				if (downloadItem != null) {
					final boolean visible = downloadItem.isVisible();
					final boolean newVisible = canDownload(fileUri);
					if (visible != newVisible) {
						changed = true;
						downloadItem.setVisible(newVisible);
					}
				}
				if (cancelDownloadItem != null) {
					final boolean visible = cancelDownloadItem.isVisible();
					final boolean newVisible = (audioCacheService != null &&
													audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING);
					if (visible != newVisible) {
						changed = true;
						cancelDownloadItem.setVisible(newVisible);
					}
				}
			}
			else {
				if (downloadItem != null) {
					if (downloadItem.isVisible()) {
						changed = true;
						downloadItem.setVisible(false);
					}
				}
				if (cancelDownloadItem != null) {
					if (cancelDownloadItem.isVisible()) {
						changed = true;
						cancelDownloadItem.setVisible(false);
					}
				}
			}
			// Check the delete option.
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				// Delete is shown only for files that are already in the cache, so it is never
				// shown together with download.
				final boolean newVisible = (!notDownloaded &&
												audioCacheService.isDownloaded(getCurrentFile()));
				if (visible != newVisible) {
					changed = true;
					deleteItem.setVisible(newVisible);
				}
			}
		}
		else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					changed = true;
					downloadItem.setVisible(false);
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					changed = true;
					cancelDownloadItem.setVisible(false);
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					changed = true;
					deleteItem.setVisible(false);
				}
			}
		}
		
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Looks up the total-time view on first use and caches it; a layout without the view is
	 * ignored.
	 */
	private void setTotalTime(String totalTime)
	{
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}

	/**
	 * Lazily cached like timeTotal; the blink runnable and stopBlink also use this same field.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(currentTime);
		}
	}
	
	/**
	 * Shows free text such as download progress or errors, unlike setStatusText, which maps a
	 * cache state to its label.
	 */
	private void showStatus(String str)
	{
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(str);
		}
	}
	
	/**
	 * STOPPED and READY clear the text; every other state shows the label that the state itself
	 * provides.
	 */
	private void setStatusText(CacheItem.CacheState status)
	{
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				CharSequence text = status.getLabel(this);
				statusText.setText(text);
			}
		}
	}
	
	/**
	 * While playing, only the pause button is visible and a tap anywhere on the buttons container
	 * pauses; otherwise the play button shows and the container starts playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Has no effect while the cache service is unbound, so the previous status text stays.
	 */
	private void updateCacheStatus(String file)
	{
		if (audioCacheService != null) {
			final CacheItem.CacheState status = audioCacheService.getStatus(file);
			setStatusText(status);
		}
	}
	
	/**
	 * Returns 0 when the seek bar is absent, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Reads the position saved with setProgress for this file. A value of 0 or less leaves the
	 * seek bar and time text unchanged.
	 */
	private void restoreDownloadProgress(String file)
	{
		if (audioCacheService != null) {
			final int progress = audioCacheService.getProgress(file);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}
	
	/**
	 * Sets both the seek bar and the time text to zero, used when playback stops or another track
	 * takes over.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Always looks the seek bar up again, because onStop clears the field. If the service is
	 * prepared on this episode, it mirrors the service's duration and position and starts polling
	 * while playing. Otherwise it shows the position stored in the cache. It does nothing while
	 * the audio service is unbound; onServiceConnected calls it again.
	 */
	private void syncSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean playingEpisode =
				(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && playingEpisode) {
				// The audio service is prepared and holds this episode, so mirror its position and duration.
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				// A duration of 0 or less shows "0:00" as the total time instead of a formatted
				// value.
				final int duration = audioService.getDuration(); 
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				}
				else {
					setTotalTime("0:00");
				}
				
				if (audioService.isPlaying()) {
					// Starts the once-a-second poll; progressRunnable reposts itself only while
					// the service is still playing.
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				// Show the position saved in the cache for this track.
				final AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && audioItem != null) {
					final int progress = audioCacheService.getProgress(audioItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// A new listener is installed on every sync. Only user drags act. The service is
			// seeked only when it holds this episode; otherwise the position is just stored and
			// shown, and startPlayback later reads it as the start offset.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser) {
						if (audioService != null) {
							// Seek the audio playback service to this position.
							final boolean playingEpisode =
								(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex);
							if (playingEpisode) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
							if (audioCacheService != null) {
								// Store the progress in the cache.
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0)
				{
				}
			});
			
			// Uses the same playlist-and-track test as above, so another episode playing never
			// shows the pause button here.
			boolean isPlaying = audioService.isPlaying() && playingEpisode;
			updatePlayPauseButtons(isPlaying);
		}
	}
	
	/**
	 * Receives the audio service once a bind completes and reconciles the playlists. If both sides
	 * hold the same playlist, the service's instance is adopted. If the service is idle on another
	 * playlist, it is given this one. If this activity has none, it takes the service's playlist
	 * when that playlist belongs to this class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// If the binder's reference yields null, the service is not marked bound and nothing
			// else happens.
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService != null) {
				audioBound = true;
				
				// Sync the seek bar (which should start the polling for current position).
				syncSeekBar();
				
				if (playlist != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null && audioPlaylist.size() != 0) {
						// Adopting the service's instance makes getCurrentIndex and the playback
						// state here reflect what the service is actually doing.
						if (playlist.isSamePlaylist(audioPlaylist)) {
							// These are the same.  Replace the local reference with the one in the service.
							playlist = audioPlaylist;
						}
						else if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
								 audioPlaylist.playbackState != AudioService.PlaybackState.Playing &&
								 audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
							// The service holds another playlist that isn't active, so hand it this one.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else {
						// The service has no playlist, so send it the current one.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// The menu is rebuilt so that onPrepareOptionsMenu re-evaluates the "go to
					// current track" item with the new service state.
					supportInvalidateOptionsMenu();
					
					// Resumes the paused blink when the service is paused on this same item, for
					// example after returning to the screen.
					if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.playbackState == AudioService.PlaybackState.Paused) {
						final AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
				else {
					// No local playlist: adopt the service's playlist if it belongs to this activity.
					Playlist audioPlaylist = audioService.getPlaylist();
					// Only a player-type-2 playlist whose recorded class name equals this class,
					// or is contained in its name, is adopted; the current track is then shown.
					if (audioPlaylist != null && audioPlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
						final String activityPath = getClass().getName();
						if (activityPath.equals(audioPlaylist.className) ||
							activityPath.contains(audioPlaylist.classNameFragment)) {
							playlist = audioPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Receives the cache service and switches it to this podcast's cache file before any status
	 * query, so every state read afterwards comes from that file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Open this podcast's audio cache.
				audioCacheService.switchCache("Podcast16833_cache.dat");
				
				// Initialize the other UI options.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						if (audioService != null) {
							final boolean playlistPlaying =
								(playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex);
							// When the service is on this track, its live position wins over the
							// stored one; syncSeekBar already shows that position.
							if (playlistPlaying == false) {
								// The service isn't playing this track, so restore the saved position.
								restoreDownloadProgress(item.uri);
							}
						}
						else {
							restoreDownloadProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Handles the audio service's broadcasts. State changes update the controls only for player
	 * type 2 when the item matches the playlist's current item at the displayed index; any other
	 * state change resets this screen's controls. Position, track-change and error broadcasts are
	 * matched against the displayed file or playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
				final String state =
					intent.getStringExtra("com.valmelio.indo.extra.STATE");
				final int playerType =
					intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.valmelio.indo.extra.CURRENT_ITEM");
				if (playerType == 2 &&
					playlist != null && currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem())) {
					// Update the play/pause buttons and status for the new state.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						syncSeekBar();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable() &&
								(audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
								showStatus(getString(R.string.buffering));
							}
						}
					}
					
					// After playback starts, the "go to current track" item is refreshed because
					// the service's current index may now differ from the displayed one.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				}
				else {
					// Another track is affected, so reset this one's controls.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
				final String file = intent.getStringExtra("com.valmelio.indo.extra.FILE");
				// Positions for other files are ignored; a match updates the seek bar and time
				// text and stores the position in the cache.
				if (isCurrentFile(file)) {
					final int position = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
					// Update the seek bar and current position for the current position of the audio service.
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						// Store the progress in the cache.
						audioCacheService.setProgress(file, position);
					}
				}
			}
			else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Not used here.
			}
			else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
				// When the service moves to another track of this playlist, the screen follows it;
				// -1 or the same index is ignored.
				final int track = intent.getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1);
				if (track != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
					showTrack(track);
				}
			}
			else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
				// The ERROR label is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Reports download progress, cancellation and errors for the displayed file; broadcasts for
	 * other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					final long progress = intent.getLongExtra("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.valmelio.indo.extra.TOTAL_BYTES", 0);
					// With a known size, both byte counts go through TimeFormatter.scaleBytes
					// before reaching the int-based ProgressBar. The bar hides once the scaled
					// progress is no longer below the scaled total.
					if (totalBytes > 0) {
						// Display download progress in UI.
						final String status =
							TimeFormatter.formatProgress(context, progress, totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize));
						showStatus(status);

						int progressUnits = TimeFormatter.scaleBytes(progress);
						int totalUnits = TimeFormatter.scaleBytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalUnits);
							downloadProgress.setProgress(progressUnits);
							downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
						}
					}
					else {
						// The total size is unknown, so show only the downloaded size.
						final String status =
							TimeFormatter.formatProgress(context, progress,
										context.getString(R.string.downloading_x_bytesize));
						showStatus(status);
					}
					updateMenuItems();
				}
			}
			else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
			else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Handles cache broadcasts. LOADED is matched against this podcast's cache file name; the
	 * others are matched against the displayed file's URI. They refresh the status text and the
	 * menu items, and a finished download can start playback at once.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				if (filename != null && filename.equals("Podcast16833_cache.dat")) {
					updateMenuItems();
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					// Update UI based on this status change.
					updateMenuItems();
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					// Display ready to play status, or auto play immediately.
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
					// AUTOPLAY comes from the download request: download-and-play asks for it,
					// download-only does not.
					final boolean play = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
					if (play) {
						// auto play
						final Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null,
																getApplicationContext(), AudioService.class);
						// The status is stored in the cache, together with the live position when
						// the service is on this track. The PLAY intent then carries the track
						// index and player type 2.
						setStatusText(CacheItem.CacheState.PLAYING);
						if (fileUri != null && audioCacheService != null && playlist != null) {
							// -1 means the service is unbound or on another track. In that case
							// only the status is stored, and the position saved earlier is kept.
							final int progress = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							if (progress != -1) {
								audioCacheService.setProgressStatus(fileUri, progress, CacheItem.CacheState.PLAYING);
							}
							else {
								audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
							}
						}
						playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
						startAudioService(playIntent);
					}
					else {
						// Without autoplay the file is marked DOWNLOADED, again keeping any live
						// position the service has for this track.
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						if (fileUri != null && audioCacheService != null && playlist != null) {
							final int progress = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							if (progress != -1) {
								audioCacheService.setProgressStatus(fileUri, progress, CacheItem.CacheState.DOWNLOADED);
							}
							else {
								audioCacheService.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					// The "deleted" text is shown for 4.5 seconds (4500 ms) before the regular
					// status returns.
					showStatus(context.getString(R.string.status_deleted));
					if (handler != null) {
						// Show the regular status again after a while.
						handler.postDelayed(new Runnable() {
							@Override
							public void run()
							{
								// The status is chosen in this order: service playing, service
								// paused, then the cache's own state. When the service is unbound,
								// the cache state is used directly.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else
									if (audioCacheService != null) {
										CacheItem.CacheState state =
											audioCacheService.getStatus(getCurrentFile());
										setStatusText(state);
									}
								}
								else
								if (audioCacheService != null) {
									CacheItem.CacheState state = audioCacheService.getStatus(getCurrentFile());
									setStatusText(state);
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast16833_Episode.this,
									context.getString(R.string.downloaded_file_deleted),
									Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
				final String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast carries the file under the FILE extra, not FROM_URI. A null
				// STATUS is ignored.
				final String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					// Update UI based on this status change.
					final String statusStr = intent.getStringExtra("com.valmelio.indo.extra.STATUS");
					if (statusStr != null) {
						final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Created when the activity is constructed and used only to post the delayed status restore
	 * after a deletion.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position. It runs only while the service is playing or paused, updates the
	 * seek bar only when the service holds this episode, and reposts itself one second later only
	 * while playing. Pausing therefore ends the polling after one more update.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override public final void run()
		{
			// Poll the service position once a second while playing.
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused())) {
				final boolean playingEpisode =
					(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex);
				if (playingEpisode) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};
	
	/**
	 * The BlinkTimer runs this toggle so that the current time flashes while paused. Each run
	 * flips blinkVisible: visible, then invisible, and so on.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		@Override
		public void run()
		{
			// Toggle the current time text to make it blink.
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = (blinkVisible ? false : true);
			}
		}
	});
	
	/**
	 * Builds the context menu for the play, pause and buttons views registered in onCreate.
	 * Download, cancel and stream entries appear only for a downloadable file that is not cached
	 * yet. Play, pause, stop, rewind and delete depend on the service's state for this track and
	 * on the stored position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile())) {
					// Both download entries appear only when downloads are enabled and the file is
					// not already queued, downloading, downloaded or playing.
					if (downloadEnabled && canDownload(getCurrentFile())) {
						addMenuItem(menu, AUDIO_DOWNLOAD_AND_PLAY_ITEM,
										R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, AUDIO_DOWNLOAD_ONLY_ITEM,
										R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentFile())) {
						addMenuItem(menu, AUDIO_CANCEL_DOWNLOAD_ITEM,
										R.string.audio_context_menu_cancel_download);
					}
					final String fileUri = getCurrentFile();
					final boolean canStream;
					CacheItem.CacheState cacheState;
					// Streaming is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused.
					if (audioCacheService != null &&
						(cacheState = audioCacheService.getStatus(fileUri)) != CacheItem.CacheState.STREAMING &&
						cacheState != CacheItem.CacheState.DOWNLOADING &&
						cacheState != CacheItem.CacheState.DOWNLOADED &&
						cacheState != CacheItem.CacheState.PLAYING &&
						cacheState != CacheItem.CacheState.PAUSED) {
						canStream = true;
					}
					else {
						canStream = false;
					}
					if (canStream) {
						addMenuItem(menu, AUDIO_PLAY_STREAMING_ITEM, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, AUDIO_PAUSE_ITEM, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() &&
						(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, AUDIO_STOP_ITEM, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null) {
					// For a cached or non-downloadable item with the service bound, Play is shown
					// unless this track is already playing; pause and stop follow the service's
					// state.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						// Don't show an option to play if the track is already playing.
						addMenuItem(menu, AUDIO_PLAY_ITEM, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, AUDIO_PAUSE_ITEM, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() &&
						(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, AUDIO_STOP_ITEM, R.string.audio_context_menu_stop);
					}
				}
				else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, AUDIO_PLAY_ITEM, R.string.audio_context_menu_play);
				}
				// Rewind is offered only when the seek bar has moved past zero.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, AUDIO_REWIND_ITEM, R.string.audio_context_menu_rewind);
				}
				
				// The enclosing check ensures the cache service is bound here; delete appears only
				// for cached files.
				if (audioCacheService.isDownloaded(getCurrentFile())) {
					addMenuItem(menu, AUDIO_DELETE_ITEM, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	/**
	 * Ids for the context menu entries, added through addMenuItem and dispatched in
	 * onContextItemSelected.
	 */
	private static final int AUDIO_DOWNLOAD_AND_PLAY_ITEM = 11;
	private static final int AUDIO_DOWNLOAD_ONLY_ITEM = 12;
	private static final int AUDIO_CANCEL_DOWNLOAD_ITEM = 13;
	private static final int AUDIO_PLAY_STREAMING_ITEM = 14;
	private static final int AUDIO_PLAY_ITEM = 15;
	private static final int AUDIO_PAUSE_ITEM = 16;
	private static final int AUDIO_STOP_ITEM = 17;
	private static final int AUDIO_REWIND_ITEM = 18;
	private static final int AUDIO_DELETE_ITEM = 19;
	
	/**
	 * Download and delete fall back to intents to AudioCacheService when it is unbound, so they
	 * still work before the bind completes. Cancel needs the bound service and does nothing
	 * without it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case AUDIO_DOWNLOAD_AND_PLAY_ITEM: {
				if (audioCacheService != null) {
					audioCacheService.downloadItem(getCurrentFile(), false, true);
				}
				else {
					Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
					startService(intent);
				}
				getActivityTitleForAnalytics();
				break;
			}
			case AUDIO_DOWNLOAD_ONLY_ITEM: {
				if (audioCacheService != null) {
					audioCacheService.downloadItem(getCurrentFile(), false, false);
				}
				else {
					Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case AUDIO_CANCEL_DOWNLOAD_ITEM: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			}
			case AUDIO_PLAY_STREAMING_ITEM: {
				// STREAM is forced here regardless of the user's default mode.
				startPlayback(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			}
			case AUDIO_PLAY_ITEM: {
				startPlayback(streamMode);
				getActivityTitleForAnalytics();
				break;
			}
			case AUDIO_PAUSE_ITEM: {
				// pausePlayback repeats this same check, so the pause is sent only for the
				// displayed track.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				break;
			}
			case AUDIO_STOP_ITEM: {
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case AUDIO_REWIND_ITEM: {
				// The service is seeked to 0 and 0 is stored for the playlist's current item,
				// which may differ from the displayed track. The seek bar is reset only when the
				// service is on the displayed track.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					// Update the cache immediately.
					if (audioCacheService != null && playlist != null) {
						final AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			case AUDIO_DELETE_ITEM:
				if (audioCacheService != null) {
					// Delete item from the audio cache
					audioCacheService.deleteItem(getCurrentFile());
				}
				else {
					Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			default: {
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Delegates to the shared NavigationChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * The parent activity class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * A swatch color of -1 leaves the controls and header backgrounds unchanged. The text color
	 * always reaches applyTheme, where -1 selects the theme-derived tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1) {
			swatchColor = color;
			final View view = findViewById(R.id.music_controls);
			if (view != null) {
				((LinearLayout)view).setBackgroundColor(swatchColor);
			}
			
			final View headerView = findViewById(R.id.episode_header);
			if (headerView != null) {
				((LinearLayout)headerView).setBackgroundColor(swatchColor);
			}
		}
		applyTheme(textColor);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast16833_activity_title);
	}
	
	/**
	 * When false, the share item is removed from the options menu; when true, it is shown as an
	 * action with the share icon.
	 */
	private boolean shareEnabled = true;
	/**
	 * Inflates the menu and keeps the four items whose visibility later changes in updateMenuItems
	 * and onPrepareOptionsMenu.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Handles the toolbar menu. Rewind, stop, delete and download mirror the context menu, and "go
	 * to current track" shows the playlist's current index. Share sends a plain-text message built
	 * from the displayed item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					// A current index of -1 means the playlist has no current track, so a toast is
					// shown instead.
					if (currentIndex != -1) {
						showTrack(currentIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.preferences:
				Intent preferencesActivity = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesActivity);
				return true;
			case R.id.share:
				// Builds "title (album, artist, date) uri", where each part is included only when
				// present and the date only when it parses. For example, title "Ep 5" with artist
				// "Host" and no album or date gives "Ep 5 (Host) " followed by the uri. With no
				// playlist the activity title is shared; with a playlist but no item at trackIndex
				// the text stays empty.
				String text = "";
				String heading = getTitle().toString();
				
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String file = audioItem.uri;
						String title = audioItem.title;
						String album = audioItem.album;
						String artist = audioItem.artist;
						String date = audioItem.pubDate;
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasAlbum || hasArtist || hasDate) {
							title = title + " (";
							if (hasAlbum) {
								title = title + album;
								if (hasArtist) {
									title = title + ", " + artist;
								}
								if (hasDate) {
									final Date dateObj = DateParser.parse(date);
									if (dateObj != null) {
										title = title + ", " +
											DateUtils.formatDateTime(this, dateObj.getTime(),
																		DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasArtist) {
								title = title + artist;
								if (hasDate) {
									final Date dateObj = DateParser.parse(date);
									if (dateObj != null) {
										title = title + ", " +
											DateUtils.formatDateTime(this, dateObj.getTime(),
																		DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate) {
								final Date dateObj = DateParser.parse(date);
								if (dateObj != null) {
									title = title +
										DateUtils.formatDateTime(this, dateObj.getTime(),
																	DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title = title + ")";
						}
						
						text = title + " " + file;
					}
				}
				else {
					text = heading;
				}
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The listening_to string wraps the built text before it goes to the system
				// chooser through ACTION_SEND.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				startActivity(sendIntent);
				
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadItem(getCurrentFile(), false, false);
				}
				else {
					Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			case R.id.rewind:
				// Same rewind steps as the context menu: the service, the current item's stored
				// progress and, when on this track, the seek bar all return to 0.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					// Update the cache immediately.
					if (audioCacheService != null && playlist != null) {
						final AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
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
					Intent intent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case R.id.delete:
				if (audioCacheService != null) {
					// Delete item from the audio cache
					audioCacheService.deleteItem(getCurrentFile());
				}
				else {
					Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Recomputes visibility every time the menu is prepared. Unlike updateMenuItems, cancel is
	 * shown while the file is QUEUED as well as DOWNLOADING, and all three cache items stay hidden
	 * when downloads are disabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				// The "go to current track" item appears only when the service holds this playlist
				// and its current track is another one.
				if (playlistPlaying &&
					currentIndex != -1 && currentIndex != trackIndex) {
					gotoCurrentItem.setVisible(true);
				}
				else {
					gotoCurrentItem.setVisible(false);
				}
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			final String fileUri = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean notDownloaded =
				(item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fileUri));
			if (downloadItem != null) {
				downloadItem.setVisible(notDownloaded && canDownload(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(notDownloaded && isQueued(fileUri));
			}
			// Check the delete option.
			if (deleteItem != null) {
				deleteItem.setVisible(!notDownloaded && audioCacheService.isDownloaded(getCurrentFile()));
			}
		}
		else {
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
	
	@Override public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Wires the play, pause and buttons views to their click listeners and the context menu,
	 * resolves podcastId, and reads the saved "Track" index. The track itself is shown once the
	 * playlist is available, in onStart.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast16833_activity_title);
	  
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (podcastId == -1) {
			podcastId = ActivityIds.getId(this, "com.valmelio.indo.Podcast16833");
		}
		// Restore the track index, if possible.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				// The intent's TRACK_INDEX is used only when no saved index was restored; -1
				// leaves nothing shown.
				final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16833_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}
		
		AdLoader.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyTheme(-1);
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Reuses this instance for a new intent. The playlist is refreshed from the manager unless
	 * that returns null, and a TRACK_INDEX of -1 keeps the current track.
	 */
	@Override protected void onNewIntent(Intent intent)
	{
		if (intent != null) {
			// Reset the intent in this activity
			setIntent(intent);
			Playlist activePlaylist = Podcast16833_PlaylistManager.getCurrentPlaylist();
			if (activePlaylist != null) {
				playlist = activePlaylist;
			}
			final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}
	
	@Override protected void onPause()
	{
		super.onPause();
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Saves trackIndex under "Track"; onCreate reads it back so that a recreated activity shows
	 * the same episode.
	 */
	@Override public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		savedState.putInt("Track", trackIndex);
	}
	
	/**
	 * Fetches the playlist if needed and shows the saved track, or else the intent's TRACK_INDEX.
	 * It then reloads the play mode and binds both services unless already bound or pending.
	 * Finally it registers the three receivers, creating each only when its field is null, which
	 * onStop resets.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		if (playlist == null) {
			playlist = Podcast16833_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast16833_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}
		
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		// The START intent carries player type 2 so that the service knows which player is
		// binding.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// Bind to the service.
			Intent startPlayerIntent =
				new Intent("com.valmelio.indo.audio.action.START", null, getApplicationContext(), AudioService.class);
			startPlayerIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			bindService(startPlayerIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent startCacheIntent =
				new Intent("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startCacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceReceiverFilter =
				new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
			audioServiceReceiverFilter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceReceiverFilter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
			audioServiceReceiverFilter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
			audioServiceReceiverFilter.addAction("com.valmelio.indo.broadcast.ERROR");
			audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderReceiverFilter =
				new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderReceiverFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
			fileDownloaderReceiverFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
			fileDownloaderReceiverFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
			fileDownloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, fileDownloaderReceiverFilter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheReceiverFilter =
				new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
			audioCacheReceiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheReceiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheReceiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
			audioCacheReceiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
			audioCacheReceiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
			audioCacheReceiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
			audioCacheReceiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING");
			audioCacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, audioCacheReceiverFilter);
			}
		}
		
		// Does nothing until the audio service is connected; onServiceConnected calls it again
		// once the bind completes.
		syncSeekBar();
	}
	
	/**
	 * Saves this podcast's cache file, directly or through a SAVE_CACHE intent when unbound, then
	 * unbinds both services and unregisters the receivers. The bind flags are cleared so that the
	 * next onStart binds again.
	 */
	@Override protected void onStop()
	{
		super.onStop();
		if (audioCacheService != null) {
			// Save this podcast's audio cache.
			audioCacheService.saveCache("Podcast16833_cache.dat");
		}
		else {
			final Intent saveCacheIntent =
				new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveCacheIntent.putExtra("com.valmelio.indo.extra.FILENAME", "Podcast16833_cache.dat");
			startService(saveCacheIntent);
		}
		
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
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
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Clean up member variables
		statusText = null;
		seekBar = null;
	}
}
