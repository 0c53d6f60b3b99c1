/*
 * Binds the audio service and the audio cache in onStart and releases both, with its three
 * broadcast receivers, in onStop. Those services, the playlist and the adapter are shared state
 * that each handler must null-check, since they arrive in any order. Playlists reach the screen
 * through PlaylistManagerReceiver and reach the service through syncServicePlaylist. A track-info
 * request runs in a fixed order: the context menu sets pendingTrackItem and shows dialog 3,
 * onPrepareDialog starts the lookup, and a helper callback fills the trackInfo fields and shows
 * dialog 2.
 */
package com.valmelio.indo;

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
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The episode list of podcast 16836, in the shape of its sibling Podcast16840: the playlist comes
 * from Podcast16836_PlaylistManager (loaded from its file, or expanded from the feed), a tap opens
 * Podcast16836_Episode, a long press offers the row's playback, download and info actions. Its
 * track-info callbacks are the classes Podcast16836TrackListener (stream status),
 * Podcast16836TrackInfoListener (tags), Podcast16836ShowTrackInfoTask (no info) and
 * Podcast16836TrackInfoErrorTask (lookup failed).
 */
public class Podcast16836 extends AndromoActivity implements EpisodeListAdapter.ItemClickListener,
		EpisodeListAdapter.ItemContextMenuListener {

	/**
	 * The list shown and played. It is null until loaded or built, and is replaced by the
	 * manager's or the service's instance when one of those arrives.
	 */
	private Playlist playlist;
	/**
	 * Set when the audio service connects and cleared in onDestroy; every use checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache service connects; rows, menus and the sync task read cache states through
	 * it.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A Bound flag says a connection is up and a Binding flag says a bind is under way. onStop
	 * resets both pairs so the next onStart binds again.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	/**
	 * The last sync started; onStop cancels it so no late result redraws a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private TextView trackTitleView;
	/**
	 * Kept apart from the view so the last status survives recreation under StatusText in the
	 * bundle.
	 */
	private String statusText;

	/**
	 * Inflated each time dialog 2 is created and null before that, so onPrepareDialog and
	 * onSaveInstanceState check it.
	 */
	private View trackInfoView;
	/**
	 * The info dialog's scroll offset. It is read from the ScrollView when state is saved and
	 * applied again after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is meant to be up; both ways of closing the dialog clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose lookup is pending. The context menu sets it, onPrepareDialog reads it, and it
	 * is kept across recreation as GettingTrackInfo.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup, kept so a cancelled wait dialog or onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The stream whose status could not be had (set by Podcast16836TrackListener); its status is
	 * not fetched again. Volatile, as in the sibling screens.
	 */
	volatile String lastTrackInfoHtml;

	/**
	 * True when the track arrays name a feed. The playlist then comes through the manager and is
	 * saved on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether the refresh item stays in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item of the current menu, or null when it was removed or the menu is not made
	 * yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner asked for before the menu existed; onCreateOptionsMenu starts it.
	 */
	private boolean startProgressWhenReady;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 until onCreate resolves it through ActivityIds; share falls back to the name found for
	 * it.
	 */
	int themeId = -1;

	/**
	 * Made with the activity on the main thread, so work posted to it runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * The name under which the manager loads and saves this playlist.
	 */
	private static final String playlistFilename = "Podcast16836_playlist.json";
	/** The cache file this screen and Podcast16836_Episode share. */
	private static final String cacheFilename = "Podcast16836_cache.dat";
	/**
	 * Given to every playlist this screen builds through newExpander.
	 */
	private static final String playlistId = "Podcast16836/podcast_playlist_543692_341420_16836";
	/**
	 * The class each expanded item names, the same screen a row tap opens.
	 */
	private static final String episodeClassName = "com.valmelio.indo.Podcast16836_Episode";

	/** Context menu group ids; the item id holds the row position. */
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int DOWNLOAD_GROUP = 11;
	private static final int DOWNLOAD_ONLY_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int STREAM_GROUP = 14;
	private static final int PLAY_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int REWIND_GROUP = 18;
	private static final int DELETE_GROUP = 19;

	/** Managed dialog ids, as the helper classes use them. */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int LOADING_PROGRESS_DIALOG = 3;

	/**
	 * The shared preferences file the repeat mode is written to.
	 */
	private static final String STREAMING_SETTINGS = "com.valmelio.indo.SoundBoardActivity";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	private static final AndromoActivity.NavigationChecker parentNavigator = new AndromoActivity.NavigationChecker();

	/**
	 * "title (album, artist, date) uri" wrapped in listening_to; the brackets only when one of
	 * album, artist or a readable date is there, an item with no title gives its uri alone.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		// Example: title Ep 3, an empty album, artist Ann, a pubDate that parses and uri u give Ep
		// 3 (Ann, formatted date) u.
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			String details = "";
			if ((item.album != null) && (item.album.length() > 0)) {
				details = item.album;
			}
			if ((item.artist != null) && (item.artist.length() > 0)) {
				// The comma goes in only when something came before it, so an artist on its own
				// has no leading separator.
				details += ((details.length() > 0) ? ", " : "") + item.artist;
			}
			// A date that does not parse is left out.
			java.util.Date date = DateParser.parse(item.pubDate);
			if (date != null) {
				details += ((details.length() > 0) ? ", " : "") + DateUtils.formatDateTime(this,
						date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
			}
			description = item.title + ((details.length() > 0) ? (" (" + details + ")") : "") + " " + item.uri;
		} else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
			description = item.uri;
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * False while no cache service is bound, or for a null or empty uri; otherwise it checks the
	 * cache path on disk.
	 */
	private boolean downloadedFileExists(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Brings this playlist's cache entries in line with the files on disk and with what the audio
	 * service plays, off the main thread; true when a row must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean syncNeeded = false;

			if ((playlist != null) && (audioCacheService != null)) {
				// Read once per run. Without external storage, every downloaded entry is turned
				// back to not downloaded.
				boolean keepDownloads = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
				boolean isCurrentPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				// When the service is on another list, rows are compared with the empty item, so
				// no row counts as the current track.
				AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

				// Stops between rows once cancelled, as onStop does.
				for (int i = 0; (i < playlist.size()) && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					String uri = item.uri;
					boolean sameTrack = item.isSameAs(currentItem);

					// Rows with no cache entry skip this part but may still take the service's
					// state below.
					if (audioCacheService.contains(uri)) {
						CacheItem cacheItem = audioCacheService.getItem(uri);

						// A download whose file is gone, or any download while downloads are not
						// kept, is no longer downloaded.
						if (cacheItem.downloaded && !(keepDownloads && downloadedFileExists(uri))) {
							audioCacheService.setDownloaded(uri, false);
							syncNeeded = true;
						}

						// With auto-download on, a queued entry starts downloading, while a live
						// item stays queued. A stale PLAYING or STREAMING state is stopped only
						// when this branch is not taken.
						if (autoDownload && (cacheItem.state == CacheItem.CacheState.QUEUED)) {
							if (item.isDownloadable() && !item.source.isLive()) {
								audioCacheService.downloadItem(uri, false, false);
							}
						} else if (((cacheItem.state == CacheItem.CacheState.PLAYING) || (cacheItem.state == CacheItem.CacheState.STREAMING))
								&& (!isCurrentPlaylist || !sameTrack)) {
							// Only the service's current track may stay PLAYING or STREAMING.
							audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
							syncNeeded = true;
						}
					}

					// The current track's state mirrors the service's.
					if (isCurrentPlaylist && sameTrack) {
						// A service that is neither playing nor paused leaves the state set above
						// unchanged.
						if (audioService.isPlaying()) {
							audioCacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							syncNeeded = true;
						} else if (audioService.isPaused()) {
							audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							syncNeeded = true;
						}
					}
				}
			}

			return syncNeeded;
		}

		@Override
		protected void onPostExecute(Boolean syncNeeded) {
			// Runs on the main thread, and is skipped after a cancel so a stopped screen is not
			// redrawn.
			if (!isCancelled() && syncNeeded && (recyclerView != null) && (recyclerView.getAdapter() != null)) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	private void startCacheSync() {
		// A fresh task is made on each call because an AsyncTask runs only once; the field keeps
		// the newest one for onStop.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.execute();
	}

	/**
	 * Registered in onStart and unregistered in onStop; it reacts to the cache's broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The uri a broadcast is about, looked up in the current playlist.
			String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
			// A uri that is not in this playlist gives -1 and is ignored.
			int index = ((playlist != null) && (uri != null)) ? playlist.indexOfUri(uri) : -1;

			if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				refreshRows();
			} else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// "Download and play" starts the downloaded track at its index.
				if ((index != -1) && intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false)) {
					// When bound, the service is pointed at this playlist before the play intent
					// arrives, with the player type 2 this screen always sets.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setUpdateCacheStatus(true);
					}

					Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, Podcast16836.this, AudioService.class);
					playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
					// The play intent starts the service. startAudioService then binds to it
					// unless a bind is up or under way.
					startService(playIntent);
					startAudioService();
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
				if (index != -1) {
					// Only a deletion from this playlist is announced.
					Toast.makeText(Podcast16836.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the load of this screen's cache file starts a sync.
				if (cacheFilename.equals(intent.getStringExtra("com.valmelio.indo.extra.FILENAME"))) {
					startCacheSync();
					refreshRows();
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");

				// A null or empty message shows no toast.
				if ((error != null) && (error.length() > 0)) {
					Toast.makeText(Podcast16836.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference to the service, which is read here.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			// The cache switches to this screen's file before any row reads it.
			audioCacheService.switchCache(cacheFilename);

			// A service that already plays this playlist is told to keep cache states updated.
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setUpdateCacheStatus(true);
			}

			// No adapter yet means the playlist has not arrived; refreshAdapter passes the cache
			// when it does.
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(audioCacheService);
			}
			// With the cache now present, its states are brought in line with disk and the
			// service.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The rows drop their cache snapshot; audioCacheBinding stays set until onStop.
			audioCacheBound = false;
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot((CacheSnapshot) null);
			}
		}
	};

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;

			// Without a playlist yet, takeManagerPlaylist links the two when a playlist arrives.
			if ((playlist != null) && (audioService != null)) {
				Playlist current = audioService.getPlaylist();

				// A service with no playlist takes this one; a service on this playlist keeps its
				// instance, and this screen shares it.
				if ((current == null) || (current.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUpdateCacheStatus(true);
				} else if (playlist.isSamePlaylist(current)) {
					playlist = current;
					audioService.playerType = 2;
					audioService.setUpdateCacheStatus(true);

					EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(current);
					}
				}
				// A service on some other list is left on it; in every case the cache states are
				// synced.
				startCacheSync();
			}

			// goto_current_track depends on the bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioService keeps its last value; only onDestroy clears it.
			audioServiceBound = false;
		}
	};

	/**
	 * Registered between onStart and onStop. State changes redraw the rows, and errors go to the
	 * status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts count only while the service plays this screen's playlist.
			if (!isServicePlayingPlaylist()) {
				return;
			}

			String action = intent.getAction();
			if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
				refreshRows();
			} else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
				// A null message keeps the old status text.
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Registered between onStart and onStop; it drives the load, expand and save steps for the
	 * playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// A loaded playlist is saved straight back through the manager.
				if (takeManagerPlaylist()) {
					savePlaylist();
				}
			} else if ("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built from the feed instead.
				expandPlaylist();
			} else if ("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The manager saves an expanded playlist itself (SAVE_AFTER_EXPANDING).
				takeManagerPlaylist();
				hideRefreshProgress();
			} else if ("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status ends the spinner; other errors leave it running.
				String status = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.STATUS");
				if ((status != null) && (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)) {
					hideRefreshProgress();
				}
			}
		}
	}

	/**
	 * Takes the playlist the manager loaded or expanded, with repeat off and sequential play, and
	 * hands it to the audio service; false when the manager holds none.
	 */
	private boolean takeManagerPlaylist() {
		// Worked out from the old playlist before it is replaced: true when the service has no
		// playlist or holds this one.
		boolean wasPlaying = (audioService != null)
				&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
		Playlist newPlaylist = Podcast16836_PlaylistManager.getPlaylist();

		if (newPlaylist == null) {
			return false;
		}
		playlist = newPlaylist;
		// The manager's copy is forced to repeat off and sequential order, whatever it was saved
		// with.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// A service playing the same list gets the new instance here and keeps its track;
		// refreshAdapter then shows the list.
		syncServicePlaylist(playlist);
		refreshAdapter();

		// A service with no playlist is also pointed at the new one here.
		if (wasPlaying) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
		// The visibility of goto_current_track depends on the new playlist.
		supportInvalidateOptionsMenu();
		return true;
	}

	/** Hands the new playlist to the audio service, keeping the service's current track where it still is. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}
		Playlist current = audioService.getPlaylist();

		if (current != null) {
			// Equal playlists skip the index search but still take the service's playback state
			// below.
			if (!current.isEqualTo(newPlaylist)) {
				if (!current.isSamePlaylist(newPlaylist)) {
					// The service plays some other list and keeps it.
					return;
				}

				// The service's track is looked up in the new playlist, by item and then by uri;
				// a track that moved from row 4 to row 6 after a refresh gets index 6.
				int location = current.getCurrentIndex();
				AudioItem playing = audioService.getCurrentItem();
				// The old index is kept only if it is in range in the new list and names the same
				// item there.
				if ((location == -1) || !newPlaylist.isValidIndex(location)
						|| !AudioItem.isSameItem(newPlaylist.getItem(location), playing)) {
					location = (playing != null) ? newPlaylist.indexOf(playing) : -1;
					if ((location == -1) && (playing != null)) {
						location = newPlaylist.indexOfUri(playing.uri);
					}
				}
				// When no lookup matches, the new list keeps the index it was built with.
				if (newPlaylist.isValidIndex(location)) {
					newPlaylist.setCurrentIndex(location);
				}
			}
			// Copied so the context menu, which reads playbackState from this list, sees the
			// service's state.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// A null current playlist also reaches this line, so an idle service adopts the new list.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
	}

	/**
	 * Asks the manager to load the saved playlist file, with the age limit in milliseconds.
	 * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
	 */
	private void loadPlaylistIfStale(long maxPlaylistAge) {
		Intent intent = new Intent("com.valmelio.indo.Podcast16836.PlaylistManager.action.LOAD", null,
				this, Podcast16836_PlaylistManager.class);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	/** A template playlist for the manager's slot, or the whole playlist when the arrays hold no feed. */
	private Playlist.PlaylistExpander newExpander() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = playlistId;
		// Manual advance, sequential order and repeat off are the settings every playlist on this
		// screen starts with.
		expander.advanceMode = Playlist.AdvanceMode.MANUAL;
		expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = episodeClassName;
		return expander;
	}

	/**
	 * Asks the manager to expand the feed into a fresh playlist and save it. The spinner it starts
	 * stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.valmelio.indo.Podcast16836.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast16836_PlaylistManager.class);
		// The template goes into the manager's slot before the intent is sent, so it is in place
		// when the manager runs.
		Podcast16836_PlaylistManager.setPlaylist(newExpander().build());

		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16836_track_files);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16836_track_titles);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16836_track_descriptions);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16836_track_types);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Starts the spinner, or marks it to start once the menu exists.
		showRefreshProgress();
	}

	/** The manager reads the playlist from its slot, so it is set there first. */
	private void savePlaylist() {
		Intent intent = new Intent("com.valmelio.indo.Podcast16836.PlaylistManager.action.SAVE", null,
				this, Podcast16836_PlaylistManager.class);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", playlistFilename);
		Podcast16836_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/** Creates the adapter on the first call, then only swaps its playlist; scrolls to the saved row. */
	private void refreshAdapter() {
		if (recyclerView.getAdapter() == null) {
			// The adapter takes this screen as context and as both listeners; audioCacheService
			// may still be null at this point.
			recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast16836));
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			adapter.setPlaylist(playlist);
			// A cache that connected before the playlist arrived is passed to the existing adapter
			// too.
			if (audioCacheService != null) {
				adapter.setCacheSnapshot(audioCacheService);
			}
		}
		// Returns to the row savePositionState stored, or row 0 the first time.
		layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
	}

	private void refreshRows() {
		if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/** Stores the first fully visible row (0 when none), the playlist's state and current index. */
	private void savePositionState() {
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putInt("listIndex", (pos == RecyclerView.NO_POSITION) ? 0 : pos);
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the values are stored before onPause returns.
		editor.commit();
	}

	private boolean isServicePlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** true when the row is the track the service holds from this playlist. */
	private boolean isNowPlaying(int index) {
		return isServicePlayingPlaylist() && playlist.isCurrentIndex(index);
	}

	/** A refresh item not made yet gets its spinner in onCreateOptionsMenu. */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Also cleared here, so a menu created later does not start a spinner that is no longer
		// wanted.
		startProgressWhenReady = false;
	}

	private void startAudioService() {
		// Binding stays true until onStop, so repeated calls while the service is up or connecting
		// bind only once.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.valmelio.indo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/** Plays the row, from its saved position when the cache holds one. */
	private void playTrack(int index) {
		// Nothing happens without a playlist, a bound service and a row in range.
		if ((playlist == null) || (audioService == null) || !playlist.isValidIndex(index)) {
			return;
		}
		// The index goes both into the playlist the service takes and into the play intent.
		playlist.setCurrentIndex(index);
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setUpdateCacheStatus(true);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
		if (audioCacheService != null) {
			// Example: a cached progress of 42000 adds SEEK_TO 42000, while a negative value adds
			// no seek.
			int progress = audioCacheService.getProgress(playlist.getUri(index));
			if (progress >= 0) {
				playIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", progress);
			}
		}
		startService(playIntent);
	}

	/** Sends the action to the service when the row is its current track. */
	private void sendToService(int index, String action) {
		// Without a service isNowPlaying is false, so the null action the callers then pass never
		// reaches an intent.
		if (isNowPlaying(index)) {
			audioService.playerType = 2;
			audioService.setUpdateCacheStatus(true);
			startService(new Intent(action, null, this, audioService.getClass()));
		}
	}

	/** Applies the mode to the service and this playlist and stores its name under REPEAT_MODE. */
	private void setRepeatMode(Playlist.RepeatMode mode) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// The playlist must not be null here; onOptionsItemSelected checks it before calling.
		playlist.repeatMode = mode;
		// commit writes the mode's name at once under REPEAT_MODE in the STREAMING_SETTINGS file.
		getSharedPreferences(STREAMING_SETTINGS, 0).edit().putString(REPEAT_MODE, mode.name()).commit();
	}

	private void setStatusText(String text) {
		statusText = text;
		// The view is looked up again after onStop drops it, and the text is kept even when no
		// view is found.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void share(String text) {
		// Sends the text as plain text through ACTION_SEND.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	/** The episode screen on the row, with the playlist in the manager's slot. */
	private Intent episodeIntent(int index) {
		Intent intent = new Intent(this, Podcast16836_Episode.class);
		// CLEAR_TOP reuses an episode screen already in the task and closes the screens above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The slot is filled while the intent is built, before the episode screen starts.
		Podcast16836_PlaylistManager.setPlaylist(playlist);
		return intent;
	}

	/**
	 * Shows a finished stream-status lookup (Podcast16836TrackListener). It may come from a worker
	 * thread, so the dialog work is posted; the listener lines appear only for a real status.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Runs on the caller's thread, so a new request may start before this dialog shows.
		clearLoadingState();
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(LOADING_PROGRESS_DIALOG);
				String newline = System.getProperty("line.separator");

				// Example: song title X on item Talk gives Talk, a blank line, then X. The status
				// block lists online state, listeners, peak, maximum and bitrate, one per line.
				if ((result != null) && (result != DownloadResult.empty())) {
					trackInfoTitle = item.title + ((result.getSongTitle().length() > 0) ? (newline + newline + result.getSongTitle()) : "");
					trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, result.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are cleared, since a stream status carries no tags.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				refreshTrackInfoViews();
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
			}
		});
	}

	/** The lookup is over: a new one may start. */
	void clearLoadingState() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** New info is shown from its top. */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** The menu follows the finished lookup. */
	void refreshMenuItems() {
		supportInvalidateOptionsMenu();
	}

	/** False for a null uri, or the stream whose status could not be had last time. */
	private boolean isNewTrackInfoHtml(String uri) {
		return (uri != null) && !uri.equals(lastTrackInfoHtml);
	}

	/**
	 * Starts the lookup for pendingTrackItem: a live stream's status (unless it failed before), a
	 * bundled file's tags, or a remote file's tags.
	 */
	private void startTrackInfoTask() {
		// Precondition: pendingTrackItem is not null, which onPrepareDialog checks.
		final AudioItem item = pendingTrackItem;

		if (item.source.isLive()) {
			if (isNewTrackInfoHtml(item.uri)) {
				final Podcast16836TrackListener callback = new Podcast16836TrackListener(this, item);
				// Podcast16836TrackListener remembers a stream whose status failed; the user is
				// told, and the wait ends.
				TrackLoader task = new TrackLoader(new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(DownloadResult result) {
						callback.onTrackInfo(result);
					}

					@Override
					public void onError(String url, int code) {
						callback.onError(url, code);
						// The error path ends the wait here; on success showTrackInfo ends it.
						clearLoadingState();
						handler.post(new Podcast16836TrackInfoErrorTask(Podcast16836.this));
					}
				});
				// Kept so a cancelled wait dialog or onDestroy can cancel the lookup.
				trackInfoTask = task;
				task.execute(item.uri);
			} else {
				// A stream whose status failed before is not asked again; the dialog opens with
				// only its title and description.
				showTrackInfo(item, DownloadResult.empty());
			}
		} else if (item.isAsset()) {
			AssetTrackInfoTask task = new AssetTrackInfoTask(new Podcast16836TrackInfoListener(this, item));
			trackInfoTask = task;
			try {
				// The asset path is relative to the playlist's folder.
				String folder = playlist.folder;
				// Example: folder audio and uri ep1.mp3 open audio/ep1.mp3, while an empty folder
				// opens ep1.mp3.
				task.execute(getAssets().openFd(((folder != null) && (folder.length() > 0)) ? (folder + "/" + item.uri) : item.uri));
			} catch (IOException e) {
				// An asset that cannot be opened still gets a dialog, without tags, instead of an
				// error.
				clearLoadingState();
				handler.post(new Podcast16836ShowTrackInfoTask(this, item));
			}
		} else {
			// Any other item has its tags read from its uri.
			MetadataFetchTask task = new MetadataFetchTask(new Podcast16836TrackInfoListener(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16836_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored. episodeIntent fills the manager's slot at once, before the
		// interstitial is shown.
		if (index >= 0) {
			AdLoader.showInterstitial(this, new AdActionRunnable(this, episodeIntent(index)));
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each item's id is the row position, which onContextItemSelected reads back.
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		menu.setHeaderTitle(item.title);

		// With no cache service, only track info and share are offered.
		if (audioCacheService != null) {
			boolean isNowPlaying = isNowPlaying(position);

			// Remote downloadable items not yet downloaded take this branch; local or downloaded
			// ones take the other.
			if (item.isDownloadable() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
				CacheItem.CacheState status = audioCacheService.getStatus(item.uri);

				// Download is not offered while the item is queued, downloading, downloaded or
				// playing; "download and play" neither while it streams.
				if ((status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING)
						&& (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING)) {
					if (status != CacheItem.CacheState.STREAMING) {
						menu.add(DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
					}
					menu.add(DOWNLOAD_ONLY_GROUP, position, 0, R.string.audio_context_menu_download);
				}
				if (status == CacheItem.CacheState.DOWNLOADING) {
					menu.add(CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
				}
				if ((status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING)
						&& (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING)) {
					menu.add(STREAM_GROUP, position, 0, R.string.audio_context_menu_stream);
				}
				// Pause is offered only while playing. Stop is offered while playing or paused,
				// and rewind then only past position 0.
				if (isNowPlaying && audioService.isPlaying()) {
					menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
				}
				if (isNowPlaying && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
					if (audioService.getPosition() > 0) {
						menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// Local or downloaded items follow the playlist's playback state.
				AudioService.PlaybackState state = playlist.playbackState;

				// Play is shown unless this row is the one playing.
				if (!isNowPlaying || (state != AudioService.PlaybackState.Playing)) {
					menu.add(PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
				}
				if (isNowPlaying) {
					if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
						menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService.getPosition() > 0) {
						menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only for a downloaded file.
				if (audioCacheService.isDownloaded(item.uri)) {
					menu.add(DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Track info and share are always added, with or without the cache.
		menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
		menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the row position set when the menu was made.
		int index = menuItem.getItemId();
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;

		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			case SHARE_GROUP:
				share(describeTrack(item));
				break;
			case TRACK_INFO_GROUP:
				// Showing the wait dialog runs onPrepareDialog, which starts the lookup.
				pendingTrackItem = item;
				showDialog(LOADING_PROGRESS_DIALOG);
				break;
			case DOWNLOAD_GROUP:
			case DOWNLOAD_ONLY_GROUP:
				// "Download and play" and "download" differ only in autoplay.
				if (item.isDownloadable() && !item.source.isLive()) {
					boolean autoplay = menuItem.getGroupId() == DOWNLOAD_GROUP;
					if (audioCacheService != null) {
						// A bound cache downloads directly; without one, the request goes as an
						// intent to AudioCacheService.
						audioCacheService.downloadItem(item.uri, false, autoplay);
					} else {
						Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.valmelio.indo.extra.FROM_URI", item.uri);
						intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", autoplay);
						startService(intent);
					}
				}
				break;
			case CANCEL_DOWNLOAD_GROUP:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(item.uri);
				}
				break;
			case STREAM_GROUP:
			case PLAY_GROUP:
				// Stream and play both go through playTrack, which resumes from the saved
				// position.
				playTrack(index);
				break;
			case PAUSE_GROUP:
				// Pause and stop act only on the service's current row; sendToService ignores any
				// other.
				sendToService(index, (audioService != null) ? audioService.getPauseAction() : null);
				break;
			case STOP_GROUP:
				sendToService(index, (audioService != null) ? audioService.getStopAction() : null);
				break;
			case REWIND_GROUP:
				// The service seeks to 0, and the saved position, which playTrack resumes from, is
				// cleared.
				if (isNowPlaying(index)) {
					audioService.playerType = 2;
					audioService.setUpdateCacheStatus(true);
					audioService.seekTo(0);
				}
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, 0);
					refreshRows();
				}
				break;
			case DELETE_GROUP:
				if (audioCacheService != null) {
					// As with download, an unbound cache gets the deletion as an intent.
					audioCacheService.deleteItem(item.uri);
				} else {
					Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.valmelio.indo.extra.FROM_URI", item.uri);
					startService(intent);
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group consumes the click, even when its action did nothing.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast16836_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so adapter changes do not relayout the
		// RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance.
		if (themeId == -1) {
			themeId = ActivityIds.getId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the lookup, dialog and menu state that onSaveInstanceState stored under the
		// same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was running; onPrepareDialog starts it again
			// when managed dialog 3 comes back.
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			if (savedInstanceState.getString("StatusText") != null) {
				setStatusText(savedInstanceState.getString("StatusText"));
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// While the manager is loading or expanding, its broadcast brings the playlist.
		if (!Podcast16836_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable means the arrays name a feed; otherwise the playlist is built here from
			// the arrays, without the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16836_track_types, R.array.Podcast16836_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist younger than a day is used; a track-info dialog that was open
				// or pending takes whatever was saved.
				loadPlaylistIfStale((showingTrackInfo || gettingTrackInfo) ? 0 : 86400000);
			} else {
				// Built in place; onStop saves only expandable playlists, so no file is written
				// for this one.
				playlist = newExpander().withResources(this, R.array.Podcast16836_track_files, R.array.Podcast16836_track_titles,
						R.array.Podcast16836_track_descriptions, R.array.Podcast16836_track_types).build();
				refreshAdapter();
			}
		} else {
			// A fresh start while the manager is busy still decides the refresh item; a restored
			// screen keeps its saved flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16836_track_types, R.array.Podcast16836_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows its spinner again.
			if (Podcast16836_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Runs once per id until removeDialog drops the dialog; later showDialog calls reuse it
		// and only onPrepareDialog runs.
		switch (dialogId) {
			case TRACK_INFO_DIALOG:
				// trackInfoView is replaced with each new dialog 2.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both ways out clear the flag, so a recreated screen does not show it again.
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case LOADING_PROGRESS_DIALOG:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops a running lookup; the next request gets a fresh dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							clearLoadingState();
							removeDialog(LOADING_PROGRESS_DIALOG);
						}
					}
				});
				return progress;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/** Shows a section (heading, rule and text) with its text, or hides it when the text is empty. */
	private void showSection(int headingId, int ruleId, int textId, String text) {
		// Null and empty text both hide all three views; the old text stays in the hidden view.
		boolean shown = (text != null) && (text.length() > 0);
		int visibility = shown ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(ruleId).setVisibility(visibility);
		TextView data = (TextView) trackInfoView.findViewById(textId);
		data.setVisibility(visibility);
		if (shown) {
			data.setText(text);
		}
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Runs on every showDialog, so each opening fills the views or starts a lookup.
		super.onPrepareDialog(dialogId, dialog);

		// Skipped when the flag is off or the view has not been made yet.
		if ((dialogId == TRACK_INFO_DIALOG) && showingTrackInfo && (trackInfoView != null)) {
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			// An empty or null title shows track_has_no_title.
			titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Scrolled once the new text is laid out.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		} else if (dialogId == LOADING_PROGRESS_DIALOG) {
			// The lookup starts here, so pendingTrackItem must be set before showDialog(3).
			if (pendingTrackItem != null) {
				startTrackInfoTask();
			} else {
				// Nothing to look up: the dialog goes once onPrepareDialog has returned.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(LOADING_PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		MenuItem shareItem = menu.findItem(R.id.share);
		// Share is always shown in the toolbar, with its icon.
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		shareItem.setIcon(R.drawable.ic_share_black_24dp);

		// Refresh exists only for a playlist from a feed; a spinner asked for earlier starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			// Shown only when the service plays this playlist and it has a current row;
			// isServicePlayingPlaylist also ensures the playlist is not null.
			item.setVisible(isServicePlayingPlaylist() && (playlist.getCurrentIndex() != -1));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.share:
				// The service's track with its uri, else the playlist's current item, else the
				// screen's name.
				String status = "";
				// Example: a prepared service with now-playing text T and current uri u gives
				// listening_to T followed by u; a no_track text leaves only u.
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						status += ((status.length() > 0) ? " " : "") + current.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Without a prepared service, the playlist's current row is described as in
					// the context menu's share.
					status = describeTrack(playlist.getCurrentItem());
				}
				share((status.length() > 0) ? status : getString(R.string.listening_to, ActivityIds.getName(this, themeId)));
				return true;
			case R.id.stop:
				if (audioService != null) {
					// Stop goes to the service even when it plays another list.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			case R.id.refresh:
				// The row is kept, so the list returns to it once the expanded playlist arrives.
				savePositionState();
				expandPlaylist();
				return true;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				if (playlist != null) {
					// Off, single and all map to OFF, ONE_TRACK and ALL_TRACKS.
					setRepeatMode((item.getItemId() == R.id.repeat_mode_off) ? Playlist.RepeatMode.OFF
							: (item.getItemId() == R.id.repeat_mode_single) ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS);
					return true;
				}
				// With no playlist, the repeat items fall through to the superclass.
				break;
			case R.id.goto_current_track:
				if (isServicePlayingPlaylist() && (playlist.getCurrentIndex() != -1)) {
					// Opens the episode screen on the current row.
					startActivity(episodeIntent(playlist.getCurrentIndex()));
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				return true;
			default:
				break;
		}
		// Shuffle stays sequential on a podcast, as on the sibling screens: those items, and any
		// other, go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running lookup must not post into a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		clearLoadingState();
		// Calls after this point see no service.
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The row and the playback position are stored each time the screen leaves the foreground.
		savePositionState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// An expanded playlist not saved yet is expanded again; a saved one reloaded when older
		// than a day.
		if (playlistExpandable) {
			// The interstitial is reset only on screens with a feed playlist.
			AdLoader.resetInterstitial();
			PlaylistStatus status = Podcast16836_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Only a pending lookup is stored; onCreate reads its absence as no lookup.
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// LastBad7Html keeps the failed stream, so it is not asked again after recreation.
		bundle.putString("LastBad7Html", lastTrackInfoHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null) && (trackInfoView.findViewById(R.id.scrollview) != null)) {
			// The live scroll offset is stored only while dialog 2 shows; otherwise
			// TrackInfoScrollY is not written and restores as 0.
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds on every start, since onStop unbinds; the flags stop a second bind while one is
		// pending.
		startAudioService();

		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			bindService(new Intent("com.valmelio.indo.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// A receiver field is null while the receiver is not registered.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on the way out, unless the manager is at it already.
		if (playlistExpandable && (playlist != null) && !Podcast16836_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled first. The loop checks isCancelled between rows, and onPostExecute does not
		// run for a cancelled task.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// Rows stop reading the cache before it is unbound.
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot((CacheSnapshot) null);
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}

		// All three receivers are unregistered without a check, relying on onStart having
		// registered them; the nulls let the next onStart register them again.
		unregisterReceiver(audioCacheServiceReceiver);
		audioCacheServiceReceiver = null;
		unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
		unregisterReceiver(playlistReceiver);
		playlistReceiver = null;

		// The cached view is dropped; setStatusText looks it up again.
		trackTitleView = null;
		// Any spinner stops, and no pending start remains.
		hideRefreshProgress();
	}
}
