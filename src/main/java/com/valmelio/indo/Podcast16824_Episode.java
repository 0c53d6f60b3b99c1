/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services, AudioService and AudioCacheService. onStart binds both services and
 * registers three broadcast receivers. onStop saves the cache file, unbinds and unregisters, so
 * the service fields are only non-null between those calls. showTrack fills the screen for a
 * playlist index and stores it in trackIndex; the play, pause, seek, download and delete actions
 * read that index directly or through getCurrentUri. Player and cache state come back as
 * broadcasts that update the buttons, seek bar, status text and menu visibility, and seek
 * positions are saved per URI in the cache service.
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
 * Activity whose view and menu fields are looked up lazily: each helper calls findViewById only
 * while its field is null. onStop nulls statusText and seekBar so they are looked up again after a
 * restart.
 */
public class Podcast16824_Episode extends
		AndromoActivity
{
	/**
	 * Shared by all instances. When false, onPrepareOptionsMenu hides the download, cancel and
	 * delete items, and the context menu leaves out its two download entries.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * One checker shared by every instance; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static final AndromoActivity.NavigationChecker parentNavChecker = new AndromoActivity.NavigationChecker();
	
	/**
	 * Stays -1 until onCreate resolves it through ActivityIds from the Podcast16824 name.
	 */
	int episodeId = -1;
	/**
	 * -1 means no episode is shown yet. showTrack sets it only after playlist.getItem returns an
	 * item, and onSaveInstanceState stores it under "Track" so onCreate can restore it.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareEnabled = true;
	
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop. Binding completes
	 * asynchronously, so every use first checks it for null.
	 */
	private AudioService audioService;
	private boolean audioServiceBound;
	/**
	 * True while a bind request is pending, so onStart and startAudio do not send a second
	 * bindService before onServiceConnected sets audioServiceBound.
	 */
	private boolean audioServiceStarted;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Same lifecycle as audioService, but set through cacheServiceConnection; all status, progress
	 * and download calls depend on it and fall back to intents or do nothing when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Pending-bind flag for the cache service, cleared only in onStop.
	 */
	private boolean cacheServiceStarted;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Streaming until onStart reads the user's default from PodcastPreferences. The play button
	 * and context item 15 pass it to startPlayback; item 14 always streams.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Created while the activity is built on the main thread, so the delayed status refresh after
	 * a delete runs there as well.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on each blinker tick to alternate the current-time view between shown and hidden.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	/**
	 * Default tint, used until applyToolbarTint replaces it with the palette's or the toolbar
	 * theme's text color.
	 */
	private int tintColor = 0xdfffffff;
	
	/**
	 * Single listener instances, so updatePlayPauseButtons can swap the buttons container's click
	 * handler between them without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Always false for this screen. Coloring from the toolbar swatch is done in
	 * onToolbarSwatchReady instead.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * -1 in either argument means no color was supplied. A -1 window color leaves the controls and
	 * header backgrounds untouched. A -1 text color makes applyToolbarTint fall back to the
	 * toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int windowColor, int toolbarTextColor)
	{
		if (windowColor != -1)
		{
			toolbarColor = windowColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
			final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint(toolbarTextColor);
	}
	
	/**
	 * Resolves tintColor and applies it to the play and pause icons and to five text views. SRC_IN
	 * keeps each icon's shape but replaces the color of its pixels. With -1 it reads the
	 * toolbar_theme attribute; if that attribute resolves to 0, the previous tintColor is kept.
	 * onCreate calls it with -1, so the controls are tinted before any swatch arrives.
	 */
	private void applyToolbarTint(int requestedColor)
	{
		if (requestedColor == -1)
		{
			final int toolbarThemeAttribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeAttribute != 0)
			{
				tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttribute));
			}
		}
		else
		{
			tintColor = requestedColor;
		}

		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(tintColor);
		}
		final TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(tintColor);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(tintColor);
		}
		final TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(tintColor);
		}
		final TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(tintColor);
		}
	}
	
	/**
	 * Chooses how to start the shown track. Asset and local tracks play at once. Non-live
	 * downloadable tracks play from the cache when already downloaded, stream in STREAM mode, and
	 * in any other mode are queued for download and start later, when AudioCacheServiceReceiver
	 * sees DOWNLOADED with autoplay. Every PLAY intent carries the track index, player type 2 and
	 * the seek bar position, so playback resumes where the bar stands.
	 */
	private void startPlayback(PlaybackMode mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Gives this playlist to the service before the PLAY intent is sent, so the
			// TRACK_INDEX in that intent refers to this list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUpdateCacheStatus(true);
			}
			final AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
			{
				if (track.isAsset() || track.isLocal())
				{
					final Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
					
					// The seek bar's progress becomes the start position and is also saved for the
					// URI, so a later restoreProgress or syncProgress finds the same point. The
					// bar is on a millisecond scale: showTrack sets its maximum to the duration in
					// seconds times 1000.
					final int seekPosition = getSeekPosition();
					intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(track.uri, seekPosition);
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAudio(intent);
				}
				else if (! track.source.isLive() && track.isDownloadable())
				{
					if (audioCacheService != null)
					{
						if (audioCacheService.isDownloaded(track.uri))
						{
							final Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
							
							final int seekPosition = getSeekPosition();
							intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(track.uri, seekPosition);
							// A track that is downloaded but that the service is already streaming
							// keeps the STREAMING label rather than PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							{
								showCacheStatus(CacheItem.CacheState.STREAMING);
							}
							else
							{
								showCacheStatus(CacheItem.CacheState.PLAYING);
							}
							startAudio(intent);
						}
						else
						{
							// Not yet downloaded. STREAM mode plays over the network; any other
							// mode asks the cache service for a download instead.
							if (mode == PlaybackMode.STREAM)
							{
								final Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
								
								final int seekPosition = getSeekPosition();
								intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(track.uri, seekPosition);

								// If the service is already playing this URI from its cache, the
								// label reads PLAYING instead of STREAMING.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
								{
									showCacheStatus(CacheItem.CacheState.PLAYING);
								}
								else
								{
									showCacheStatus(CacheItem.CacheState.STREAMING);
								}
								startAudio(intent);
							}
							else
							{
								// isDownloadable is false while the item is queued, downloading,
								// downloaded or playing, so a second download request is not sent
								// for the same URI.
								if (isDownloadable(track.uri))
								{
									final String uriToUse = track.uri;
									if (uriToUse == null || uriToUse.length() <= 0)
									{
									}
									else if (!StorageUtils.isExternalStorageAvailable())
									{
										Toast.makeText(this, R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
									else
									{
										audioCacheService.setProgress(track.uri, getSeekPosition());
										// The third argument matches the AUTOPLAY extra in the
										// intent fallbacks of context items 11 and 12. true here
										// means that, once DOWNLOADED arrives,
										// AudioCacheServiceReceiver starts playback. false means
										// it is not scheduled, and the user is told with a toast.
										boolean scheduled = audioCacheService.downloadItem(uriToUse, false, true);
										if (! scheduled)
										{
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									}

								}
							}
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Pauses only when the service holds this playlist and its current index equals trackIndex, so
	 * tapping pause while viewing another episode does nothing. The cache status is set to PAUSED
	 * before the PAUSE intent is sent; the buttons change only when the STATE_CHANGED broadcast
	 * arrives.
	 */
	private void pausePlayback()
	{
		if (audioService == null)
		{
		}
		else if (playlist == null)
		{
		}
		else
		{
			boolean isCurrentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (isCurrentTrackPlaying)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				
				final Intent intent = new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast16824_activity_title);
	}
	
	/**
	 * Sets trackIndex and fills every view for the item at index. An index the playlist cannot
	 * resolve leaves both the screen and trackIndex unchanged. After the text views it restores
	 * the saved position and refreshes the menu items. When the service is bound, it then mirrors
	 * the service's playback state the same way AudioServiceReceiver does for STATE_CHANGED.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
		{
		}
		else
		{
			final AudioItem track = playlist.getItem(index);
			if (track == null)
			{
			}
			else
			{
				trackIndex = index;
				
				final String title = track.title;
				final String artistText = "";
				final String description = track.description;
				String dateText = "";
				String durationText = "";
				
				// A date that DateParser can read is shown relative to now, with minute resolution
				// and abbreviated months. An unparsable date is shown as the raw feed string.
				if (track.pubDate != null && track.pubDate.length() > 0)
				{
					final Date date = DateParser.parse(track.pubDate);
					final Date now = new Date();
					if (date != null)
					{
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					else
					{
						dateText = track.pubDate;
					}
				}
				
				final TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(title);
				}
				
				final TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex == -1 || playlist == null)
				{
					if (trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}
				else
				{
					// Shows a 1-based position: index 2 in a 10-item playlist formats x_of_y with
					// 3 and 10.
					final String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(text);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				
				final TextView dateTextView = (TextView) findViewById(R.id.date_text);
				// An empty date string hides the date view rather than leaving a blank line.
				if (dateText != null && dateText.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
					{
						dateTextView.setVisibility(View.GONE);
					}
				}

				final TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					// A null description shows the no_description string, so the view never keeps
					// text from the previously shown episode.
					if (description != null)
					{
						descriptionText.setText(description);
					}
					else
					{
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				
				final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				final View artistLine = (View) findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				// artistText is the constant empty string, so this test always takes the else
				// branch and hides the artist heading, line and text.
				if (artistText.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				updateCacheStatus(track.uri);

				// The duration is in seconds, and multiplying by 1000 puts the bar on a
				// millisecond scale: 1800 seconds gives a maximum of 1,800,000. A duration of 0
				// leaves the bar's maximum and the total time unchanged.
				if (track.duration > 0)
				{
					durationText = TimeFormatter.formatDuration(track.duration);
					setTotalTime(durationText);

					final SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						seekBar.setMax(track.duration * 1000);
					}
				}
				// Runs after setMax because SeekBar clamps progress to its maximum; a saved
				// position set before the maximum grows could be cut short.
				restoreProgress(track.uri);

				updateGotoTrackItem();
				updateDownloadMenuItems();

				// The remaining steps repeat the STATE_CHANGED handling without its track checks,
				// so the screen is right even when the broadcast was sent before the receiver was
				// registered.
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());

					final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						syncProgress();
						startStatusBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopStatusBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						// Stopped resets the bar to zero but keeps the time blinking; the status
						// falls back to STOPPED, which showCacheStatus shows as an empty label.
						resetSeekBar();
						startStatusBlink();
						
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						startStatusBlink();
						if (playlist != null)
						{
							final AudioItem currentItem = playlist.getItem(trackIndex);
							// Buffering is shown only for a downloadable track that is not yet in
							// the cache, which is then being streamed.
							if (currentItem != null && currentItem.isDownloadable() && (audioCacheService == null || ! audioCacheService.isDownloaded(currentItem.uri)))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
				
				getActivityTitleForAnalytics();
				final String titleForAnalytics = "Podcast (" + ActivityIds.getName(this, episodeId) + ")";
			}
		}
	}
	
	/**
	 * True when the service holds this playlist and its current index is the shown one, whether
	 * the service is playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying()
	{
		boolean result = false;
		
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * The same playlist test without the index, so it is also true when the service is on another
	 * episode of this podcast.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean result = false;
		
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Every state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING counts as downloadable,
	 * including NONE and ERROR. Without a cache service it returns false.
	 */
	private boolean isDownloadable(String uri)
	{
		boolean result = false;
		if (audioCacheService != null)
		{
			final CacheItem.CacheState status = audioCacheService.getStatus(uri);
			if (status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING ||
				status == CacheItem.CacheState.DOWNLOADED ||
				status == CacheItem.CacheState.PLAYING)
			{
			}
			else
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * True only for QUEUED and DOWNLOADING; without a cache service it returns false.
	 */
	private boolean isDownloading(String uri)
	{
		boolean result = false;
		if (audioCacheService != null)
		{
			final CacheItem.CacheState status = audioCacheService.getStatus(uri);
			if (status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING)
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns the empty string, never null, when there is no playlist or item, so callers can call
	 * equals on it. isCurrentFile rejects empty URIs, so a broadcast with an empty extra never
	 * matches.
	 */
	private String getCurrentUri()
	{
		final AudioItem track = (playlist != null ? playlist.getItem(trackIndex) : null);
		return (track != null ? track.uri : "");
	}
	
	private boolean isCurrentFile(String uri)
	{
		boolean result = false;
		
		if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Sends the intent as a started command so playback survives unbinding. If the service is not
	 * yet bound, it binds with the same intent so onServiceConnected can sync the screen; if
	 * already bound, it syncs the seek bar at once.
	 */
	private void startAudio(Intent intent)
	{
		startService(intent);
		if (! audioServiceBound)
		{
			audioServiceStarted = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			syncProgress();
		}
	}
	
	/**
	 * NONE from the cache, or having no cache service, means the cache knows nothing about the
	 * URI, so the given playback state is shown instead.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState playingFallback)
	{
		CacheItem.CacheState state = (audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE);
		if (state == CacheItem.CacheState.NONE)
		{
			state = playingFallback;
		}
		return state;
	}

	private void stopStatusBlink()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}
	
	/**
	 * currentTimeText is only set by setCurrentTime, so the blink does not start before the time
	 * label has been written once.
	 */
	private void startStatusBlink()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Refreshes the seek bar from the service when the service is prepared on this track, and
	 * otherwise from the cache's saved position for the shown URI. It looks the bar up again on
	 * every call, installs the drag listener, and if the service is playing starts progressUpdater
	 * one second later.
	 */
	private void syncProgress()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
		}
		else if (audioService == null)
		{
		}
		else
		{
			boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentTrackPlaying)
			{
				// Takes the maximum from the service's own duration, so the bar matches the loaded
				// media even when the feed's duration was missing.
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getPosition();
				// A position of 0 or less shows as 0:00.
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(TimeFormatter.formatTime(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
				if (audioService.isPlaying())
				{
					// Posted on the seek bar, so the update runs on the UI thread.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem track = null;
				if (playlist != null)
				{
					track = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && track != null)
				{
					final int progress = audioCacheService.getProgress(track.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// Replaced on every sync. Only user drags act. They seek the service only when it is
			// on this track, but always update the time label and the saved cache position, so
			// dragging on an episode that is not playing sets where its next playback starts.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrackPlaying)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
			});
			// Both conditions are needed: the service may be playing another episode of the same
			// podcast, and then this screen must show the play button.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying);
		}
	}
	
	/**
	 * Exactly one of the play and pause buttons is visible. The surrounding buttons container
	 * takes the matching listener, so tapping anywhere on it toggles.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * STOPPED and READY clear the label; every other state shows its own label.
	 */
	private void showCacheStatus(CacheItem.CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	private void setStatusText(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	/**
	 * Does nothing until the cache service is bound; cacheServiceConnection calls it again on
	 * connect.
	 */
	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			showCacheStatus(audioCacheService.getStatus(uri));
		}
	}
	
	/**
	 * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int result = 0;
		
		final SeekBar seekBar = getSeekBar();
		if (seekBar != null)
		{
			result = seekBar.getProgress();
		}
		
		return result;
	}
	
	private void setCurrentTime(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}
	
	/**
	 * Only a positive saved position is applied, so an unknown or zero position leaves the bar
	 * where it was.
	 */
	private void restoreProgress(String uri)
	{
		if (audioCacheService != null)
		{
			final int progress = audioCacheService.getProgress(uri);
			if (progress > 0)
			{
				final SeekBar seekBar = getSeekBar();
				if (seekBar != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}
	
	/**
	 * The time label is reset even when no seek bar is found.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * The go-to item is visible when the service plays this playlist and the playlist's current
	 * index differs from the shown one. Only an actual change calls supportInvalidateOptionsMenu,
	 * which makes onPrepareOptionsMenu recompute it.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			final boolean isItemVisible = gotoTrackItem.isVisible();
			final boolean isGotoTrackShouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (isItemVisible != isGotoTrackShouldBeVisible)
			{
				gotoTrackItem.setVisible(isGotoTrackShouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentNavChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * finish() is called before the default handling.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Caches the lookup; onStop clears the field, so a restarted screen looks the bar up again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Uses playMode as read in onStart, so the user's default mode decides between streaming and
	 * downloading.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}
	
	/**
	 * Skips ids already present, so building the menu again for the same view does not duplicate
	 * entries.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int id, int stringId)
	{
		if (contextMenu.findItem(id) == null)
		{
			contextMenu.add(Menu.NONE, id, 0, stringId);
		}
	}
	
	/**
	 * The ids 11 to 19 added here are handled in onContextItemSelected. A downloadable track that
	 * is not yet cached gets download, cancel, stream, pause and stop entries chosen from its
	 * cache state. Other tracks get play, pause and stop chosen from the service state. Rewind
	 * appears when the bar has progress, and delete appears when the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		
		if (contextMenu == null)
		{
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCacheService == null || playlist == null)
			{
			}
			else
			{
				AudioItem currentTrack = playlist.getItem(trackIndex);
				if (currentTrack != null && currentTrack.isDownloadable() && ! audioCacheService.isDownloaded(getCurrentUri()))
				{
					if (downloadsEnabled && isDownloadable(getCurrentUri()))
					{
						addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
					}
					if (isDownloading(getCurrentUri()))
					{
						addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
					}

					String uri = getCurrentUri();
					boolean isStreamable = false;
					if (audioCacheService != null)
					{
						final CacheItem.CacheState status = audioCacheService.getStatus(uri);
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded, playing or paused.
						if (status == CacheItem.CacheState.STREAMING ||
							status == CacheItem.CacheState.DOWNLOADING ||
							status == CacheItem.CacheState.DOWNLOADED ||
							status == CacheItem.CacheState.PLAYING ||
							status == CacheItem.CacheState.PAUSED)
						{
						}
						else
						{
							isStreamable = true;
						}
					}
					if (isStreamable)
					{
						addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null)
				{
					// Play is offered unless this exact track is already playing, so a paused or
					// stopped track can be resumed from here.
					if (! isCurrentTrackPlaying() || ! audioService.isPlaying())
					{
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// audioService is null in this branch, so isCurrentTrackPlaying() is false and
					// play is always offered.
					if (! isCurrentTrackPlaying() || ! audioService.isPlaying())
					{
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
				}

				// Reads the cached seekBar field, which is null after onStop until a lookup helper
				// sets it again.
				if (seekBar != null)
				{
					if (seekBar.getProgress() > 0)
					{
						addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
					}
				}
				
				if (audioCacheService.isDownloaded(getCurrentUri()))
				{
					addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	/**
	 * Every handled id returns true. Download, download-and-play and delete fall back to explicit
	 * cache-service intents when the service is not bound, carrying the URI and the autoplay flag
	 * as extras.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		
		switch (item.getItemId())
		{
			// Download and play: autoplay true, so the cache receiver starts playback when the
			// download completes.
			case 11:
			{
				if (audioCacheService != null)
				{
					audioCacheService.downloadItem(getCurrentUri(), false, true);
				}
				else
				{
					final Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
					startService(intent);
				}

				result = true;
				getActivityTitleForAnalytics();
			}
			break;

			// Download only: autoplay false, so completion just shows DOWNLOADED.
			case 12:
			{
				if (audioCacheService != null)
				{
					audioCacheService.downloadItem(getCurrentUri(), false, false);
				}
				else
				{
					final Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
					startService(intent);
				}
				result = true;
			}
			break;

			// Cancel needs a bound cache service; without one nothing is sent.
			case 13:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				result = true;
			}
			break;
				
			// Streams regardless of the user's default play mode.
			case 14:
			{
				startPlayback(PlaybackMode.STREAM);
				result = true;
				getActivityTitleForAnalytics();
			}
			break;

			case 15:
			{
				startPlayback(playMode);
				result = true;
				getActivityTitleForAnalytics();
			}
			break;

			// Checks again that this exact track is the service's current one, since the menu may
			// have been built before the state changed.
			case 16:
			{
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				result = true;
			}
			break;
				
			// STOP goes to the service when it holds this playlist, even if it is on another
			// episode.
			case 17:
			{
				if (isPlaylistPlaying())
				{
					final Intent intent = new Intent("com.valmelio.indo.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				result = true;
			}
			break;
				
			// Rewinds the service whenever it holds this playlist, even on another episode, and
			// clears the saved position of the playlist's current item. The bar moves only when
			// that item is the shown one.
			case 18:
			{
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem track = playlist.getCurrentItem();
						if (track != null)
						{
							audioCacheService.setProgress(track.uri, 0);
						}
					}
					final SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						boolean isCurrentTrackPlaying = isCurrentTrackPlaying();
						if (isCurrentTrackPlaying)
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				result = true;
			}
			break;

			case 19:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentUri());
				}
				else
				{
					final Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				result = true;
			}
			break;

			default:
			{
				result = super.onContextItemSelected(item);
			}
			break;
		}
		
		return result;
	}

	/**
	 * Connects the play button, the pause button and the buttons container to click listeners and
	 * context menus, resolves episodeId, and shows a track from saved state or from the launching
	 * intent's TRACK_INDEX when a playlist is already set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast16824_activity_title);

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (episodeId == -1)
		{
			episodeId = ActivityIds.getId(this, "com.valmelio.indo.Podcast16824");
		}

		// The trackIndex restored here is also what onStart shows once it has fetched the
		// playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
		
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1)
		{
			final Intent intent = getIntent();
			if (intent != null)
			{
				// TRACK_INDEX defaults to -1, which showTrack ignores because the playlist has no
				// item there.
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16824_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		// AdLoader receives the banner container even when it is absent from the layout.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBannerAd(this, layout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarTint(-1);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Reuses this instance for a new episode. It takes the manager's current playlist when there
	 * is one and shows TRACK_INDEX; a missing index leaves the shown track as it is.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent == null)
		{
		}
		else
		{
			setIntent(intent);
			
			Playlist list = Podcast16824_PlaylistManager.getCurrentPlaylist();
			if (list != null)
			{
				playlist = list;
			}
			
			final int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				showTrack(index);
			}
		}
	}

	/**
	 * Keeps the four items whose visibility updateDownloadMenuItems and updateGotoTrackItem change
	 * later without rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		result = true;
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, result);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
				result = true;
			}
			break;

			// The message is the title, then artist, album and formatted date in parentheses when
			// present, then the URI. For example, title T with artist A and no album or date gives
			// "T (A) " followed by the URI. Without a playlist the activity title is used; with a
			// playlist but no item, the message is empty.
			case R.id.share:
			{
				String message = "";
				String titleForAnalytics = getTitle().toString();

				if (playlist == null)
				{
					message = titleForAnalytics;
				}
				else
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						String title = track.title;
						String artist = track.artist;
						String album = track.album;
						String date = track.pubDate;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";

							if (hasArtist)
							{
								title += artist;
								if (hasAlbum)
								{
									title += ", " + album;
								}
								if (hasDate)
								{
									// An unparsable date is left out, while the parentheses and
									// other parts remain.
									Date dateObject = DateParser.parse(date);
									if (dateObject != null)
									{
										title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								title += album;
								if (hasDate)
								{
									Date dateObject = DateParser.parse(date);
									if (dateObject != null)
									{
										title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date dateObject = DateParser.parse(date);
								if (dateObject != null)
								{
									title += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							title += ")";
						}

						title += " ";
						title += track.uri;

						message = title;
					}
				}

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// listening_to wraps the message. ACTION_SEND with text/plain lets any app that
				// accepts shared text receive it.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				startActivity(intent);

				result = true;
			}
			break;
				
			// Same rule as context item 17: it stops the service whenever it holds this playlist.
			case R.id.stop:
			{
				if (isPlaylistPlaying())
				{
					final Intent intent = new Intent("com.valmelio.indo.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				result = true;
			}
			break;

			// The same download-only request as context item 12, with autoplay false.
			case R.id.download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.downloadItem(getCurrentUri(), false, false);
				}
				else
				{
					final Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
					startService(intent);
				}

				result = true;
			}
			break;

			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				result = true;
			}
			break;
				
			// Shows the playlist's current index; -1 means nothing is current, and the user is
			// told with a toast.
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					final int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); 
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
				}
				result = true;
			}
			break;

			// Same behavior as context item 18.
			case R.id.rewind:
			{
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem track = playlist.getCurrentItem();
						if (track != null)
						{
							audioCacheService.setProgress(track.uri, 0);
						}
					}
					final SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						boolean isCurrentTrackPlaying = isCurrentTrackPlaying();
						if (isCurrentTrackPlaying)
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				result = true;
			}
			break;
				
			// Same as context item 19; the DELETED broadcast then updates the status text and
			// menus.
			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentUri());
				}
				else
				{
					final Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				result = true;
			}
			break;

			default:
			{
				result = super.onOptionsItemSelected(item);
			}
			break;
		}
		
		return result;
	}

	/**
	 * Recomputes visibility each time the menu is shown, using the same checks as
	 * updateGotoTrackItem and updateDownloadMenuItems, but without comparing against old values.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist == null || audioService == null)
			{
				gotoTrackItem.setVisible(false);
			}
			else
			{
				boolean correctPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				// For example, a current index of 4 while showing index 2 makes the item visible;
				// showing 4, or a current index of -1, hides it.
				boolean isVisible = correctPlaylistPlaying && currentTrack != -1 && currentTrack != trackIndex;
				gotoTrackItem.setVisible(isVisible);
			}
		}
		
		if (! downloadsEnabled || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else
		{
			String uri = getCurrentUri();
			AudioItem currentTrack = playlist.getItem(trackIndex);
			boolean isDownloadable = (currentTrack != null && currentTrack.isDownloadable() && ! audioCacheService.isDownloaded(uri));
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isDownloading(uri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(currentTrack != null && currentTrack.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Stores trackIndex, the only state restored here; the playlist is fetched again from
	 * Podcast16824_PlaylistManager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Polls the service once a second while it plays and moves the bar only when the service is on
	 * this track. It stops rescheduling itself once playback stops, and syncProgress starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (isCurrentTrackPlaying)
				{
					final int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	
	/**
	 * On connect it reconciles playlists. An empty service playlist takes this one. A matching one
	 * replaces the local object, so both refer to the same list. A different one is replaced only
	 * when it is not preparing, playing or paused, so another podcast's active playback is not
	 * interrupted.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// get() can return null; audioService then stays null and audioServiceBound stays
			// false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			
			if (audioService != null)
			{
				audioServiceBound = true;

				syncProgress();
				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
					// If the service is paused on this exact item, the time stops blinking.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.playbackState == AudioService.PlaybackState.Paused)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								if (currentItem.isSameAs(audioService.getCurrentItem()))
								{
									stopStatusBlink();
								}
							}
						}
					}
				}
				else
				{
					// With no local playlist, the service's playlist is adopted only when it came
					// from player type 2 and its class name, or name fragment, matches this
					// activity; the playlist's current track is then shown.
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
					{
						String titleForAnalytics = getClass().getName();
						String currentTitle = currentPlaylist.className;
						if (titleForAnalytics.equals(currentTitle) || titleForAnalytics.contains(currentPlaylist.classNameFragment))
						{
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		// Android calls this when the connection is lost unexpectedly. audioServiceStarted stays
		// true, so onStart does not bind again until onStop clears it.
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Registered in onStart and unregistered in onStop, so it only updates a started screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.valmelio.indo.extra.STATE");
				final int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
				final AudioItem item = (AudioItem) intent.getParcelableExtra("com.valmelio.indo.extra.CURRENT_ITEM");
				// Acts only when the broadcast comes from player type 2, the playlist's current
				// index is the shown track and the item matches. Any other state change resets the
				// bar and shows the play button, since this screen's track is then not the one
				// playing.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
				{
					// valueOf throws if the extra is missing or is not a state name.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing)
					{
						syncProgress();
						startStatusBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopStatusBlink();

						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startStatusBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						startStatusBlink();
						if (playlist != null)
						{
							final AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isDownloadable() && (audioCacheService == null || ! audioCacheService.isDownloaded(currentItem.uri)))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					// Playing is the state in which the service's current track may differ from
					// the one shown, so the go-to item is re-evaluated.
					if (state == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startStatusBlink();
				}
			}
			else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions for other files are ignored. A match moves the bar and saves the
				// position, so the cache keeps the latest point for resuming.
				final String uri = intent.getStringExtra("com.valmelio.indo.extra.FILE");
				if (isCurrentFile(uri))
				{
					final int position = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
					final SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(uri, position);
					}
				}
			}
			else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action))
			{
				// This follows the service when it moves to another track of this playlist, and
				// skips a redraw when the index is already shown.
				final int index = intent.getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlaylistPlaying() && audioService.getPlayerType() == 2)
				{
					showTrack(index);
				}
			}
			else if ("com.valmelio.indo.broadcast.ERROR".equals(action))
			{
				// Shows the error label only while the service is bound; the broadcast carries no
				// URI, so it is not matched to the shown track.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Switches the cache to this podcast's file first, so every later status and progress lookup
	 * reads this podcast's entries. It then refreshes the status and, unless the service is on
	 * this track, restores the saved position.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			
			if (audioCacheService != null)
			{
				audioCacheService.switchCache("Podcast16824_cache.dat");

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						updateCacheStatus(currentItem.uri);

						boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrackPlaying = audioService != null && isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
						if (audioService == null || ! isCurrentTrackPlaying)
						{
							restoreProgress(currentItem.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Each broadcast is matched against the shown URI, or for LOADED against this podcast's cache
	 * file name, before any view or menu changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				if (fileName != null && fileName.equals("Podcast16824_cache.dat"))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fileName = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentUri()))
					{
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setVisibility(View.GONE);
						}
						
						updateDownloadMenuItems();
						
						// AUTOPLAY comes from the download request: download-and-play sets it,
						// plain download does not.
						boolean autoplay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
						if (autoplay)
						{
							final Intent startIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							showCacheStatus(CacheItem.CacheState.PLAYING);
							if (audioCacheService != null && playlist != null)
							{
								// Without a bound service on this track the position is -1, and
								// only the status is stored.
								int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
								if (position != -1)
								{
									audioCacheService.setProgressStatus(fileName, position, CacheItem.CacheState.PLAYING);
								}
								else
								{
									audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
								}
							}
							startIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
							// No SEEK_TO extra is added; the start position is stored in the cache
							// through setProgressStatus when the service is on this track.
							startAudio(startIntent);
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.DOWNLOADED);
							if (audioCacheService != null && playlist != null)
							{
								int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
								if (position != -1)
								{
									audioCacheService.setProgressStatus(fileName, position, CacheItem.CacheState.DOWNLOADED);
								}
								else
								{
									audioCacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileName = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentUri()))
					{
						setStatusText(context.getString(R.string.status_deleted));
						
						// After 4.5 seconds the deleted label is replaced by the live state:
						// PLAYING or PAUSED from the service, and otherwise the cache status.
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showCacheStatus(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showCacheStatus(CacheItem.CacheState.PAUSED);
										}
										else if (audioCacheService != null)
										{
											updateCacheStatus(getCurrentUri());
										}
									}
									else if (audioCacheService != null)
									{
										updateCacheStatus(getCurrentUri());
									}

									updateDownloadMenuItems();
								}
							}, 4500L);
						}
						
						Toast.makeText(Podcast16824_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentUri()))
					{
						// CANCELLED shows its own label and refreshes the menu so download is
						// offered again.
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentUri()))
					{
						final String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
						// An error message in the broadcast is shown through the error_message
						// string; without one, the generic ERROR label is used.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}

						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final String fileName = intent.getStringExtra("com.valmelio.indo.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()))
				{
					final String state = intent.getStringExtra("com.valmelio.indo.extra.STATUS");
					if (state != null)
					{
						// valueOf throws if the status extra is not a cache state name.
						final CacheItem.CacheState status = CacheItem.CacheState.valueOf(state);
						showCacheStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart next to the other receivers. It reports byte progress and failures for
	 * the shown URI through the status text and progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					final long progress = intent.getLongExtra("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.valmelio.indo.extra.TOTAL_BYTES", 0);
					// With a known total, both long counts are converted by scaleBytes to int
					// values for the int-based ProgressBar, and the bar hides once progress
					// reaches the total. With no total, only the downloaded byte count is shown.
					if (total > 0)
					{
						final String message = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(message);

						int progressAsInt = TimeFormatter.scaleBytes(progress);
						int totalsAsInt = TimeFormatter.scaleBytes(total);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalsAsInt);
							downloadProgress.setProgress(progressAsInt);
							downloadProgress.setVisibility(progressAsInt < totalsAsInt ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						final String message = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusText(message);
					}

					updateDownloadMenuItems();
				}
			}
			else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentUri()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setVisibility(View.GONE);
						}
						
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentUri()))
					{
						final String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setVisibility(View.GONE);
						}
						
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Changes only the visibility that differs and invalidates the menu once at the end if
	 * anything changed, so frequent progress broadcasts do not rebuild the menu each time.
	 */
	private void updateDownloadMenuItems()
	{
		boolean invalidateMenu = false;
		
		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem currentTrack = playlist.getItem(trackIndex);
			boolean isDownloadable = (currentTrack != null && currentTrack.isDownloadable() && ! audioCacheService.isDownloaded(uri));

			if (downloadItem != null)
			{
				boolean oldValue = downloadItem.isVisible();
				boolean newValue = isDownloadable && isDownloadable(uri);
				if (oldValue != newValue)
				{
					downloadItem.setVisible(newValue);
					invalidateMenu = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean oldValue = cancelDownloadItem.isVisible();
				// Cancel shows only in the DOWNLOADING state here.
				boolean newValue = isDownloadable && (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
				if (oldValue != newValue)
				{
					cancelDownloadItem.setVisible(newValue);
					invalidateMenu = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean oldValue = deleteItem.isVisible();
				boolean newValue = currentTrack != null && currentTrack.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri());
				if (oldValue != newValue)
				{
					deleteItem.setVisible(newValue);
					invalidateMenu = true;
				}
			}
		}
		else
		{
			// Without a cache service or a playlist, all three download items are hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}
		
		if (invalidateMenu)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Each tick flips the current-time view between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				if (blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Fetches the playlist, shows the track again and reads the play mode. It then binds both
	 * services and registers the receivers only when not already done, so repeated onStart calls
	 * do not register twice. The closing syncProgress does nothing until the audio service
	 * connects, because binding completes asynchronously.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		if (playlist == null)
		{
			playlist = Podcast16824_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast16824_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist == null)
		{
		}
		else 
		{
			// A remembered trackIndex takes precedence over the intent's TRACK_INDEX.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				final Intent intent = getIntent();
				if (intent != null)
				{
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The START intent is only bound here, not started; starting happens later, in startAudio.
		if (! audioServiceBound && ! audioServiceStarted)
		{
			audioServiceStarted = true;
			final Intent serviceIntent = new Intent("com.valmelio.indo.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (! cacheServiceBound && ! cacheServiceStarted)
		{
			cacheServiceStarted = true;
			bindService(new Intent("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// The filters register the actions that the receivers' onReceive methods compare against.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null)
		{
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
			if (audioCacheServiceReceiver != null)
			{
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		
		syncProgress();
	}

	/**
	 * Saves this podcast's cache file, directly or through a SAVE_CACHE intent when unbound. It
	 * then unbinds, clears each started flag and service reference, and unregisters the receivers
	 * so no broadcast reaches a stopped screen. The nulled view fields are looked up again on the
	 * next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (audioCacheService != null)
		{
			audioCacheService.saveCache("Podcast16824_cache.dat");
		}
		else
		{
			final Intent intent = new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.valmelio.indo.extra.FILENAME", "Podcast16824_cache.dat");
			startService(intent);
		}
		// Clearing audioServiceStarted together with the bound flag lets the next onStart bind
		// again.
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
			audioService = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
