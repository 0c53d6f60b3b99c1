/*
 * Shows a podcast's episodes in a RecyclerView and turns taps, context-menu choices and toolbar
 * actions into intents for the playback service, the cache service, the playlist manager and the
 * ringtone service. onStart binds the playback and cache services and registers four broadcast
 * receivers, and onStop undoes each of these. The service connections fill audioService and
 * audioCacheService, and the receivers refresh the list when those services or the manager report
 * changes. The playlist is either built at once from resource arrays or loaded or expanded by the
 * manager, which hands it back through its static current-playlist slot. Setting a track as a
 * sound first walks through the write-settings and storage permission steps.
 */
package com.valmelio.indo;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Podcast activity: lists the episodes of the playlist and controls their playback,
 * download and caching.
 */
public class Podcast16827 extends AndromoActivity implements View.OnClickListener,
		EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ItemContextMenuListener,
		ActivityCallbacks.ActionCallback, ActivityCallbacks.ActionCallbackExtra {
	// The name of the file where the cache tracking document is saved
	private static final String CACHE_FILENAME = "Podcast16827_cache.dat";

	/**
	 * Static, so every instance shares it; onCreateItemContextMenu offers the Download entries
	 * only while it is true.
	 */
	private static boolean showCacheStatus = true;

    /**
     * Toast for messages.
     */
    private Toast toast = null;
    
	/**
	 * Set to true when the framework asks for a non-configuration instance, which happens across a
	 * configuration change, and set back to false in each onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Its adapter is created lazily by refreshAdapter; several methods cast getAdapter() to
	 * EpisodeListAdapter, so another adapter type here would throw ClassCastException.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Filled by playbackConnection.onServiceConnected from the binder and dropped in onDestroy;
	 * null until the service is bound, which is why most uses check it first.
	 */
	private AudioService audioService;
	/**
	 * Can be swapped for the playback service's own instance when both are the same playlist, or
	 * replaced by the manager's playlist when a load or expansion broadcast arrives.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects; the adapter is handed audioCacheService itself
	 * as its snapshot.
	 */
	private CacheSnapshot cacheSnapshot;
	/**
	 * Re-read from PodcastPreferences on every onStart, so a change made on the preferences screen
	 * applies when the user returns.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
	 * capture the scroll offset of the description.
	 */
	private View trackInfoView;
	/**
	 * The scroll offset and the trackInfo strings are filled by applyTrackInfo, written out in
	 * onSaveInstanceState and read back in onCreate, so a recreated track info dialog shows the
	 * same text at the same position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The episode whose info is being fetched; the track info menu action sets it, onPrepareDialog
	 * starts the fetch for it, and it is cleared on completion, error or cancel.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a value written on another thread is seen by the UI thread when isNewHtml
	 * compares against it.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the track info dialog is up; the OK button and cancel both clear it, and
	 * onPrepareDialog fills the dialog views only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Cleared in onStop; seekBarUpdater and the position broadcast skip their updates while it is
	 * null.
	 */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeCurrentText the first time it is needed.
	 */
	private TextView timeCurrentView;
	/**
	 * Looked up lazily by setStatusText; onStop and playTrack clear it, so the next status text
	 * does a fresh lookup.
	 */
	private TextView trackTitleView;

	/**
	 * Each receiver field is null while that receiver is unregistered; onStart registers it only
	 * when null, and onStop unregisters and nulls it again.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * cacheBinding is raised as soon as bindService is called, so a second onStart before
	 * onServiceConnected does not bind twice; cacheBound is raised on connection.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand; then the
	 * playlist is loaded, saved and refreshed through the manager, and the refresh action is
	 * offered.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as both the service and the playlist are ready;
	 * onServiceConnected and refreshAdapter each consume it. onCreate resets it.
	 */
	private boolean pendingAutoStart;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation defers its
	 * spinner while this is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; kept across
	 * recreation through the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * Keeps the last swatch color reported to onToolbarSwatchReady, ignoring -1.
	 */
	private int toolbarColor;

	/**
	 * -1 until onCreate resolves it through ActivityIds; used to name the activity in share text
	 * when nothing better is known.
	 */
	int fallbackTitleId = -1;

	/**
	 * shareEnabled gates the per-episode Share entry in the context menu; showShareAction decides
	 * whether the toolbar share item is shown as an action or removed.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * startCacheCleanup stores each new task here; onStop cancels the stored task and clears the
	 * reference.
	 */
	private CacheCleanupTask cacheCleanupTask;
	/**
	 * Background pass over the playlist that lines the cache service's per-URI state up with the
	 * files on storage and with what the playback service is doing; it yields a Boolean that tells
	 * onPostExecute whether the list must be redrawn.
	 */
	final class CacheCleanupTask extends AsyncTask {

		public CacheCleanupTask() {
		}

		@Override
		protected final void onCancelled() {			
		}

		/**
		 * Reads the fields playlist, audioCacheService and audioService of the activity; with no
		 * playlist or no cache service there is nothing to reconcile and the result is false.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			
			if (playlist != null && audioCacheService != null) {
				// Storage and auto-download settings are read once per pass rather than per item.
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();

				// With the playback service bound, play states are reconciled too; without it, the
				// else branch only clears download flags for missing files.
				if (audioService != null) {
					// True only when the service holds the same playlist as this activity.
					boolean playlistIsPlaying = playlist
							.isSamePlaylist(audioService.getPlaylist());
					
					// When another playlist is playing, a placeholder item stands in, so the
					// current-track checks below compare against it instead of null.
					AudioItem currentItem = playlistIsPlaying ? audioService
							.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					changed = false;
					// The loop checks isCancelled on each step, so onStop's cancel ends the pass
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						// Null entries are skipped instead of failing the whole pass.
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean currentTrack = item.isSameAs(currentItem);
						// Only URIs the cache already tracks are checked for download flag and
						// state.
						if (audioCacheService.contains(uri)) {
							CacheItem cacheItem = audioCacheService
									.getItem(uri);
							// Forget cached files that are no longer on storage
							if (cacheItem.downloaded
									&& !(storageAvailable && isCachedFile(uri))) {
								audioCacheService.setDownloaded(uri,
										false);
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED items are started only when auto download is allowed and the
							// item is downloadable and not live, with the same arguments the plain
							// Download menu action uses.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.source.isLive()) {
									audioCacheService.downloadItem(item.uri, false, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!playlistIsPlaying || !currentTrack)) {
								// A row left in PLAYING or STREAMING that is not the service's
								// current track of this playlist is reset; for example, after
								// switching from track 2 to track 5, track 2 goes to STOPPED.
								audioCacheService.setStatus(
										uri,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track is then set from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, otherwise left as it is. It was
						// excluded from the reset above, so its last state holds.
						if (playlistIsPlaying && currentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(uri,
											CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									audioCacheService.setStatus(uri,
											CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(uri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				
				} else {
					// Without a playback service only the stale download flag is cleared, for
					// files the cache marks downloaded that are gone or on storage that is
					// unavailable.
					int trackCount = playlist.size();
					changed = false;
	
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
	
						if (item != null) {
							String uri = item.uri;
	
							if (audioCacheService.contains(uri)
									&& audioCacheService.getItem(uri).downloaded
									&& !(storageAvailable && isCachedFile(uri))) {
								audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = audioCacheService;
				}
				changed = false;
			}
			
			// The raw AsyncTask type makes the result an Object, so the flag is boxed here and
			// unboxed in onPostExecute.
			return new Boolean(changed);
		}
		
		/**
		 * Runs on the UI thread; the list is redrawn only when the pass was not cancelled and
		 * changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean)result;
		
			if (!isCancelled() && changedResult) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter 
								= recyclerView.getAdapter();
	
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


    private int unsetPosition = -536870913;
    private int unsetOffset = -536870913;

    /**
     * Which sound request (1 to 3) and which track wait for a permission step; -1 means none. They
     * survive the write-settings screen and the permission dialog, and are cleared when a step is
     * refused or finished.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Returned by getActivityTypeForAnalytics.
     */
    static final String ANALYTICS_TYPE = "Podcast";
	
	private static final String LOG_EVENT_NAME_SUFFIX = "_event";
	
	/**
	 * Static and shared by all instances; isParentReachable asks it about the "material"
	 * navigation.
	 */
	private static AndromoActivity.NavigationChecker themeChecker = new AndromoActivity.NavigationChecker();

	/**
	 * Joins the fixed prefix and the suffix, giving "podcast_event".
	 */
	private static final String logEventName() {
		return String.format("%s%s",  "podcast", LOG_EVENT_NAME_SUFFIX);
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The audio_main layout must contain the ids looked up here and in the other methods, such as
	 * recycler, contentAdLayout, track_title and time_current.
	 */
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16827_activity_title);	
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_TYPE;
	}
	
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;
	
	/**
	 * Builds the list, restores saved fields, then picks where the playlist comes from. If the
	 * manager is idle, an expandable playlist is requested from the manager's saved file, and any
	 * other playlist is built here from the resource arrays. If the manager is busy, only the
	 * flags are set and the spinner restarted; the playlist then arrives through
	 * PlaylistManagerReceiver.
	 */
	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast16827_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The RecyclerView's own size does not depend on the adapter's contents, which lets it
		// skip relayouts when rows change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; the field starts at -1.
		if (fallbackTitleId == -1) {
			fallbackTitleId = ActivityIds
					.getId(this);
		}

		boolean restoredGettingTrackInfo = false;
		boolean restoredShowingTrackInfo = false;
		
		// Restore previous state if available (for example, on screen rotation)
		if (savedInstanceState != null) {
			// The chained assignment keeps a local copy that decides the playlist's allowed age
			// below.
			restoredShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad" + 7 + "Html");			
			// A non-null item means a fetch was running; when the progress dialog is prepared
			// again, onPrepareDialog restarts the fetch for it.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoredGettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored status text is pushed back into the title view right away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			// Restores a spinner request that was waiting for the menu; onCreateOptionsMenu acts
			// on it.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Reset on every creation, so no start request carries over a recreation.
		pendingAutoStart = false;
		// The manager's busy state decides whether a new load or build may start now.
		if (!Podcast16827_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, TRACK_TYPES_ID, TRACK_FILES_ID);
				if (playlistExpandable) {
					needRefreshAction = true;
					
					// Reload the playlist when it is older than a day, or right away
					// when a track info dialog is being restored.
					long maxAge = (restoredShowingTrackInfo
							|| restoredGettingTrackInfo) 
									? 0 : 1 * 24 * 60 * 60 * 1000;
					// The age is sent as MAX_AGE_MILLISECS: 1 × 24 × 60 × 60 × 1000 = 86,400,000
					// ms normally, 0 when restoring track info.
					loadPlaylist(maxAge);

				} else {
					// Built synchronously from the four resource arrays with the same id, item
					// class and modes that expandPlaylist uses, so the adapter can be created
					// immediately.
					Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
					expander.playlistId = "Podcast16827/podcast_playlist_543692_341420_16827";
					Playlist.PlaylistExpander tracks = expander.withResources(this, TRACK_FILES_ID,
									TRACK_TITLES_ID, TRACK_DESCRIPTIONS_ID,
									TRACK_TYPES_ID);
					tracks.advanceMode = Playlist.AdvanceMode.MANUAL;
					tracks.shuffleMode = currentShuffleMode();
					tracks.repeatMode = Playlist.RepeatMode.OFF;
					tracks.itemClassName = "com.valmelio.indo.Podcast16827_Episode";
					
					playlist = tracks.build();
					refreshAdapter();
				}
		} else {
			// On a fresh start the flags are computed here; after recreation the saved values
			// stay.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, TRACK_TYPES_ID, TRACK_FILES_ID);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running gets its spinner back; the EXPANDED or ERROR broadcast
			// stops it.
			if (Podcast16827_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is placed into the contentAdLayout container of the layout.
        AdLoader.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the initial display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// The display can be null, in which case lastRotation stays -1.
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Pairs with onStop: re-reads the play mode, binds the playback and cache services, and
	 * registers the four receivers.
	 */
	@Override protected void onStart() {
		super.onStart();
		// Read on each start, so a preference change made elsewhere applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		startPlaybackService();
		// Skipped while a bind is pending or already done, so onStart never binds the cache twice.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			// The explicit component targets AudioCacheService; BIND_AUTO_CREATE creates it if it
			// is not running.
			Intent intent = new Intent("com.valmelio.indo.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Cache events: download results, status changes, deletions, cache file loads,
		// cancellations and errors.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
			// An intent matches only if all its categories are in the filter, so broadcasts tagged
			// with the default category still reach the receiver.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
			
		}
		if (audioServiceReceiver == null) {
			// Playback service events; AudioServiceReceiver acts on them only while this playlist
			// is the one playing.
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
		if (setRingtoneReceiver == null) {
			// Results from SetRingtoneService after setAsSound starts it.
			IntentFilter filter = new IntentFilter("com.valmelio.indo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valmelio.indo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Manager broadcasts carry this activity's name in their action, so other screens'
			// playlist events do not match.
			IntentFilter filter = new IntentFilter(
					"com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll position and playback state before the activity leaves the foreground;
	 * refreshAdapter reads listIndex back.
	 */
	@Override protected void onPause() {	
		super.onPause();
		savePreferences();

		retainingConfig = false;
	}
	
	/**
	 * Undoes onStart in reverse: saves an expandable playlist, cancels the cleanup pass, unbinds
	 * both services and unregisters every receiver.
	 */
	@Override protected void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding; an expansion is sent with
		// SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Podcast16827_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}
		// playbackServiceStarting is cleared too, so the next onStart binds again.
		if (playbackServiceBound) {
			unbindService(playbackConnection);
			playbackServiceBound = false;
			playbackServiceStarting = false;
		}
		// The adapter stops reading the cache service before it is unbound.
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot((CacheSnapshot)null);
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropped view references are looked up again lazily after a restart.
		trackTitleView = null;
		seekBar = null;
		// Removes the spinner; onRestart may start a new expansion with its own spinner.
		stopRefreshAnimation();
	}
	
	/**
	 * Cancels a running track info fetch and drops the service reference, so late callbacks find
	 * no pending item.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Ids for the activity's managed dialogs, shown through showDialog and rebuilt by the
	 * framework after recreation.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The framework caches each created dialog per id; the content is filled in onPrepareDialog on
	 * every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated with no parent because the dialog hosts it; kept in a field so
				// onPrepareDialog and onSaveInstanceState can reach its views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Both closing paths clear the flag, so a recreated activity does not show
						// the dialog again.
						@Override
						public void onClick(DialogInterface dlg, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			{
				// Indeterminate, since the fetch reports no progress.
				ProgressDialog progress = new ProgressDialog(this);
				dlg = progress;
	
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				
				// Back cancels the fetch, clears the pending item and removes the managed dialog
				// so it is not restored after recreation.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}				
				});
			}
			break;

		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	/**
	 * For the info dialog, fills five sections, showing each heading, divider and text only when
	 * its text is non-empty. For the progress dialog, starts the fetch that fits the pending item:
	 * TrackLoader for live streams, AssetTrackInfoTask for assets, MetadataFetchTask otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleText != null) {
						// A null or empty title falls back to the "no title" string instead of
						// hiding the line.
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							titleText.setText(getString(R.string.track_has_no_title));
						} else {
							titleText.setText(trackInfoTitle);
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
				
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					// The same show-or-hide pattern repeats for album, year, status and
					// description; applyTrackInfo sets artist, album and year to "", so those
					// three stay hidden for info built there.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
				
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
				
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);

					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Scroll to saved position once the dialog has been laid out
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has been laid out;
								// before layout, a saved offset such as 350 would be clamped to 0.
								scrollView.post(new Runnable() { 
									@Override
									public void run() { 
										scrollView.scrollTo(0, trackInfoScrollY);
									} 
								}); 
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {				
			// The item is held in a local because the listeners below clear pendingTrackItem.
			final AudioItem item = pendingTrackItem;
			
			if (item != null) {
				// A stream whose URI equals lastBadHtml gets no query; showTrackInfo with the
				// empty result then shows only its title and description.
				if (item.source.isLive()) {
					// Skip the query when the last one for this stream returned bad HTML
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						final Podcast16827TrackListener callback = new Podcast16827TrackListener(this, item);
						// Podcast16827TrackListener remembers a stream whose status failed; the
						// user is told, and the wait ends.
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(DownloadResult result) {
								callback.onTrackInfo(result);
							}

							@Override
							public void onError(String url, int code) {
								callback.onError(url, code);
								trackInfoTask = null;
								pendingTrackItem = null;
								// The error task is posted through handler, which was created with
								// the activity and runs it on the UI thread.
								handler.post(new Podcast16827TrackInfoErrorTask(Podcast16827.this));
							}
						};
						// The stream URI is the only parameter to the task.
						TrackLoader task = new TrackLoader(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					pendingTrackItem = item;
					Podcast16827TrackInfoListener listener = new Podcast16827TrackInfoListener(this, item);
					// An asset URI is prefixed with the playlist folder when one is set: "ep1.mp3"
					// in folder "audio" opens "audio/ep1.mp3".
					if (item.isAsset()) {
						// Show metadata from asset
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist.folder;

							if (folder != null && !"".equals(folder)) {
								uri = folder + '/' + uri;
							}							
							// If openFd throws, the catch clears the task and pending item and
							// posts Podcast16827ShowTrackInfoTask for the item instead.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
							
						} catch (IOException exception) {
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
						    if (handler != null) {
								handler.post(new Podcast16827ShowTrackInfoTask(this, item));
						    }
						}
					} else {
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item, removal is posted so it runs after this prepare call has
				// returned.
				handler.post(new Runnable() {
					@Override
					public void run() {									
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Clears the task fields at once, then on the UI thread replaces the progress dialog with the
	 * info dialog, opened at the top.
	 */
	void showTrackInfo(AudioItem item, DownloadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
	    if (handler != null) {
			final AudioItem fItem = item;
			final DownloadResult fResult = result;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);									
					applyTrackInfo(fItem, fResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(fItem.uri);
				}
			});
    	}
	}

	/**
	 * Builds the title and status text. With a result, a song title "Live" under item title "Ep 5"
	 * gives "Ep 5", two line breaks, "Live"; the status block is the online or offline line
	 * followed by listener counts and bitrate, one per line. With no result, only the title is
	 * kept and the status text is empty, which hides that section.
	 */
	private void applyTrackInfo(AudioItem item, DownloadResult result) {
		// DownloadResult.empty() is compared by identity, so only that shared instance counts as
		// no result.
		if (result != null && result != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title 
						+ lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any non-zero online value counts as online.
			trackInfoShoutcast = (result.online != 0)
					? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline);
			trackInfoShoutcast += lineSeparator
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
		
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * playbackServiceStarting is raised when bindService is called and keeps startPlaybackService
	 * from binding again until onStop clears both flags.
	 */
	private boolean playbackServiceBound = false;
	private boolean playbackServiceStarting = false;
	/**
	 * On connection: if the service already holds this playlist with items, the activity adopts
	 * the service's instance so rows show its live state; if the service has no playlist or an
	 * empty one, this playlist is handed over; a different non-empty playlist is left alone. Then
	 * cleanup runs, a pending start is honored and the menu is rebuilt.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder b = (ServiceBinder) service;
			audioService = (AudioService) b.serviceReference.get();
			playbackServiceBound = true;
			
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = 
						audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// From here on, the activity and the service share one Playlist object.
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setUpdateCacheStatus(true);
						EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter
									.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is replaced by this one.
					audioService
							.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUpdateCacheStatus(true);
				}

				// Cache states can now be reconciled against the service's real play state.
				startCacheCleanup();
				
			    // Start playback if it was requested before the service was connected
				if (pendingAutoStart) {
					playTrack(0);
					pendingAutoStart = false;
				}
			}
			// The menu is rebuilt so the goto-current-track item reflects the connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			playbackServiceBound = false;
		}
	};

	/**
	 * Re-posts itself every 1,000 ms while the service is playing, so the loop ends on its own
	 * when playback stops or either reference is null.
	 */
	private final Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the bar is set to -1 and the time
					// reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast16827.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	/**
	 * Keys here must match those read in onCreate. The scroll offset is taken from the live view
	 * only while the info dialog is shown; otherwise the key is absent and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save the pending item only when there is one
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// The key is built by concatenation and must stay identical to the expression in onCreate.
		outState.putString("LastBad" + 7 + "Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping an instance across recreation.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Request code for the system write-settings screen; it differs from the sound request codes 1
	 * to 3 that share the pending fields.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Back from the write-settings screen: if writing is now allowed and a request waits, it
	 * continues with the storage permission step for the same request and track; otherwise the
	 * request is dropped. The base class is always called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Second step of setting a sound. Records the request and track; if storage write permission
     * is missing, asks for it, after an explanation dialog when the system says one should be
     * shown, and the answer arrives in onRequestPermissionsResult. With permission already held,
     * it applies the sound at once: request 2 for track 4 sets track 4 as the notification sound.
     */
    private void handleStoragePermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The pending request code doubles as the permission
										// request code, so the result switch can tell which sound
										// type was meant.
										ActivityCompat.requestPermissions(Podcast16827.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										// pendingRequestCode and pendingTrackIndex are not cleared here
										break;
									// Cancel on the explanation dialog drops the pending request.
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);

				// pendingRequestCode and pendingTrackIndex are not cleared here
			}

		} else {
			// Maps each request code to its RingtoneManager type; any other code applies nothing,
			// and the pending fields are cleared either way.
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Applies the sound to pendingTrackIndex, so it relies on handleStoragePermission having
	 * stored it; an empty result array means the request was cancelled. The pending fields are
	 * cleared afterwards for every request code.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
	                                                 String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted. Now set as alarm, ringtone, or notification.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_CODE_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted. Now set as alarm, ringtone, or notification.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_CODE_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted. Now set as alarm, ringtone, or notification.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * a ringtone is refused on a device whose phone type is none; otherwise SetRingtoneService is
	 * started with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager
								= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// With no TelephonyManager the device is not treated as phone-less.
						boolean noPhone = telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (noPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the display name of a RingtoneManager type for messages; any other type throws
	 * IllegalArgumentException, and setAsSound only passes the three handled types.
	 */
	private String soundTypeName(int soundType) {
		String name;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

    /**
     * goto_current_track is visible only when the service holds this playlist and the playlist has
     * a current index.
     */
    @Override public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
        	if (playlist != null && audioService != null) {
        		boolean playingTrack = playlist
						.isSamePlaylist(audioService.getPlaylist());
        		int offsetInList = playlist.getCurrentIndex();
	        
		        item.setVisible(playingTrack && offsetInList != -1);
	        } else {
		        item.setVisible(false);
	        }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent class names come from the activity_000_classes string array.
	 */
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
    	return themeChecker.isReachable(this, "material");
	}

    /**
     * The same listener gets both OK and Cancel, so it must branch on the button it is passed; the
     * cancel listener covers back and touches outside.
     */
    private void showPermissionDialog(final String message,
	                                  final DialogInterface.OnClickListener listener,
	                                  final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

    /**
     * Kept separately from the view so it survives recreation through the saved state.
     */
    private String statusText;

    /**
     * Stores the text even when no view is found, so it can be restored later.
     */
    private void setStatusText(final String strStatus) {
        statusText = strStatus;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(
                                        R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(strStatus);
        }
        
    }

	/**
	 * True only for a non-null value that differs from lastBadHtml: null gives false, and a value
	 * equal to lastBadHtml gives false.
	 */
	private boolean isNewHtml(final String fBadHtml) {
		boolean isNewHtml = false;
		
		if (fBadHtml != null) {
			if (!fBadHtml.equals(lastBadHtml)) {
				isNewHtml = true;
			}
		}
		return isNewHtml;
	}

	/**
	 * These codes also serve as context menu group ids in onContextItemSelected, so every GROUP_
	 * value must differ from 1, 2 and 3.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;

	/**
	 * onContextItemSelected acts on the matching set-sound group only while its flag is true.
	 */
	private boolean ringtonePending = false;
	private boolean notificationPending = false;
	private boolean alarmPending = false;

	/**
	 * First step of setting a sound: explains the need, then opens the system write-settings page
	 * for this package. The result comes back to onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS, and the pending request and track are kept for it.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The write-settings screen expects a "package:" URI naming the
								// app.
								intent.setData(Uri.parse("package:" + "com.valmelio.indo"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								// pendingRequestCode and pendingTrackIndex are not cleared here
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 there is no runtime check for writing settings, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

    /**
     * Handles the transport buttons. Play hands over the playlist and plays its current index, or
     * 0 with no playlist. Prev and next go through the service when it is playing this playlist;
     * otherwise they only move the playlist's cursor and redraw the rows, with no playback. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View view) {
		if (view != null) {
			Intent intent = null;
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
						startService(intent);

						logEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// The service actions are used only when the service plays this playlist, so
					// buttons here do not skip tracks in another screen's playlist.
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
					} else {
						Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
						getString(R.string.audio_shuffle_is_off);
					}
					break;
				case R.id.indicator_repeat:
					// A missing playlist or repeat mode counts as OFF, so the first press gives
					// ONE_TRACK.
					Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
							? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Each entry's id is the list position and its group is the action, which is what
	 * onContextItemSelected switches on. A remote, downloadable episode that is not yet downloaded
	 * gets download, stream and transport entries based on its cache state; other episodes get
	 * play, pause, stop, rewind and delete based on the playlist's play state. Without the cache
	 * service only track info and share are offered.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(
					position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered for any resolvable item, before the cache service is
				// consulted.
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null && item.isDownloadable()
									&& !item.isLocal()
									&& !audioCacheService
											.isDownloaded(item.uri)) {
					if (showCacheStatus) {
						CacheItem.CacheState state;
						// Download is withheld while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
						// while STREAMING, only the plain Download is offered, not Download and
						// play.
						boolean canDownload = audioCacheService != null
								&& (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_DOWNLOAD, position, 0,
									R.string.audio_context_menu_download);
						}
					}
					// Cancel appears only while the download is running.
					if (audioCacheService != null
							&& audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(GROUP_CANCEL_DOWNLOAD, position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Stream is withheld while STREAMING, DOWNLOADING, DOWNLOADED or PLAYING.
					boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(GROUP_STREAM, position, 0,
								R.string.audio_context_menu_stream);
					}

					// True only when this row is the service's current track of this playlist.
					boolean isPlaying = (audioService != null && playlist
							.isSamePlaylist(audioService.getPlaylist()))
							&& playlist.isCurrentIndex(position);

					if (isPlaying && audioService.isPlaying()) {
						menu.add(GROUP_PAUSE, position, 0,
								R.string.audio_context_menu_pause);
					}
					// Stop appears while playing or paused, with rewind once the position is past
					// 0; for other rows, rewind appears when the cache holds a saved progress
					// above 0.
					if (isPlaying && (audioService.isPlaying()
							|| audioService.isPaused())) {
						menu.add(GROUP_STOP, position, 0,
								R.string.audio_context_menu_stop);
						
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService
							.getProgress(item.uri) > 0) {
						menu.add(GROUP_REWIND, position, 0,
								R.string.audio_context_menu_rewind);
					}

				} else {
	
					// This branch covers episodes that are local, not downloadable, or already
					// downloaded.
					boolean isPlaying = (audioService != null && playlist
							.isSamePlaylist(audioService.getPlaylist()))
							&& playlist.isCurrentIndex(position);
					// Uses the playlist's play state, which applyPlaylist copies from the service.
					AudioService.PlaybackState state = playlist.playbackState;
	
					// Play is offered unless this row is the current one and Playing; pause while
					// Playing or Preparing; stop unless Stopped.
					if (!isPlaying
							|| state != AudioService.PlaybackState.Playing) {
						menu.add(GROUP_PLAY, position, 0,
								R.string.audio_context_menu_play);
					}

					if (isPlaying) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(GROUP_PAUSE, position, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(GROUP_STOP, position, 0,
									R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(GROUP_REWIND, position, 0,
								R.string.audio_context_menu_rewind);
					}
					
					// Delete is offered only for a downloaded file.
					if (item != null && audioCacheService
							.isDownloaded(item.uri)) {
						menu.add(GROUP_DELETE, position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added last, whatever the other entries.
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Opens the episode screen for the tapped row, passing the index in the intent; negative
	 * positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
	        // Start the detail activity for the selected item
	        Intent detailIntent = new Intent(this, Podcast16827_Episode.class);
	
	        // CLEAR_TOP reuses an episode screen already on the stack instead of stacking another.
	        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        detailIntent.putExtra("TRACK_INDEX", position);
	        // The playlist travels through the manager's static slot, not in the intent.
	        Podcast16827_PlaylistManager
				.setCurrentPlaylist(playlist);
    		// The detail screen is started through AdLoader, which wraps the intent in an
    		// AdActionRunnable.
    		AdLoader.showInterstitial(this,
    				new AdActionRunnable(this, detailIntent));
		}
	}

    /*
     * Connection to the audio caching service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connection, selects this activity's cache file, switches on cache status updates in
        // the playback service if it plays this playlist, gives the adapter the service as its
        // snapshot and runs a cleanup pass.
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder service) {
    	    ServiceBinder b = (ServiceBinder) service;
    	    
    	    audioCacheService = (AudioCacheService) b.serviceReference.get();
			cacheBound = true;

			// Set the cache for the Podcast activity
			audioCacheService.switchCache(
					CACHE_FILENAME);
			// Status updates are enabled only when the playback service plays this same playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setUpdateCacheStatus(true);
			}

			EpisodeListAdapter adapter 
					= (EpisodeListAdapter)recyclerView
					.getAdapter();

			// Without an adapter yet, refreshAdapter passes the service in when it creates one.
			if (adapter != null) {
				adapter.setCacheSnapshot(audioCacheService);
			}

			// Runs once the cache service is bound, since the pass needs it.
			startCacheCleanup();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// The adapter stops reading cache state after the service goes away.
        	cacheBound = false;
			cacheSnapshot = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter
						.setCacheSnapshot((CacheSnapshot)null);
			}
        }
    };

	/**
	 * Cache broadcasts: a status change redraws the rows; a finished download with autoplay plays
	 * that episode; a deletion of one of this playlist's episodes shows a toast; a load of this
	 * activity's cache file reruns cleanup; an error message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		   @Override
		   public void onReceive(Context context, Intent intent) {
			    String action = intent.getAction();

		    	// Every cache status change redraws all rows.
		    	if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			        RecyclerView.Adapter adapter 
			        					= recyclerView
			        					.getAdapter();
			    	if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
		    	} else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action)
			    		|| "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			    	String uri = intent
			    			.getStringExtra("com.valmelio.indo.extra.FROM_URI");
			        if (uri != null && uri.length() > 0) {
				    	int offset = -1;
				    	if (playlist != null) {
							offset = playlist.indexOfUri(uri);
				    	}
				    	// -1 means the URI is not in this playlist, so downloads started from
				    	// other screens do not start playback here.
				    	if (offset != -1 && intent
								.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false)) {
					    	if (audioService != null) {
					    		audioService
										.setPlaylist(playlist);
					    		audioService.playerType = 2;
					    		audioService.setUpdateCacheStatus(true);
						    }
						    // The play request carries the episode's index in this playlist and
						    // goes to the service even if no binding exists yet.
						    Intent newIntent = new Intent(
											"com.valmelio.indo.audio.action.PLAY", 
													null, Podcast16827.this,
														AudioService.class);
						    newIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", offset);
							newIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
						    startService(newIntent);
							// Binds only when not already bound or binding, so this activity can
							// follow the playback started above.
							startPlaybackService();
					    }
			    	}
		        } else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
			    	String uri = intent
			    			.getStringExtra("com.valmelio.indo.extra.FROM_URI");
			        if (uri != null && uri.length() > 0) {
			        	if (playlist != null) {
				            int offset = playlist.indexOfUri(uri);
				            
				            if (offset != -1) {
					    		Toast.makeText(Podcast16827.this,
					    				R.string.downloaded_file_deleted,
					    				Toast.LENGTH_LONG)
										.show();
							}
						}
			        }
			    } else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
					String filename = intent
							.getStringExtra("com.valmelio.indo.extra.FILENAME");
					// Loads of other screens' cache files are ignored.
					if (filename != null
							&& filename.equals(
									CACHE_FILENAME)) {
						startCacheCleanup();
						RecyclerView.Adapter adapter 
										= recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
				} else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
					// Only a non-empty message is shown.
					String reason = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
					if (reason != null && reason.length() > 0) {
					    	Toast.makeText(Podcast16827.this, 
						    		reason,
						    		Toast.LENGTH_LONG).show();
					}
				}
		}
	}

	/**
	 * Ignores all playback broadcasts unless the service plays this playlist. A state change
	 * redraws the rows, a position change moves the seek bar and time text, and an error message
	 * becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		   @Override
		   public void onReceive(Context context, Intent intent) {
		       String action = intent.getAction();
		   
		       // Checked on each broadcast, so switching playlists in the service silences updates
		       // here.
		       if (isPlayingThisPlaylist()) {
			       if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
					   String fState = intent.getStringExtra("com.valmelio.indo.extra.STATE");
					   int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
	            
			           RecyclerView.Adapter adapter = recyclerView
			        		   							.getAdapter();
			    	   if (adapter != null) {
			               adapter.notifyDataSetChanged();
		               }
		          } else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
		        	   // A missing position extra reads as 0.
		        	   if (seekBar != null) {
		        		   int position = intent.getIntExtra(
			        			"com.valmelio.indo.extra.SEEK_POSITION", 0);
	
		        		   seekBar.setProgress(position);
			        	   setTimeCurrentText(TimeFormatter
			        			.formatTime(position));
		        	   }
		            } else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		            } else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
		            	
		            } else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
		            	// A null message leaves the status text unchanged.
		            	String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
		            	if (message != null)
		                setStatusText(message);
		            }
		       }
		   }
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		   @Override
		   public void onReceive(Context context, Intent intent) {
			    String action = intent.getAction();
		   	
			    if ("com.valmelio.indo.SetRingtoneService.RINGTONE_SET".equals(action)) {
			    	
			    } else if ("com.valmelio.indo.SetRingtoneService.ERROR".equals(action)) {
			    	
			    }
    	}
	}
	
	/**
	 * Reacts to the manager: a loaded or expanded playlist replaces the current one, a failed load
	 * starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		   @Override
		   public void onReceive(Context context, Intent intent) {
			    String action = intent.getAction();
		   
		       // Whether the playback service is playing this activity's playlist (or none)
		       boolean isPlaying = audioService != null
		    		   && (audioService.getPlaylist() == null
		    		   		|| audioService.getPlaylist().isSamePlaylist(Podcast16827.this.playlist));

		   	   // isPlaying was computed against the playlist before it is replaced here; it is
		   	   // also true when the service holds no playlist, so the new playlist is handed over
		   	   // in that case too.
		   	   if ("com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				   Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				   Playlist.ShuffleMode shuffleMode = currentShuffleMode();
							
			       Playlist loadedPlaylist = Podcast16827_PlaylistManager.getCurrentPlaylist();
			       if (loadedPlaylist != null) {
				       playlist = loadedPlaylist;
						
				       playlist.repeatMode = repeatMode;
				       playlist.shuffleMode = shuffleMode;
				       
					   // applyPlaylist carries the service's current track and play state into the
					   // new playlist.
					   applyPlaylist(Podcast16827.this.playlist);
					   
					   refreshAdapter();
					   
					   // The loaded playlist is saved again through the manager.
					   savePlaylist();
					
					   // The service gets the new playlist only when it was idle or playing this
					   // one.
					   if (isPlaying) {
						  audioService.setPlaylist(playlist);
						  audioService.playerType = 2;
					   }
					
					   supportInvalidateOptionsMenu();
				   }
			   } else if ("com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					   .equals(action)) {
			   		// No saved playlist to load, so it is built fresh by expansion.
			   		expandPlaylist();
			   } else if ("com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					   .equals(action)) {
				   Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				   Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				   Playlist loadedPlaylist = Podcast16827_PlaylistManager.getCurrentPlaylist();
				   if (loadedPlaylist != null) {
					   playlist = loadedPlaylist;
						
					   playlist.repeatMode = repeatMode;
					   playlist.shuffleMode = shuffleMode;				      
					   applyPlaylist(Podcast16827.this.playlist);
					   
					   refreshAdapter();
					
					   if (isPlaying) {
						  audioService.setPlaylist(playlist);
						  audioService.playerType = 2;
					   }
					   supportInvalidateOptionsMenu();
				   }
				   // Stopped whether or not a playlist came back.
				   stopRefreshAnimation();
			   } else if ("com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.PLAYLIST_SAVED"
					   .equals(action)) {

			   } else if ("com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.ERROR"
					   .equals(action)) {
				   String statusValue = intent.getStringExtra(
						   "com.valmelio.indo.PlaylistManager.extra.STATUS");
				   if (statusValue != null) {
					   // valueOf throws IllegalArgumentException for a name that is not a
					   // PlaylistStatus.
					   PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
				   		
					   switch (status) {
						   case ERROR_EXPANDING: 
							   stopRefreshAnimation();
							   break;
						   default:
							   break;
					   }
				   }
			   }
		   }
		}


	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
	 * shows the message in one reused toast, so quick presses replace the text instead of queuing
	 * toasts. The menu passes null and gets no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
	        final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
	    }
        // The mode is stored in the named preferences file, not in this activity's own
        // preferences.
        SharedPreferences prefs = getSharedPreferences(
        		"com.valmelio.indo.SoundBoardActivity",
        										MODE_PRIVATE);
        
        if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString("REPEAT_MODE", repeatMode.name());
	    		editor.commit();
	    	}
		}
        if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
			    // The toast is created once with empty text, then reused.
			    if (toast == null) {
			    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			    }
			    if (toast != null) {
			    	toast.setText(message);
			    	toast.show();
			    }
			}
		}
	}

	/**
	 * Looks the view up only on first use.
	 */
	private void setTimeCurrentText(String str) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(
										R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(str);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI, and a file at the path the cache
	 * service gives for it.
	 */
	private boolean isCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Flipped on each blink tick.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the activity on the UI thread, so posted runnables run on that thread.
	 */
	private final Handler handler = new Handler();

    /**
     * True only when the service is bound and holds the same playlist as this activity.
     */
    private boolean isPlayingThisPlaylist() {
	    return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()))
            ? true
            : false;
    }
	
	/**
	 * Each tick applies the current flag and then flips it; starting from false, ticks alternate
	 * invisible, visible, invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Creates the adapter on first call and later only swaps in the new playlist and cache
	 * service. It then scrolls to the saved listIndex and handles a pending start, playing track 0
	 * only when the service is stopped, or paused on a different playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist,
							audioCacheService,
							R.layout.podcast_list_row_podcast16827));
			} else {
				EpisodeListAdapter adapter 
						= (EpisodeListAdapter)recyclerView.getAdapter();
			
				if (adapter != null) {
					adapter
							.setPlaylist(playlist);

					if (audioCacheService != null) {
						adapter
								.setCacheSnapshot(audioCacheService);
					}
				}
			}
			// listIndex comes from savePreferences; 0 when never saved.
			SharedPreferences prefs = getPreferences(
					MODE_PRIVATE);
			
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
		    }
			// The pending start is consumed even when the service is busy with this playlist and
			// nothing is played.
			if (pendingAutoStart && playlist != null
					&& audioService != null) {
				boolean isPlaying = playlist
						.isSamePlaylist(audioService
								.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
							&& !isPlaying)) {
					playTrack(0);
				}
				pendingAutoStart = false;
			}
		}
	}

	/**
	 * When the service holds a different Playlist object that is the same logical playlist as
	 * newPlaylist, its current track is carried over: the service's index is kept if the new list
	 * has the same item there, otherwise the item is searched by identity and then by URI. For
	 * example, an episode at index 3 that moved to index 5 after a refresh makes 5 current. A
	 * service playing some other playlist is left untouched.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist
						= audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.isDebugEnabled();
				// The index is carried only when the service's playlist is not equal to the
				// activity's old playlist.
				if (!currentPlaylist.isEqualTo((Object)playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// -1 means the service has no current index, which forces the search below.
					int offset = currentPlaylist.getCurrentIndex();
					if (offset == -1
							|| !AudioItem.isSameItem(
									newPlaylist.getItem(offset),
											audioService.getCurrentItem())) {
						AudioItem item 
									= audioService.getCurrentItem();
						if (item != null) {
							offset = newPlaylist.indexOf(item);
							if (offset == -1) {
								offset = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							offset = -1;
						}
					}
					if (newPlaylist.isValidIndex(offset)) {
						newPlaylist.setCurrentIndex(offset);
					}
				}
				// The new playlist takes the service's play state, which the context menu reads.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Sets the current index, fetches the episode from the adapter, hands the playlist to the
	 * service and sends a play request for that index. The request carries a SEEK_TO position when
	 * the cache has one, and the service is bound if it is not yet. Without an adapter item or a
	 * service, only the index changes.
	 */
	private void playTrack(int offset) {
		if (playlist != null) {
			playlist.setCurrentIndex(offset);
		}
		EpisodeListAdapter adapter 
					= (EpisodeListAdapter)recyclerView.getAdapter();
		AudioItem episode = null;
	
		if (adapter != null) {
			episode = (AudioItem)adapter.getItem(offset);	
		}
		if (episode != null && audioService != null) {
		    audioService.setPlaylist(playlist);
		    audioService.playerType = 2;
		    audioService.setUpdateCacheStatus(true);
				
		    Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

		    newIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", offset);

		    // Resuming relies on progress the cache service stores per URI.
		    if (audioCacheService != null) {
		    		
				int lastPosition = audioCacheService
						.getProgress(episode.uri);
		        // A stored progress of 0 is sent too; a negative value sends no seek.
		        if (lastPosition >= 0) {
	            	newIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", lastPosition);
		        }
		    }
		    startService(newIntent);
			trackTitleView = null;
		    // The play intent doubles as the bind intent.
		    if (!playbackServiceBound) {
			    playbackServiceStarting = true;
		        bindService(newIntent, playbackConnection, 
		            Context.BIND_AUTO_CREATE);
		    }
		}
	}

	/**
	 * Sends the manager a save request for the JSON file; the playlist itself goes through the
	 * manager's static slot.
	 */
	private void savePlaylist() {
		Intent newIntent = new Intent(
					"com.valmelio.indo.Podcast16827.PlaylistManager.action.SAVE", 
							null, this,
								Podcast16827_PlaylistManager.class);

		newIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16827_playlist.json");
		// The slot is filled before the service is started.
		Podcast16827_PlaylistManager.setCurrentPlaylist(playlist);
		startService(newIntent);
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Binds the playback service with the start action and player type; the flags keep it to one
	 * bind until onStop clears them.
	 */
	private void startPlaybackService() {
		if (!playbackServiceBound
				&& !playbackServiceStarting) {
			playbackServiceStarting = true;
			Intent intent = new Intent("com.valmelio.indo.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * An AsyncTask can run only once, so each call builds a new task.
	 */
	private void startCacheCleanup() {
		cacheCleanupTask = new CacheCleanupTask();
		if (cacheCleanupTask != null) {
			cacheCleanupTask.execute();
		}
	}

	/**
	 * Shows share as an always-visible action with its icon, or removes it, and keeps the refresh
	 * item only when needed, starting a spinner that was waiting for it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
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
		// Storing refreshItem here is what lets a deferred spinner request take effect.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class's three-argument variant finishes building the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Share builds its text from the playing item when the service is prepared, from the
	 * playlist's current item otherwise, and falls back to the activity name. Refresh saves the
	 * list position and expands the playlist. Stop, repeat and goto-current-track work like their
	 * buttons.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isHandled = false;
		int id = item.getItemId();
		if (id == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			isHandled = true;
		} else if (id == R.id.share) {
			String message = "";
			// The placeholder "no track" text is not shared.
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// describeItem already wraps the text in the listening-to string.
				message = describeItem(playlist.getCurrentItem());
			}
			// An empty message falls back to naming the activity.
			String text = message.length() == 0
					? getString(R.string.listening_to, ActivityIds.getName(this, fallbackTitleId))
					: message;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			isHandled = true;
		} else if (id == R.id.refresh) {
			// Saving first keeps the list position for refreshAdapter once the expanded playlist
			// arrives.
			savePreferences();
	
			expandPlaylist();

			logEventName();
			getActivityTitleForAnalytics();

			isHandled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Podcast16827.this,
						audioService.getClass());
				startService(intent);
			}
			isHandled = true;
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
		
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				 setRepeatMode(Playlist.RepeatMode.OFF,
						 null);
				 isHandled = true;
		    }
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				 setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						 null);
				 isHandled = true;
		    }
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				 setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						 null);
				 isHandled = true;
		    }
		} else if (id == R.id.goto_current_track) {
			if (playlist != null && audioService != null) {
	        	boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
	        	int offsetInList = playlist.getCurrentIndex();
	        	
	        	if (playingTrack && offsetInList != -1) {
	        		// Start the detail activity for the selected item
	        		Intent detailIntent = new Intent(Podcast16827.this, Podcast16827_Episode.class);

	        		detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		detailIntent.putExtra("TRACK_INDEX", offsetInList);
			        Podcast16827_PlaylistManager
									.setCurrentPlaylist(playlist);
	        		startActivity(detailIntent);

		        } else {
		        	Toast.makeText(Podcast16827.this,
		        			R.string.no_current_track,
		        			Toast.LENGTH_LONG).show();
		        }
	        } else {
	        	Toast.makeText(Podcast16827.this,
	        			R.string.no_current_track,
	        			Toast.LENGTH_LONG).show();
	        }
	        isHandled = true;
		}
		if (!isHandled) {
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	/**
	 * The item id is the list position and the group is the action, as set in
	 * onCreateItemContextMenu. An id of -1 and unknown groups go to the base class; handled groups
	 * return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
	    Intent intent = null;
	    
	    switch (item.getGroupId()) {
	        case REQUEST_CODE_SET_RINGTONE:
				if (ringtonePending) {
					// With settings writable the request goes straight to the storage step;
					// otherwise the write-settings step runs first.
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_CODE_SET_RINGTONE, index);
						break;
					}
					requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
				}
		    	break;
	        case REQUEST_CODE_SET_NOTIFICATION:
	        	if (notificationPending) {
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_CODE_SET_NOTIFICATION, index);
						break;
					}
					requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, index);
	        	}
		    	break;

	        case REQUEST_CODE_SET_ALARM:
	        	if (alarmPending) {
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_CODE_SET_ALARM, index);
						break;
					}
					requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, index);
	        	}
		    	break;

	        // Shares the chosen episode's description, or the activity name when it is empty.
	        case GROUP_SHARE:
	        	if (shareEnabled) {
	        		if (playlist != null) {
	        			AudioItem episode = playlist.getItem(index);
	        			if (episode != null) {
	        				String msg = describeItem(episode);
	        				String text = msg.length() == 0
	        						? getString(R.string.listening_to,
	        								ActivityIds.getName(this, fallbackTitleId))
	        						: msg;
	        				intent = new Intent(Intent.ACTION_SEND);
	        				intent.setType("text/plain");
	        				intent.putExtra(Intent.EXTRA_TEXT, text);
	        			} else {
	        				Toast.makeText(this, R.string.error_could_not_get_selected_item,
	        						Toast.LENGTH_LONG).show();
	        			}
	        		} else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        		if (intent != null) {
	        			startActivity(intent);
	        		}
	        	}
	        	break;

	        case GROUP_TRACK_INFO:
	        	if (playlist != null) {
			        AudioItem episode = playlist.getItem(index);
			        if (episode != null) {
			        	episode.source.isLive();
		    			// onPrepareDialog starts the fetch for this item when the progress dialog
		    			// shows.
		    			pendingTrackItem = episode;
	            		showDialog(DIALOG_GETTING_TRACK_INFO);
			        }
	        	}
			    break;

	        // Downloads with the cache service when bound, otherwise sends it a DOWNLOAD intent
	        // with AUTOPLAY set; AudioCacheServiceReceiver then plays the episode when DOWNLOADED
	        // or ALREADY_IN_CACHE arrives.
	        case GROUP_DOWNLOAD_AND_PLAY:
	        	if (playlist != null) {
				    AudioItem episode = playlist.getItem(index);
				    if (episode != null && episode.isDownloadable() && !episode.source.isLive()) {			
			    		if (audioCacheService != null) {
			    			audioCacheService.downloadItem(
										episode.uri, false, true);
			    		} else {
			    		    Intent downloadIntent = new Intent(
						    		"com.valmelio.indo.AudioCache.action.DOWNLOAD",
						    				null, getApplicationContext(), AudioCacheService.class);
			    		    downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI",
						    					episode.uri);
			    		    downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY",
									true);
			    		    startService(downloadIntent);
			    		}
			    		logEventName();
					    getActivityTitleForAnalytics();
				    }
	        	}
			    break;

	        // Same as download and play, with autoplay off.
	        case GROUP_DOWNLOAD:
	        	if (playlist != null) {
				    AudioItem episode = playlist.getItem(index);
				    if (episode != null && episode.isDownloadable() && !episode.source.isLive()) {			
			    		if (audioCacheService != null) {
			    			audioCacheService.downloadItem(
									episode.uri, false, false);
			    			break;
			    		}
		    		    Intent downloadIntent = new Intent(
					    		"com.valmelio.indo.AudioCache.action.DOWNLOAD",
					    				null, getApplicationContext(), AudioCacheService.class);
		    		    downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI",
					    					episode.uri);
		    		    downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY",
								false);
		    		    startService(downloadIntent);
				    }
	        	}
			    break;

	        // Needs the bound cache service; there is no intent fallback.
	        case GROUP_CANCEL_DOWNLOAD:
	        	if (playlist != null && audioCacheService != null) {
	        		AudioItem episode = playlist.getItem(index);
	        		if (episode != null) {
	        			audioCacheService.cancelDownload(episode.uri);
	        		}
	        	}
	        	break;

	        // Streaming and playing both go through playTrack, which resumes from stored progress.
	        case GROUP_STREAM:
	        	playTrack(index);
	        	logEventName();
	        	getActivityTitleForAnalytics();
	        	break;

	        case GROUP_PLAY:
	        	playTrack(index);
	        	logEventName();
	        	getActivityTitleForAnalytics();
	        	break;

		    // Acts only on the service's current track of this playlist.
		    case GROUP_PAUSE:
		    	if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
				    audioService.playerType = 2;
				    audioService.setUpdateCacheStatus(true);
				    Intent pauseIntent = new Intent(audioService.getPauseAction(),
    						null, Podcast16827.this, audioService.getClass());
	
	        	    startService(pauseIntent);
		    	}
		    	break;

	        case GROUP_STOP:
		    	if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
			        audioService.playerType = 2;
			        audioService.setUpdateCacheStatus(true);
			        Intent stopIntent = new Intent(audioService.getStopAction(),
     						null, Podcast16827.this, audioService.getClass());
	        	    startService(stopIntent);
		        }
				break;

	        // For the current track, seeks the service to 0 and clears its stored progress; for
	        // other rows only the stored progress is reset. The rows are redrawn whenever either
	        // happened.
	        case GROUP_REWIND:
	        	if (audioService != null && playlist != null) {
	        		boolean rewound;
	        		if (playlist.isSamePlaylist(audioService.getPlaylist())
	        				&& playlist.isCurrentIndex(index)) {
			        	audioService.playerType = 2;
			        	audioService.setUpdateCacheStatus(true);
		        		audioService.seekTo(0);
		        		if (audioCacheService != null) {
		        			audioCacheService.setProgress(playlist.getUri(index), 0);
				    	}
		        		rewound = true;
			    	} else if (audioCacheService != null) {
		        		// Reset of the stored progress only; no playback is affected.
		        		audioCacheService.setProgress(playlist.getUri(index), 0);
		        		rewound = true;
			    	} else {
			    		rewound = false;
			    	}
	        		if (rewound) {
		        		RecyclerView.Adapter adapter 
		        				= recyclerView.getAdapter();
		        		if (adapter != null) {
		        	  		adapter.notifyDataSetChanged();
		        		}
	        		}
	        	}
		    	break;

	    	// Deletes through the bound service, otherwise through a DELETE intent; the DELETED
	    	// broadcast then shows the toast.
	    	case GROUP_DELETE:
	    		if (playlist != null) {
			        AudioItem episode = playlist.getItem(index);
				    if (episode != null) {
				    	if (audioCacheService != null) {
				    		audioCacheService
									.deleteItem(episode.uri);
				    		break;
				    	}
					    intent = new Intent(
					    		"com.valmelio.indo.AudioCache.action.DELETE",
					    				null, getApplicationContext(), AudioCacheService.class);
					    intent.putExtra("com.valmelio.indo.extra.FROM_URI",
					    					episode.uri);
					    startService(intent);
					}
				}
		    	break;

	    	// Groups not listed here belong to the base class.
	    	default:
	    		return super.onContextItemSelected(item);
	    }
	    return true;
	}

	/**
	 * Builds the listening-to text for an episode. Title "T" with artist "R", album "B" and a date
	 * gives "T (R, B, <date>) <uri>"; with only a date, "T (<date>) <uri>"; without a title, just
	 * the URI. Dates are parsed by DateParser and shown abbreviated by DateUtils.
	 */
	private String describeItem(AudioItem item) {
		String trackName = "";

		if (item != null) {
			String name = item.title;
	
			if (name != null && name.length() > 0) {
				String artistName = item.artist;
				String albumName = item.album;
				String publicationDate  = item.pubDate;
				boolean haveArtist = false;
				boolean haveAlbumName = false;
				boolean havePublicationDate = false;
	
				if (artistName != null && artistName.length() > 0) {
					haveArtist = true;
				}
				if (albumName != null && albumName.length() > 0) {
					haveAlbumName = true;
				}
				if (publicationDate != null && publicationDate.length() > 0) {
					havePublicationDate = true;
				}
	
				// The parentheses are added only when at least one extra field is present.
				if (haveArtist || haveAlbumName || havePublicationDate) {
					
					trackName += name + " (";
					if (haveArtist) {
						trackName += artistName;
						if (haveAlbumName) {
							trackName += ", " + albumName;
						}				
						if (havePublicationDate) {
							trackName += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(publicationDate)
													.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {				
						if (haveAlbumName) {
							trackName += albumName;
							if (havePublicationDate) {
								trackName += ", " + DateUtils.formatDateTime(this,
										DateParser.parse(publicationDate)
														.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}							
						} else {
							if (havePublicationDate) {
								trackName += DateUtils.formatDateTime(this,
										DateParser.parse(publicationDate)
														.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					trackName += ")";
				} else {
					trackName += name;
				}
				if (trackName.length() > 0) {
					trackName += " ";
				}
				// The URI always ends the text when a title exists.
				trackName += item.uri;
			
			} else {
				String uri = item.uri;
			
				if (uri != null && uri.length() > 0) {
					trackName = uri;
				}
			}
		}
		String msg = getString(R.string.listening_to,
				trackName);
		return msg;
	}

	/**
	 * The same four array ids feed Playlist.isExpandable, the direct build in onCreate and the
	 * expansion request.
	 */
	static final int TRACK_TYPES_ID = R.array.Podcast16827_track_types;
	static final int TRACK_FILES_ID = R.array.Podcast16827_track_files;
	static final int TRACK_TITLES_ID = R.array.Podcast16827_track_titles;
	static final int TRACK_DESCRIPTIONS_ID = R.array.Podcast16827_track_descriptions;

	// Context menu groups
	private static final int GROUP_SHARE = 4;
	/**
	 * Group ids must stay distinct from each other and from the request codes 1 to 3, since
	 * onContextItemSelected switches on all of them together.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * On return to an expandable playlist, resets the interstitial and refreshes the playlist
	 * according to the manager's status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resetInterstitial();
            PlaylistStatus status = Podcast16827_PlaylistManager.getStatus(this);

            // An expanded playlist is expanded again; a saved one is reloaded if it is under a day
            // old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms.
                loadPlaylist(1 * 24 * 60 * 60 * 1000);
            }

		}
	}

	/**
	 * Set when a spinner is asked for before the menu exists; onCreateOptionsMenu starts it later,
	 * and it is kept in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Replaces the refresh item's view with the progress layout, or defers until the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the action view restores the refresh icon; clearing the flag stops a deferred
	 * spinner from starting later.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load the saved JSON playlist, no older than the given age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent newIntent = new Intent(
			"com.valmelio.indo.Podcast16827.PlaylistManager.action.LOAD", null,
			this,
			Podcast16827_PlaylistManager
							.class);

		newIntent.putExtra(
			"com.valmelio.indo.PlaylistManager.extra.FILENAME",
			"Podcast16827_playlist.json");
		// Sent as a long, so the manager must read it as one.
		newIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(newIntent);
	}

	/**
	 * Puts a template playlist with this activity's id, item class and modes into the manager's
	 * slot, then sends the resource array ids and file name for expansion. The intent uses the
	 * application context, and the spinner starts.
	 */
	private void expandPlaylist() {
		Intent newIntent = new Intent(
				"com.valmelio.indo.Podcast16827.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast16827_PlaylistManager.class);

		Playlist.PlaylistExpander expander
					= new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast16827/podcast_playlist_543692_341420_16827";
		expander.advanceMode = Playlist.AdvanceMode.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.valmelio.indo.Podcast16827_Episode";

		// The manager receives this template through its static slot, not through the intent.
		Podcast16827_PlaylistManager
				.setCurrentPlaylist(expander.build());

		newIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_ID);
		newIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_ID);
		newIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_ID);
		newIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_ID);
		newIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME",
				"Podcast16827_playlist.json");
		// Lets the manager save after expanding, which is why onStop skips its own save while
		// expanding.
		newIntent.putExtra(
				"com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(newIntent);

		startRefreshAnimation();
	}

	/**
	 * Stores the first fully visible row and, with a playlist, its play state name and current
	 * index in this activity's preferences.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			// -1 when no row is fully visible, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

}
