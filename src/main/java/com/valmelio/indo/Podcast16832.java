/*
 * Shows a podcast's episode list and drives playback, downloads and per-episode actions through
 * two bound services. The playlist is either built at once from resource arrays or, when
 * expandable, delivered by a background playlist manager whose load, expand and error broadcasts
 * swap in a new Playlist, push it into AudioService and refresh the RecyclerView adapter.
 * AudioService plays tracks and AudioCacheService tracks download state; both are bound in onStart
 * and unbound in onStop, and four broadcast receivers registered in the same pair keep the list,
 * seek bar and status text current. Context-menu entries carry the action as group id and the row
 * as item id; ringtone-type actions first pass through write-settings and storage permission flows
 * that park the request in pendingPermissionType and pendingItemIndex. A track-info dialog is
 * filled by background metadata tasks whose results are posted back to the UI thread.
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
import android.content.res.Resources;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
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

import com.valmelio.indo.AudioService.PlaybackState;
import com.valmelio.indo.CacheItem.CacheState;
import com.valmelio.indo.Playlist.AdvanceMode;
import com.valmelio.indo.Playlist.AdvanceReason;
import com.valmelio.indo.Playlist.PlaylistExpander;
import com.valmelio.indo.Playlist.RepeatMode;
import com.valmelio.indo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself implements the adapter's click and context-menu callbacks, so refreshList
 * passes this activity for both listeners when it builds the EpisodeListAdapter.
 */
public class Podcast16832 extends AndromoActivity implements
		android.view.View.OnClickListener, EpisodeListAdapter.ItemClickListener,
		EpisodeListAdapter.ItemContextMenuListener, ActivityCallbacks.ActionCallback,
		ActivityCallbacks.ActionCallbackExtra
{
	/**
	 * Gates the Download and Download-and-play entries offered for rows that cannot yet play
	 * offline; it is never reassigned in this class.
	 */
	private static boolean offlineEnabled = true;
	/**
	 * Context-menu group ids. RINGTONE_MENU, NOTIFICATION_MENU and ALARM_MENU also serve as
	 * permission request codes, so onRequestPermissionsResult can tell which sound type was being
	 * set.
	 */
	private final static int RINGTONE_MENU = 1;
	private final static int NOTIFICATION_MENU = 2;
	private final static int ALARM_MENU = 3;
	private final static int SHARE_MENU = 4;
	/**
	 * Download and transport group ids start at 11, which keeps them apart from the 1 to 6 range
	 * used by the sound, share and info actions.
	 */
	private static final int DOWNLOAD_AND_PLAY_MENU = 11;
	private static final int DOWNLOAD_MENU = 12;
	private static final int CANCEL_DOWNLOAD_MENU = 13;
	private final static int STREAM_MENU = 14;
	private final static int PLAY_MENU = 15;
	private final static int PAUSE_MENU = 16;
	private final static int STOP_MENU = 17;
	private final static int REWIND_MENU = 18;
	private final static int DELETE_MENU = 19;
	/**
	 * Group id for the track-info entry; onContextItemSelected turns it into the
	 * GETTING_TRACK_INFO_DIALOG.
	 */
	private final static int INFO_MENU = 6;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * parked ringtone-type request.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs built in onCreateDialog. They share numbers with some menu
	 * groups but live in the separate showDialog id space.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static NavigationChecker navigationChecker = new NavigationChecker();
	
	/**
	 * Stays -1 until onCreate fills it from ActivityIds.getId; it is later passed to
	 * ActivityIds.getName for the share fallback text.
	 */
	int themeColor = -1;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * Inflated each time onCreateDialog builds the track-info dialog; onPrepareDialog fills its
	 * views and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track-info dialog contents. They are kept in fields and saved in onSaveInstanceState so the
	 * dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is set before GETTING_TRACK_INFO_DIALOG is shown,
	 * cleared when the fetch ends or is cancelled, and saved as a parcelable so a recreated
	 * activity resumes the wait.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Restored from and saved to the instance state. hasNewHtml treats a uri equal to it as
	 * already seen, and a live item with such a uri skips the stream lookup.
	 */
	volatile String lastHtml;
	/**
	 * True while the track-info dialog should be showing; cleared by the dialog's OK and cancel
	 * handlers and saved with the instance state.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Menu group and row of a ringtone-type request that is waiting on a permission answer; -1 in
	 * both means nothing is parked.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Visibility phase for the blinking time label, flipped on every blinkTimer tick.
	 */
	private boolean blinkOn = false;
	/**
	 * One toast reused by setRepeatMode, so successive repeat-mode messages replace one another
	 * instead of queuing.
	 */
	private Toast toast = null;
	/**
	 * Bound to the thread that constructs the activity, the UI thread, so runnables posted from
	 * background metadata callbacks run where views can be touched.
	 */
	private final Handler handler = new Handler();
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	
	/**
	 * Current episode list. It is replaced when the playlist manager reports a load or an
	 * expansion, and when the audio service already holds the same playlist.
	 */
	private Playlist playlist;
	/**
	 * True when the episode list comes from the playlist manager rather than straight from
	 * resource arrays; it decides loading in onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot currentSource;
	/**
	 * When true, the first track starts as soon as both the playlist and the audio service are
	 * ready; audioConnection and refreshList check it and reset it after use, and onCreate starts
	 * it at false.
	 */
	private boolean pendingRefresh;

	/**
	 * Bound audio service. audioBinding stays true from the bind request until onStop, so
	 * startAudioService does not issue a second bind while one is pending.
	 */
	private AudioService audioService;
	private boolean audioBound = false;
	private boolean audioBinding = false;
	
	/**
	 * Bound cache service, with the same bound and binding flag pair as the audio service.
	 */
	private AudioCacheService audioCache;
	private boolean cacheBound = false;
	private boolean cacheBinding = false;
	
	/**
	 * Latest cache-cleanup task. A new one starts on each service connection and when this
	 * podcast's cache file loads, and onStop cancels whichever is current.
	 */
	private CacheCleanupTask cleanupTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Views found lazily with findViewById and dropped in onStop; every reader checks for null
	 * before use.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Toolbar swatch from onToolbarSwatchReady; a swatch of -1 is ignored.
	 */
	private int toolbarColor;

	/**
	 * Copies the service position into the seek bar and elapsed-time label, then reposts itself on
	 * the seek bar every 1000 ms while the service is playing, so the loop ends by itself once
	 * playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				SeekBar seekBar = Podcast16832.this.seekBar;
				
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					
					// A position of -1 still goes to the seek bar, but the label shows 0:00
					// instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						
						TextView timeView = timeCurrentView;
						
						// The label is found once and cached in timeCurrentView for later ticks.
						if (timeView == null)
							timeView = timeCurrentView = (TextView) findViewById(R.id.time_current);
						
						if (timeView != null)
							timeView.setText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						
						TextView timeView = timeCurrentView;
						
						if (timeView == null)
							timeView = timeCurrentView = (TextView) findViewById(R.id.time_current);
						
						if (timeView != null)
							timeView.setText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// Schedule the next update in 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Connection to AudioService. On connect it reconciles this screen's playlist with whatever
	 * the service already holds, then re-checks the cache and runs any queued first-track start.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service
			// instance
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			
			Playlist pl = Podcast16832.this.playlist;
			
			if (pl != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				
				// Only a service without a playlist, or with an empty one, is given this screen's
				// playlist; a service busy with another playlist keeps it.
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					// If the playlist is not loaded, then load it
					audioService.setPlaylist(pl);
					// Player type 2 is what every play request from this screen sends; it is set
					// together with cache-status updates whenever the service takes this playlist.
					audioService.playerType = 2;
					audioService.setUpdateCacheStatus(true);
				}
				else if (pl.isSamePlaylist(currentPlaylist))
				{
					// If the current playlist is the same as the
					// loaded playlist, then update the playlist
					// that is loaded.
					Podcast16832.this.playlist = currentPlaylist;
					audioService.playerType = 2;
					audioService.setUpdateCacheStatus(true);
					// The adapter is pointed at the service's own instance so rows show the
					// service's current index and play state.
					RecyclerView rv = Podcast16832.this.recyclerView;
					RecyclerView.Adapter ra = rv.getAdapter();
					
					if (ra != null)
					{
						EpisodeListAdapter al = (EpisodeListAdapter) ra;
						
						al.setPlaylist(currentPlaylist);
					}
				}

				// Cache entries are re-checked now that the service's current item is known.
				cleanupTask = new CacheCleanupTask();

				if (cleanupTask != null)
				{
					cleanupTask.execute();
				}

				// A first-track start queued before the service connected runs now and is
				// consumed.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}
			
			// Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
			// go-to-current-track entry for the new service state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			audioBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. It selects this podcast's cache file and gives the list
	 * adapter the cache as its snapshot.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service
			// instance
			audioCache = (AudioCacheService) ((ServiceBinder) service)
					.serviceReference.get();
			cacheBound = true;
			
			// The cache file is switched before anything else reads the cache, so later lookups
			// refer to this podcast's entries.
			audioCache.switchCache("Podcast16832_cache.dat");
			
			// While the service plays this playlist, it is told to keep writing playback state
			// into the cache.
			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					// If the current playlist is the same as the
					// loaded playlist, then update the AudioCacheService
					// value
					audioService.setUpdateCacheStatus(true);
				}
			}
			
			RecyclerView rv = Podcast16832.this.recyclerView;
			RecyclerView.Adapter ra = rv.getAdapter();

			if (ra != null)
			{
				EpisodeListAdapter al = (EpisodeListAdapter) ra;
				
				al.setCacheSnapshot(audioCache);
			}
			
			// Downloaded flags and play states are reconciled against the newly bound cache.
			cleanupTask = new CacheCleanupTask();

			if (cleanupTask != null)
			{
				cleanupTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Every reference into the cache is dropped so the adapter stops reading from a
			// service that is gone.
			cacheBound = false;
			currentSource = null;
			RecyclerView rv = Podcast16832.this.recyclerView;
			RecyclerView.Adapter ra = rv.getAdapter();
			
			if (ra != null)
			{
				EpisodeListAdapter al = (EpisodeListAdapter) ra;
				
				al.setCacheSnapshot((CacheSnapshot) null);
			}
		}
	};
	/**
	 * Rotation of the default display, captured at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Background pass over the playlist that brings cache entries in line with files on disk and
	 * with the audio service's state. It returns true when any entry changed, and onPostExecute
	 * then redraws the list. Fields are copied into locals at the start so the whole pass works on
	 * one playlist and one cache.
	 */
	final class CacheCleanupTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean result = false;
			Playlist pl = playlist;
			AudioCacheService ac = audioCache;
			
			if (pl != null && ac != null)
			{
				// When external storage is unavailable no file can be checked, isSafe stays false,
				// and every downloaded entry is marked not downloaded.
				final boolean cacheDeletionEnabled = StorageUtils.isExternalStorageAvailable();
				boolean downloadsPermitted = StorageUtils.isAutoDownloadEnabled();
				
				// With a service present, play states are reconciled as well; the else branch only
				// runs the downloaded-file check.
				if (audioService != null)
				{
					boolean samePlaylist = pl.isSamePlaylist(audioService.getPlaylist());
					// On a different playlist nothing counts as current, so every PLAYING or
					// STREAMING entry below is set to STOPPED.
					AudioItem playing = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int i = 0;
					int count = pl.size();
					
					// isCancelled is checked on each step so the cancel from onStop ends the loop
					// early.
					for ( ; i < count && !isCancelled(); i++)
					{
						AudioItem item = pl.getItem(i);
						
						if (item != null)
						{
							String playPath = item.uri;
							boolean current = item.isSameAs(playing);
							
							// Only uris that already have a cache entry are examined here; others
							// are left alone.
							if (ac.contains(playPath))
							{
								CacheItem cacheItem = ac.getItem(playPath);
								
								// A downloaded entry whose file is missing loses its downloaded
								// flag.
								if (cacheItem.downloaded)
								{
									File file = null;
									boolean isSafe = false;
									
									if (cacheDeletionEnabled && ac != null
											&& playPath != null
											&& playPath.length() > 0)
									{
										file = new File(ac.getPath(playPath));
										isSafe = file.exists();
									}
									
									if (!isSafe)
									{
										ac.setDownloaded(playPath, false);
										result = true;
									}
								}
								
								CacheState state = cacheItem.state;
								
								// Only streamable, non-live items are queued for download, and
								// only when StorageUtils.isAutoDownloadEnabled() allows it.
								if (downloadsPermitted && state == CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
										ac.downloadItem(item.uri, false, false);
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!samePlaylist || !current))
								{
									// A playing or streaming mark on a row the service is not
									// playing is stale and becomes STOPPED.
									ac.setStatus(playPath, CacheState.STOPPED);
									result = true;
								}
							}
							
							// The service's current item gets its live state: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped current item keeps its
							// status.
							if (samePlaylist && current)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										ac.setStatus(playPath, CacheState.STREAMING);
										result = true;
									}
									else
									{
										ac.setStatus(playPath, CacheState.PLAYING);
										result = true;
									}
								}
								else if (audioService.isPaused())
								{
									ac.setStatus(playPath, CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					for (int i = 0, count = pl.size(); i < count && !isCancelled(); i++)
					{
						AudioItem item = pl.getItem(i);
						
						if (item != null)
						{
							String itemPath = item.uri;
							
							if (ac.contains(itemPath))
							{
								CacheItem cItem = ac.getItem(itemPath);
								
								if (cItem.downloaded)
								{
									File file = null;
									boolean isSafe = false;
									
									if (cacheDeletionEnabled && ac != null
											&& itemPath != null
											&& itemPath.length() > 0)
									{
										file = new File(ac.getPath(itemPath));
										isSafe = file.exists();
									}
									
									if (!isSafe)
									{
										ac.setDownloaded(itemPath, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (pl != null)
					result = ac != null;
			}
			
			// Boxed because this AsyncTask is typed on Object; onPostExecute casts it back.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * Redraws the list only for a run that was not cancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Object test)
		{
			Boolean result = (Boolean) test;
			
			if (!isCancelled())
			{
				if (result)
				{
					RecyclerView rv = Podcast16832.this.recyclerView;
					
					if (rv != null)
					{
						RecyclerView.Adapter ra = rv.getAdapter();
						
						if (ra != null)
							ra.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles the cache service's broadcasts: redraws on status changes, auto-plays a finished
	 * download that asked for it, reports deletions and errors, and reruns the cleanup when this
	 * podcast's cache file finishes loading.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView rv = Podcast16832.this.recyclerView;
				RecyclerView.Adapter ra = rv.getAdapter();
	
				if (ra != null)
				{
					ra.notifyDataSetChanged();
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// FROM_URI names the affected episode; it matters only when indexOfUri finds it in
				// this playlist.
				String fromUri = intent
						.getStringExtra("com.valmelio.indo.extra.FROM_URI");
	
				if (fromUri != null && fromUri.length() > 0)
				{
					Playlist pl = Podcast16832.this.playlist;
					int index = -1;
	
					if (pl != null)
					{
						index = pl.indexOfUri(fromUri);
					}
					
					boolean autoplay = false;
					
					if (index != -1)
					{
						// AUTOPLAY is true for download-and-play requests, as the DOWNLOAD intents
						// built in onContextItemSelected show; plain downloads send false.
						autoplay = intent.getBooleanExtra(
								"com.valmelio.indo.extra.AUTOPLAY", false);
						
						if (autoplay)
						{
							Intent playIntent = null;
							
							if (audioService != null)
							{
								audioService.setPlaylist(pl);
								audioService.playerType = 2;
								audioService.setUpdateCacheStatus(true);
							}
							
							// Play is requested by intent, which works whether or not the service
							// is bound; startAudioService then binds if that is still needed.
							playIntent = new Intent(
									"com.valmelio.indo.audio.action.PLAY", null,
									Podcast16832.this,
									AudioService.class);
							playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX",
									index);
							playIntent.putExtra(
									"com.valmelio.indo.extra.PLAYER_TYPE",
									2);
	
							if (playIntent != null)
								startService(playIntent);

							startAudioService();
						}
					}
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent
						.getStringExtra("com.valmelio.indo.extra.FROM_URI");
	
				if (fromUri != null && fromUri.length() > 0)
				{
					int index = -1;
					Playlist pl = Podcast16832.this.playlist;
	
					if (pl != null)
					{
						index = pl.indexOfUri(fromUri);
					}
	
					// Deletions of uris outside this playlist are ignored.
					if (index != -1)
					{
						Toast toast = Toast.makeText(Podcast16832.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG);
	
						if (toast != null)
							toast.show();
					}
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent
						.getStringExtra("com.valmelio.indo.extra.FILENAME");
	
				if (fileName != null)
				{
					// Only the load of this screen's cache file triggers work; other file names
					// are ignored.
					if (fileName.equals("Podcast16832_cache.dat"))
					{
						cleanupTask = new CacheCleanupTask();
	
						if (cleanupTask != null)
						{
							cleanupTask.execute();
						}
	
						RecyclerView rv = Podcast16832.this.recyclerView;
						RecyclerView.Adapter ra = rv.getAdapter();
	
						if (ra != null)
						{
							ra.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action))
			{
				// Missing or empty error messages are not shown.
				String message = intent
						.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
	
				if (message != null && message.length() > 0)
				{
					Toast toast = Toast.makeText(Podcast16832.this, message,
							Toast.LENGTH_LONG);
	
					if (toast != null)
						toast.show();
				}
			}
		}
	}

	/**
	 * Reacts to player broadcasts only while the service plays this screen's playlist: redraws
	 * rows on state changes, moves the seek bar on position updates and shows error text in the
	 * title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	
			// We only need to update views if this playlist is playing
			boolean playingThisPlaylist = isPlayingThisPlaylist();
	
			if (playingThisPlaylist)
			{
				if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent
							.getStringExtra("com.valmelio.indo.extra.STATE");
					int playerType = intent.getIntExtra(
							"com.valmelio.indo.extra.PLAYER_TYPE",
							0);
	
					RecyclerView rv = Podcast16832.this.recyclerView;
					RecyclerView.Adapter ra = rv.getAdapter();
	
					if (ra != null)
					{
						ra.notifyDataSetChanged();
					}
				}
				else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action))
				{
					SeekBar seekBar = Podcast16832.this.seekBar;
	
					if (seekBar != null)
					{
						// SEEK_POSITION defaults to 0 when absent, which resets both the bar and
						// the label.
						int position = intent.getIntExtra(
								"com.valmelio.indo.extra.SEEK_POSITION", 0);
	
						seekBar.setProgress(position);
	
						TextView timeView = timeCurrentView;
	
						if (timeView == null)
							timeView = timeCurrentView = (TextView) findViewById(R.id.time_current);
	
						if (timeView != null)
							timeView.setText(TimeFormatter.formatTime(position));
					}
				}
				else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.valmelio.indo.broadcast.ERROR".equals(action))
				{
					String message = intent
							.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
	
					if (message != null)
					{
						// Shown in the track title view and kept in statusText, so it survives
						// recreation.
						showStatusText(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	
			if ("com.valmelio.indo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.valmelio.indo.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Follows the playlist manager: a loaded or expanded playlist replaces the current one and is
	 * pushed to the service, a missing saved playlist triggers an expansion, and an expansion
	 * error ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
	        String action = intent.getAction();

	        if ("com.valmelio.indo.Podcast16832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	        {
	        	// Worked out before playlist is replaced: false with no service, true when the
	        	// service holds no playlist, otherwise whether it holds the same playlist as this
	        	// screen.
	        	boolean isPlaying = audioService == null ? false
	        			: audioService.getPlaylist() == null ? true
	        			: audioService.getPlaylist().isSamePlaylist(playlist);
	        	// A loaded playlist here always starts with repeat off and the mode from
	        	// getShuffleMode, whatever the stored playlist carried.
	        	RepeatMode repeatMode = RepeatMode.OFF;
	        	ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist loadedPlaylist = Podcast16832_PlaylistManager.getLoadedPlaylist();
	        	
	        	if (loadedPlaylist != null)
	        	{
		        	playlist = loadedPlaylist;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	
		        	// Carries the service's current track into the new instance before the list
		        	// and the service are pointed at it.
		        	syncServicePlaylist(playlist);
	        		
	        		refreshList();
	        		// The loaded list is written back through the manager; the expanded branch
	        		// below skips this because the expand request already asks the manager to save
	        		// afterwards.
	        		savePlaylist();
		                	
	        		if (isPlaying)
	        		{
			        	audioService.setPlaylist(playlist);
			        	audioService.playerType = 2;
	        		}
	        		
	        		supportInvalidateOptionsMenu();
	        	}
	        }
			else if ("com.valmelio.indo.Podcast16832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	        {
	        	// Expand the playlist
	        	expandPlaylist();
	        }
			else if ("com.valmelio.indo.Podcast16832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	        {
	        	boolean isPlaying = audioService == null ? false
	        			: audioService.getPlaylist() == null ? true
	        			: audioService.getPlaylist().isSamePlaylist(playlist);
	        	RepeatMode repeatMode = RepeatMode.OFF;
	        	ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist loadedPlaylist = Podcast16832_PlaylistManager.getLoadedPlaylist();
	        	
	        	if (loadedPlaylist != null)
	        	{
		        	playlist = loadedPlaylist;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	
		        	syncServicePlaylist(playlist);
	        		
	        		refreshList();
		                	
	        		if (isPlaying)
	        		{
			        	audioService.setPlaylist(playlist);
			        	audioService.playerType = 2;
	        		}
	        		
	        		supportInvalidateOptionsMenu();
	        	}
	        	
	        	// Runs whether or not a playlist came back, so the spinner stops once the
	        	// expansion ends.
	        	stopRefreshAnimation();
	        }
			else if ("com.valmelio.indo.Podcast16832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	        {
	        }
			else if ("com.valmelio.indo.Podcast16832.PlaylistManager.broadcast.ERROR".equals(action))
	        {
	    		String status = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.STATUS");
	        	
	    		if (status != null)
	    		{
	    			// valueOf throws IllegalArgumentException for a status string that is not a
	    			// PlaylistStatus constant name.
	    			PlaylistStatus ps = PlaylistStatus.valueOf(status);
	    			
	    			switch (ps)
	    			{
	    			// Only an expansion error needs the spinner stopped; other statuses are
	    			// ignored.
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

	/**
	 * Toggles the elapsed-time label between visible and invisible on each tick, with blinkOn
	 * holding the phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});
	
	private boolean startProgressPending;
	private boolean needRefreshAction;
	private boolean retained;

	/**
	 * Overrides read by AndromoActivity to label this screen for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast16832_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Builds share text for an episode: the title, then any artist, album and formatted date in
	 * parentheses, then the uri, all passed through the listening_to string. With no title only
	 * the uri is used, and with neither the message is empty. Example: title Intro, artist Host,
	 * no album or date gives Intro (Host) followed by a space and the uri.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String message = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
			
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				// pubDate is a raw date string; DateParser turns it into a Date and DateUtils
				// formats it as an abbreviated date in the device locale.
				String year = audioItem.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Parentheses are added only when at least one detail exists; a comma and space
				// separate artist, album and date.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					
					if (hasArtist)
					{
						title += artist;
						
						if (hasAlbum)
							title += ", " + album;
						
						if (hasYear)
						{
							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							java.util.Date date = DateParser.parse(year);
							
							year = DateUtils.formatDateTime(this, date.getTime(), flags);
							
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						
						if (hasYear)
						{
							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							java.util.Date date = DateParser.parse(year);
							
							year = DateUtils.formatDateTime(this, date.getTime(), flags);
							
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
						java.util.Date date = DateParser.parse(year);
						
						year = DateUtils.formatDateTime(this, date.getTime(), flags);
						
						title += year;
					}
					
					title += ")";
				}
				
				if (title.length() > 0)
					title += " ";
				
				title += audioItem.uri;
				
				message = title;
			}
			else
			{
				String name = audioItem.uri;
				
				if (name != null && name.length() > 0)
				{
					message = audioItem.uri;
				}
			}
		}
		
		// listening_to is a format string that takes the description as its argument.
		String activity = getString(R.string.listening_to, message);
		
		return activity;
	}

	/**
	 * Sets an item as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
	 * granted. The request is parked first so a later permission answer knows which item and type
	 * it was for. Without the permission it asks, after an explanation dialog when the platform
	 * wants one, using the menu type as request code; with it, setAsSound runs at once and the
	 * parked request is cleared.
	 */
	private void setSoundWithPermission(int menuType, int index)
	{
		pendingPermissionType = menuType;
		pendingItemIndex = index;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				final String message = getString(
						R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener positiveClickListener =
						new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast16832.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							// The negative button, or any other button value, drops the parked
							// request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					};
				
				// Dismissing the dialog without a button also drops the parked request.
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingItemIndex = -1;
						}
					};
				
				showPermissionDialog(message, positiveClickListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						menuType);
			}
		}
		else
		{
			// Permission has already been granted
			switch (menuType)
			{
			// Menu types map to RingtoneManager types; any other value sets nothing but still
			// clears the parked request.
			case RINGTONE_MENU:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_MENU:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_MENU:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			// Clear the pending info
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file with maxAgeInMs as the age
	 * limit; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * broadcasts for this screen.
	 */
	private void loadPlaylistIfStale(long maxAgeInMs)
	{
		Intent intent = new Intent("com.valmelio.indo.Podcast16832.PlaylistManager.action.LOAD", null,
				this, Podcast16832_PlaylistManager.class);
		
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME",
				"Podcast16832_playlist.json");
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMs);
		startService(intent);
	}

	/**
	 * From API 23, writing system settings is a special access the user grants in settings, so
	 * only those versions ask Settings.System.canWrite; older ones report true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= 23)
		{
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	/**
	 * Fills the track-info fields from a stream status result and opens the info dialog. The work
	 * is posted to the handler so it runs on the UI thread even when called from a background
	 * callback. A null or empty result shows just the title; otherwise the song title follows a
	 * blank line and the online state, listener counts and bitrate form the status section.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult info)
	{
		// The fetch is over, so the task and pending item are released first and a recreated
		// activity will not restart it.
		infoTask = null;
		pendingTrack = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog discards the managed progress dialog, so it is not brought back
					// when the activity is recreated.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					
					String nl = System.getProperty("line.separator");
					
					// Compared with ==, so only the very object empty() returns, or null, counts
					// as no result.
					if (info == null || info == DownloadResult.empty())
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = audioItem.title + nl + nl + info.getSongTitle();
						else
							trackInfoTitle = audioItem.title;
						
						String dataString = (info.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
							nl +
							getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) +
							nl +
							getString(R.string.metadata_peak_listeners,
								info.peakListeners) +
							nl +
							getString(R.string.metadata_max_listeners,
								info.maxListeners) +
							nl +
							getString(R.string.metadata_bitrate,
								info.bitrate);
						
						trackInfoShoutcast = dataString;
					}
					
					// Stream results carry no tag data, so onPrepareDialog hides the artist, album
					// and year sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Both buttons report to positiveClickListener, which tells them apart by its which argument;
	 * the cancel listener covers a dismissal without a button.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener positiveClickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder = builder.setMessage(message);
		// Send the positive button event back to the host activity
		builder = builder.setPositiveButton(android.R.string.ok, positiveClickListener);
		// Send the negative button event back
		// to the host activity
		builder = builder.setNegativeButton(android.R.string.cancel, positiveClickListener);
		
		builder = builder.setOnCancelListener(cancelListener);
		
		AlertDialog dialog = builder.create();
		
		if (dialog != null)
			dialog.show();
	}
	
	/**
	 * True for a non-null string that differs from lastHtml; null never counts as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}
	
	/**
	 * Parks a ringtone-type request and explains that write-settings access is needed. OK opens
	 * the system settings page for this package, and onActivityResult resumes the request if
	 * access was granted.
	 */
	private void requestWriteSettingsThenSet(int menuType, int index)
	{
		pendingPermissionType = menuType;
		pendingItemIndex = index;
		
		final String message = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener positiveClickListener =
				new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Targets the settings page of this app's own package.
						intent.setData(Uri.parse("package:com.valmelio.indo"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			};
		
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingItemIndex = -1;
				}
			};
		
		showPermissionDialog(message, positiveClickListener, cancelListener);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Class names of parent screens come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		String[] names = resources.getStringArray(
				R.array.activity_000_classes);

		return names;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationChecker.isReachable(this, "material");
	}
	
	private String statusText;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Back from the write-settings screen: if access is now granted and a request is parked, it
	 * continues into the storage-permission step; otherwise the parked request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check which request we are responding to
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingItemIndex != -1)
					setSoundWithPermission(pendingPermissionType, pendingItemIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Transport controls and mode toggles. Play, pause and stop go to the service as intents;
	 * previous and next go to the service only while it plays this playlist, and otherwise move
	 * this playlist's cursor locally and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this screen's playlist before play so the track index
					// sent below refers to it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					if (intent != null)
					{
						intent.putExtra(
								"com.valmelio.indo.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE",
								2);

						startService(intent);

						getEventKey();
						getActivityTitleForAnalytics();
					}
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

					if (intent != null)
						startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					if (intent != null)
						startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// isPlayingThisPlaylist returns true only with a service present, so audioService
				// is not null in this branch.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());

					if (intent != null)
						startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						
						RecyclerView recyclerView = this.recyclerView;
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());

					if (intent != null)
						startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
						
						RecyclerView recyclerView = this.recyclerView;
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				ShuffleMode mode = getShuffleMode();
				
				if (mode == ShuffleMode.SEQUENTIAL)
				{
					mode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// A missing playlist or repeat mode is treated as OFF.
				final RepeatMode mode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : RepeatMode.OFF;
				
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch(mode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its enum name under
	 * REPEAT_MODE in a private preferences file. A null or empty message skips the toast, which is
	 * how the options-menu entries call it.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		SharedPreferences prefs = getSharedPreferences("com.valmelio.indo.SoundBoardActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Dispatches context-menu choices. Each entry was added with the action as group id and the
	 * row position as item id, so getItemId gives the playlist index and getGroupId the action.
	 * Unknown groups return the base class result without being marked handled here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		int index = item.getItemId();
		
		// An item id of -1 carries no row, so such items go straight to the base class.
		if (index != -1)
		{
			int groupId = item.getGroupId();
			
			switch (groupId)
			{
			case RINGTONE_MENU:
				if (ringtoneAllowed)
				{
					// Write-settings access comes first; without it the request is parked and the
					// user is sent to the system settings page before any storage permission is
					// asked.
					if (canWriteSettings())
						setSoundWithPermission(RINGTONE_MENU, index);
					else
						requestWriteSettingsThenSet(RINGTONE_MENU, index);
				}
				
				break;
				
			case NOTIFICATION_MENU:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setSoundWithPermission(NOTIFICATION_MENU, index);
					else
						requestWriteSettingsThenSet(NOTIFICATION_MENU, index);
				}
				
				break;
				
			case ALARM_MENU:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setSoundWithPermission(ALARM_MENU, index);
					else
						requestWriteSettingsThenSet(ALARM_MENU, index);
				}
				
				break;
				
			case SHARE_MENU:
				if (shareEnabled)
				{
					Intent share = null;
					Playlist pl = playlist;
					
					if (pl != null)
					{
						AudioItem audioItem = pl.getItem(index);
						
						if (audioItem != null)
						{
							String activity = describeItem(audioItem);
								
							// describeItem wraps its text in listening_to, so this fallback to the
							// app name applies only if that result is empty.
							if (activity.length() == 0)
							{
								activity = getString(R.string.listening_to,
										ActivityIds.getName(this, themeColor));
							}
								
							share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(android.content.Intent.EXTRA_TEXT, activity);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					
					if (share != null)
						startActivity(share);
				}
				
				break;
			
			case INFO_MENU:
				Playlist pl = playlist;
				AudioItem audioItem = pl != null ? pl.getItem(index) : null;
				
				if (audioItem != null)
				{
					boolean live = audioItem.source.isLive();
						
					// Showing the progress dialog triggers onPrepareDialog, which starts the
					// lookup for pendingTrack.
					pendingTrack = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
				break;
				
			case DOWNLOAD_AND_PLAY_MENU:
				pl = playlist;
				audioItem = pl != null ? pl.getItem(index) : null;
				
				if (audioItem != null)
				{
					// Live streams and non-downloadable items are ignored.
					if (audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						AudioCacheService ac = audioCache;
						
						// With the cache bound it is called directly; otherwise a DOWNLOAD intent
						// starts the cache service with the same uri and the autoplay flag.
						if (ac != null)
						{
							// The last argument matches the AUTOPLAY extra the intent path below
							// sends; DOWNLOAD_MENU passes false in both paths.
							ac.downloadItem(audioItem.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
									
							startService(intent);
						}
						
						getEventKey();
						getActivityTitleForAnalytics();
					}
				}
				
				break;
			
			case DOWNLOAD_MENU:
				pl = playlist;
				audioItem = pl != null ? pl.getItem(index) : null;
				
				if (audioItem != null)
				{
					if (audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						AudioCacheService ac = audioCache;
						
						if (ac != null)
						{
							ac.downloadItem(audioItem.uri, false, false);
						}
						else
						{
							Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
									
							startService(intent);
						}
					}
				}
				
				break;
				
			case CANCEL_DOWNLOAD_MENU:
				pl = playlist;
				
				if (pl != null)
				{
					AudioCacheService ac = audioCache;
						
					if (ac != null)
					{
						audioItem = pl.getItem(index);
						
						// Cancelling only goes through a bound cache; without one nothing happens.
						if (audioItem != null)
							ac.cancelDownload(audioItem.uri);
					}
				}
				
				break;
				
			// Stream and play both go through playTrack, which resumes from the cache's saved
			// progress for the item.
			case STREAM_MENU:
			{
				playTrack(index);
				
				getEventKey();
				getActivityTitleForAnalytics();
			}
				break;
			
			case PLAY_MENU:
			{
				playTrack(index);
				
				getEventKey();
				getActivityTitleForAnalytics();
			}
				break;
				
			case PAUSE_MENU:
				// Pause and stop act only on the row the service is currently playing from this
				// playlist.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setUpdateCacheStatus(true);
					
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

					if (intent != null)
						startService(intent);
				}
				
				break;
				
			case STOP_MENU:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setUpdateCacheStatus(true);
					
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					if (intent != null)
						startService(intent);
				}
				
				break;
				
			// On the current row the service seeks to 0 and the saved progress is zeroed; on any
			// other row only the saved progress is zeroed, which needs a bound cache. The list is
			// redrawn only when something was reset.
			case REWIND_MENU:
			{
				if (audioService != null && playlist != null)
				{
					boolean rewind = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setUpdateCacheStatus(true);
						audioService.seekTo(0);

						rewind = true;
						
						AudioCacheService ac = audioCache;
						
						if (ac != null)
							ac.setProgress(playlist.getUri(index), 0);
					}
					else
					{
						AudioCacheService ac = audioCache;
						
						if (ac != null)
						{
							ac.setProgress(playlist.getUri(index), 0);
							rewind = true;
						}
					}
					
					if (rewind)
					{
						RecyclerView recyclerView = this.recyclerView;
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				
				break;
			}
			
			// Deletes the downloaded copy directly or through a DELETE intent; the cache's DELETED
			// broadcast then shows a toast for rows in this playlist.
			case DELETE_MENU:
			{
				pl = playlist;
				
				if (pl != null)
				{
					audioItem = pl.getItem(index);
					AudioCacheService ac = audioCache;
						
					if (audioItem != null)
					{
						if (ac != null)
						{
							ac.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
							
							startService(intent);
						}
					}
				}
				
				break;
			}
			
			default:
				return super.onContextItemSelected(item);
			}
			
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Sets up the list, restores dialog and refresh state, and obtains the playlist. An expandable
	 * playlist is loaded through the manager unless a load or expansion is already running; a
	 * plain one is built from resource arrays and shown at once. If the manager is busy, its
	 * broadcast delivers the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast16832_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);  // improves performance
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		Bundle state = savedInstanceState;
		boolean shouldStartAnimation = false;
		
		if (themeColor == -1)
			themeColor = ActivityIds.getId(this);
		
		if (state != null)
		{
			// Keys match those written in onSaveInstanceState.
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastHtml = state.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A track-info fetch or dialog in progress at save time suppresses the age-limited
			// load below.
			shouldStartAnimation = pendingTrack != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			// Puts a saved status text back into the title view.
			if (statusText != null)
				showStatusText(statusText);
			
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingRefresh = false;
		
		// No new load starts while the manager is already loading or expanding, so a second
		// request is not queued.
		if (!Podcast16832_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast16832_track_types,
					R.array.Podcast16832_track_files);
			
			if (playlistExpandable)
			{
				boolean expandPlaylist = !showingTrackInfo && !shouldStartAnimation;
					
				// 86400000 ms is 24 hours; when track info was showing or being fetched at save
				// time, 0 is passed instead.
				long maxAge = expandPlaylist ? 86400000L : 0;
				
				// The refresh action is offered only for expandable playlists.
				needRefreshAction = true;
				loadPlaylistIfStale(maxAge);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the resource arrays and
				// shown at once.
				PlaylistExpander builder = new PlaylistExpander(this);
				
				builder.playlistId = "Podcast16832/podcast_playlist_543692_341420_16832";
				
				builder = builder.withResources(this,
						R.array.Podcast16832_track_files,
						R.array.Podcast16832_track_titles,
						R.array.Podcast16832_track_descriptions,
						R.array.Podcast16832_track_types);
				
				builder.advanceMode = AdvanceMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.itemClassName = "com.valmelio.indo.Podcast16832_Episode";
				
				playlist = builder.build();
				
				refreshList();
			}
		}
		else
		{
			// On a fresh start expandability is computed here; after recreation it was restored
			// from the bundle above.
			if (state == null)
			{
				 playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast16832_track_types,
						R.array.Podcast16832_track_files);
				 
				 needRefreshAction = playlistExpandable;
			}
			
			// startRefreshAnimation defers itself through startProgressPending until the options
			// menu exists.
			if (Podcast16832_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);  // Set the hardware buttons to control the music
		AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();

		if (d != null)
		{
			displayRotation = d.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs: a track-info dialog whose fields onPrepareDialog fills on
	 * every show, and an indeterminate progress dialog shown while metadata loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case TRACK_INFO_DIALOG:
		{
			LayoutInflater factory = LayoutInflater.from(Podcast16832.this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			
			Context context = this;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder = builder.setTitle(R.string.audio_context_menu_track_info);
			builder = builder.setView(trackInfoView);

			builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					showingTrackInfo = false;
				}
			});

			builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});

			dialog = builder.create();
			
			break;
		}
		case GETTING_TRACK_INFO_DIALOG:
			String message = getString(R.string.getting_track_info);

			ProgressDialog progDialog = new ProgressDialog(this);
			
			progDialog.setMessage(message);
			progDialog.setIndeterminate(true);
			
			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the wait cancels the fetch and forgets the item, so a recreated
					// activity does not restart it.
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingTrack = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			
			dialog = progDialog;
			
		    break;
		default:
			break;
		}
		
		if (dialog == null)
			dialog = super.onCreateDialog(id);

		return dialog;
	}

	/**
	 * Inflates the options menu; the share action is pinned to the toolbar, and the refresh action
	 * is kept only when needRefreshAction is set, replaying a spinner start that was deferred
	 * before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the options menu; this activity uses the
		// same options menu in all modes.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		MenuItem shareItem;
		
		if (shareMenuEnabled)
		{
			shareItem = menu.findItem(R.id.share);
			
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
		
		if (needRefreshAction)
		{
			// Get the refresh button item
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressPending)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels any metadata fetch and drops the service reference after the base teardown.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingTrack = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.preferences:
			Intent settingsActivity = new Intent(this, PodcastPreferences.class);
			startActivity(settingsActivity);
			handled = true;
			break;
		// Share text prefers the service's now-playing text plus the current uri while the service
		// is prepared; otherwise it describes this playlist's current item; if both give nothing,
		// it names the app.
		case R.id.share:
			String activity = "";
			AudioService as = audioService;
			
			if (as != null && as.isPrepared())
			{
				String nowPlaying = as.getNowPlayingText();
				
				// The no_track placeholder is left out of the shared text.
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					activity = getString(R.string.listening_to, nowPlaying);
				
				AudioItem audioItem = as.getCurrentItem();
				
				if (audioItem != null)
				{
					if (activity.length() > 0)
						activity = activity + " ";
					
					activity = activity + audioItem.uri;
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
					activity = describeItem(playlist.getCurrentItem());
			}
			
			if (activity.length() == 0)
			{
				activity = getString(R.string.listening_to,
						ActivityIds.getName(this, themeColor));
			}
			
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(android.content.Intent.EXTRA_TEXT, activity);
			startActivity(share);
			
			handled = true;
			
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());

				if (intent != null)
					startService(intent);
			}
			
			handled = true;
			break;
		// The current scroll row is saved before expansion replaces the list.
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
		{
			ShuffleMode mode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			ShuffleMode mode = ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Opens the episode screen for the service's current track; the playlist travels through
		// the manager's static slot rather than in the intent.
		case R.id.goto_current_track:
		{
			Playlist pl = playlist;
			AudioService as2 = audioService;
			
			if (pl != null && as2 != null)
			{
				boolean samePlaylist = pl.isSamePlaylist(as2.getPlaylist());
				int index = pl.getCurrentIndex();
				
				if (samePlaylist && index != -1)
				{
					Intent intent = new Intent(this, Podcast16832_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast16832_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			
			handled = true;
			break;
		}
		default:
			break;
		}

		if (handled == false)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Saves the scroll row and playback summary whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		retained = false;
	}

	/**
	 * Fills the track-info dialog each time it is shown and, for the progress dialog, starts the
	 * metadata lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			// Each section below is shown only when its text is non-empty; otherwise its heading,
			// divider and text are all set GONE.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title
				final TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				
				if (titleTextView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleTextView.setText(trackInfoTitle);
					else
						titleTextView.setText(
								getString(R.string.track_has_no_title));
				}
				
				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					
					if (line != null)
						line.setVisibility(View.VISIBLE);
					
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					
					if (line != null)
						line.setVisibility(View.GONE);
					
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					
					if (line != null)
						line.setVisibility(View.VISIBLE);
					
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					
					if (line != null)
						line.setVisibility(View.GONE);
					
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					
					if (line != null)
						line.setVisibility(View.VISIBLE);
					
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					
					if (line != null)
						line.setVisibility(View.GONE);
					
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					
					if (line != null)
						line.setVisibility(View.VISIBLE);
					
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					
					if (line != null)
						line.setVisibility(View.GONE);
					
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					
					if (line != null)
						line.setVisibility(View.VISIBLE);
					
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							// Posted so the scroll runs after layout, when the restored offset can
							// be applied to the measured content.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					
					if (line != null)
						line.setVisibility(View.GONE);
					
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// Starts the lookup for pendingTrack. Live items fetch the stream's status
			// (Podcast16832TrackListener; a failure is told by Podcast16832TrackInfoErrorTask).
			// Assets are read through a file descriptor. Other items go to MetadataFetchTask.
			final AudioItem audioItem = pendingTrack;
			
			if (audioItem != null)
			{
				boolean live = audioItem.source.isLive();
				
				if (live)
				{
					// A uri equal to lastHtml skips the fetch and opens the dialog with an empty
					// result.
					if (hasNewHtml(audioItem.uri))
					{
						// This is for webpages
						pendingTrack = audioItem;
						final Podcast16832TrackListener callback = new Podcast16832TrackListener(this, audioItem);
						
						// The callback remembers a stream whose status failed; the user is told, and
						// the wait ends.
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public final void onTrackInfo(DownloadResult info)
							{
								callback.onTrackInfo(info);
							}
							
							@Override
							public final void onError(String url, int code)
							{
								callback.onError(url, code);
								// Cleared before the error task is posted, so a recreated activity
								// does not retry the lookup.
								infoTask = null;
								pendingTrack = null;
								handler.post(new Podcast16832TrackInfoErrorTask(Podcast16832.this));
							}
						};
						
						TrackLoader task = new TrackLoader(listener);

						infoTask = task;
						
						task.execute(audioItem.uri);
					}
					else
					{
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				}
				else
				{
					pendingTrack = audioItem;
					
					// Collects tags from onTrackInfo, then in taskFinished turns the html into a
					// description and posts the dialog fill to the UI thread.
					TrackInfoTaskListener listener = new TrackInfoTaskListener()
					{
						// The tags the reader found, shown with the text of the title tag.
						TrackInfo tags;
						
						@Override
						public final void onTrackInfo(TrackInfo tags)
						{
							this.tags = tags;
							// Forwards to the interface's default handling as well.
							TrackInfoTaskListener.super.onTrackInfo(tags);
						}
						
						@Override
						public final void taskFinished(final String html)
						{
							// Without tags an empty TrackInfo is used, so the fields below read as
							// empty.
							final TrackInfo info = tags != null ? tags : new TrackInfo();
							
							// A failure while parsing the html leaves the description unset; the
							// fallback below then uses the episode's own description.
							try
							{
								Context context = Podcast16832.this;
								
								HtmlImageGetter ig = new HtmlImageGetter(
										context, html);
								
								Spanned description = Html.fromHtml(html,
										ig, null);
								
								info.description = description;
							}
							catch (Exception e)
							{
							}
							
							infoTask = null;
							pendingTrack = null;
							
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										String nl = System.getProperty("line.separator");
										String dataString = Html.fromHtml(html).
												toString();
										
										// The html's plain text, when there is any, is appended
										// below the title after a blank line.
										trackInfoTitle = dataString.length() > 0 ? audioItem.title +
												nl + nl + dataString : audioItem.title;
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										Spanned description =
												info.description;
										
										// The episode's own description is used when the tag reader
										// gave none.
										if (description == null || description.length() == 0)
										{
											description = 
													Html.fromHtml(audioItem.description != null ? audioItem.description : "");
										}
										
										trackInfoDescription =
												description.toString();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};
					
					final AudioItem tempItem = pendingTrack;
					
					// Assets are opened under the playlist folder when one is set; folder audio
					// and uri a.mp3 give audio/a.mp3.
					if (audioItem.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

						infoTask = task;
						
						try
						{
							String assetPath = audioItem.uri;
							String folder = playlist.folder;
							
							if (folder != null && !"".equals(folder))
							{
								assetPath = folder +
										"/" + assetPath;
							}
							
							task.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened the wait ends and
							// Podcast16832ShowTrackInfoTask is posted with the item.
							e.printStackTrace();
							
							infoTask = null;
							pendingTrack = null;

							if (handler != null)
							{
								handler.post(new Podcast16832ShowTrackInfoTask(this, tempItem));
							}
						}
					}
					else
					{
						MetadataFetchTask task = new MetadataFetchTask(listener);
						
						infoTask = task;
						
						task.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// With no pending item the progress dialog is removed at once.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * The go-to-current-track entry is visible only while the service holds this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean handled = false;
		MenuItem item = menu.findItem(R.id.goto_current_track);
		
		if (item != null)
		{
			boolean visible = false;
			Playlist pl = playlist;
			AudioService as = audioService;
			
			if (pl != null && as != null)
			{
				boolean samePlaylist = pl.isSamePlaylist(as.getPlaylist());
				int index = pl.getCurrentIndex();
				
				if (samePlaylist && index != -1)
					visible = true;
			}
			
			item.setVisible(visible);
		}
		
		handled = super.onPrepareOptionsMenu(menu);
		
		return handled;
	}
	
	/**
	 * Request codes are the menu types set in setSoundWithPermission; a grant sets the parked row
	 * as that sound type. The parked request is cleared afterwards for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults)
	{
	    switch (requestCode)
	    {
	        case RINGTONE_MENU:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 &&
	                grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	            	setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            else
	            {
	                // Permission denied, this feature is disabled.
	            }
	            
	            break;
	        }
	        case NOTIFICATION_MENU:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 &&
	                grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            else
	            {
	                // Permission denied, this feature is disabled.
	            }
	            
	            break;
	        }
	        case ALARM_MENU:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 &&
	                grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	            	setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
	            }
	            else
	            {
	                // Permission denied, this feature is disabled.
	            }
	            
	            break;
	        }
	        default:
	        {
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	}
	    }
	    
	    pendingPermissionType = -1;
	    pendingItemIndex = -1;
	}

	/**
	 * Returning to an expandable list: an EXPANDED status reruns expansion and a SAVED one reloads
	 * the file with a 24-hour age limit; other statuses leave the list alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdLoader.resetInterstitial();
			PlaylistStatus status = Podcast16832_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400000L);
			}
		}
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
	 * Marks that the instance is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the track-info state, refresh flags and status text under the keys onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);

		savedInstanceState.putString("LastBad7Html", lastHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers. Each step is guarded by a flag or null
	 * check, so a repeated onStart without onStop does not bind or register twice; onStop reverses
	 * every step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Read here so preference changes apply after returning from PodcastPreferences.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			bindService(new Intent("com.valmelio.indo.AudioCache.action.START", null,
					this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (cacheReceiver == null)
		{
			// Create a new filter for the broadcast intent
			IntentFilter filter = new IntentFilter(
					"com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}
		
		if (audioReceiver == null)
		{
			// Create a new filter for the broadcast intent
			IntentFilter filter = new IntentFilter(
					"com.valmelio.indo.broadcast.STATE_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			// Create a new filter for the broadcast intent
			IntentFilter filter = new IntentFilter(
					"com.valmelio.indo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valmelio.indo.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// Create a new filter for the broadcast intent
			IntentFilter filter = new IntentFilter(
					"com.valmelio.indo.Podcast16832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valmelio.indo.Podcast16832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valmelio.indo.Podcast16832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valmelio.indo.Podcast16832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valmelio.indo.Podcast16832.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
	 * onStart: cancels the cleanup, unbinds both services and unregisters every receiver.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Podcast16832_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cleanupTask != null)
		{
			cleanupTask.cancel(true);
			cleanupTask = null;
		}
		
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		
		// The adapter drops its cache snapshot before the cache service is unbound.
		EpisodeListAdapter al = (EpisodeListAdapter) recyclerView.getAdapter();
		
		if (al != null)
			al.setCacheSnapshot((CacheSnapshot) null);
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// View references are dropped; they are found again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatch, int color)
	{
		if (swatch != -1)
			toolbarColor = swatch;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Set the content view
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binds AudioService with player type 2 unless it is already bound or a bind is pending; the
	 * connection callback does the rest.
	 */
	private final void startAudioService()
	{
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent intent = new Intent("com.valmelio.indo.audio.action.START", null, this, AudioService.class);
			
			intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Makes index current, hands this playlist to the service and sends a PLAY intent, adding
	 * SEEK_TO with the cache's saved progress when it is 0 or more. Example: a saved progress of
	 * 42000 for the item's uri adds SEEK_TO 42000. If the service is not bound yet, the same
	 * intent is also used to bind it.
	 */
	private void playTrack(int index)
	{
		Playlist playlist = this.playlist;
		
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter item or no service, no play request is
		// sent, though the index was already moved.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		AudioService audioService = this.audioService;
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUpdateCacheStatus(true);
			
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			
			if (intent != null)
			{
				intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
				
				AudioCacheService audioCache = this.audioCache;
				
				if (audioCache != null)
				{
					int position = audioCache.getProgress(item.uri);
					
					if (position >= 0)
						intent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
				}
				
				startService(intent);

				// The title view is found again on next use.
				trackTitleView = null;
				
				if (!audioBound)
				{
					audioBinding = true;
					
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Keeps the text so onSaveInstanceState saves it, then shows it in the track title view,
	 * finding that view once.
	 */
	private void showStatusText(String text)
	{
		this.statusText = text;
		TextView v = trackTitleView;
		
		if (v == null)
		{
			trackTitleView = v = (TextView) findViewById(R.id.track_title);
		}
		
		if (v != null)
			v.setText(text);
	}
	
	/**
	 * Checks external storage, the index and the item, then asks SetRingtoneService to set the
	 * item as the given sound type. Live streams are refused, and so is a ringtone on a device
	 * whose phone type is PHONE_TYPE_NONE; each refusal shows a toast naming the sound type.
	 */
	private void setAsSound(int itemIndex, int soundType)
	{
		final Playlist plCopy = playlist;
		
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (plCopy != null)
			{
				AudioItem item = plCopy.isValidIndex(itemIndex) ?
								plCopy.getItem(itemIndex) : null;
								
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						boolean wifiOnly = false;
						
						if (telephonyManager != null)
						{
							if (telephonyManager.getPhoneType() ==
									TelephonyManager.PHONE_TYPE_NONE)
							{
								wifiOnly = true;
							}
						}
						
						if (wifiOnly && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							// Only wifi is available and the ringtone can
							// not be set to wifi only
							Toast.makeText(this,
									getString(R.string.unable_to_set_ringtone_on_wifi),
									Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							
							intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", plCopy.folder);
							intent.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", soundType);
							
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Gives podcast_event.
	 */
	private static String getEventKey()
	{
		String key = ("Podcast").toLowerCase() + "_event";
		
		return key;
	}
	
	/**
	 * Localized name of a RingtoneManager type; any other type throws IllegalArgumentException, so
	 * callers pass only the three handled types.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name;
		
		switch (soundType)
		{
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
	 * Shuffle mode given to playlists built here and to playlists the receiver adopts.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				AudioService as = audioService;
				
				if (as != null)
					mode = as.getShuffleMode();
				else
					mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Builds a playlist shell with this screen's id and modes, leaves it in the manager's static
	 * slot, and sends an EXPAND request naming the resource arrays and the save file, then starts
	 * the spinner. PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or on an ERROR carrying
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.valmelio.indo.Podcast16832.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast16832_PlaylistManager.class);
		PlaylistExpander builder = new PlaylistExpander(this);
		
		builder.playlistId = "Podcast16832/podcast_playlist_543692_341420_16832";
		
		builder.advanceMode = AdvanceMode.MANUAL;
		builder.shuffleMode =  getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.itemClassName = "com.valmelio.indo.Podcast16832_Episode";
		
		Playlist pl = builder.build();
		
		Podcast16832_PlaylistManager.setLoadedPlaylist(pl);
		
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast16832_track_files);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast16832_track_titles);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast16832_track_descriptions);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast16832_track_types);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME",
				"Podcast16832_playlist.json");
		// The manager is asked to save the expanded result, so the receiver's expanded branch does
		// not call savePlaylist.
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		
		startService(intent);
		
		startRefreshAnimation();
	}

	// Hands the loaded playlist to the audio service, keeping the service's
	// current track selected when it is playing the same playlist
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Nothing happens without a service or a loaded playlist.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				
				// When the service holds a different instance, the current index is carried over
				// only if it is the same playlist; with an unrelated service playlist the method
				// returns and the service keeps its own.
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;
					
					int index = servicePlaylist.getCurrentIndex();
					
					// The service's index is kept when the loaded list has the same item there;
					// otherwise the service's current item is searched for, first as an item, then
					// by uri. Example: the service is on item X at index 3, and the loaded list
					// has X at 4 after one new episode was added in front, so the index becomes 4.
					if (index == -1 || !AudioItem.isSameItem(
							loadedPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						
						if (serviceItem != null)
						{
							index = loadedPlaylist.indexOf(serviceItem);
							
							if (index == -1)
								index = loadedPlaylist.indexOfUri(serviceItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1 or out of range leaves the loaded playlist's own current
					// index.
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				
				// Copies the service's play state so rows show it at once.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			// Also reached when the service has no playlist, so an empty service takes the loaded
			// one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Refresh action from the options menu; null when the menu is not built or has no refresh
	 * action.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Shows playlist in the list, creating the adapter on first use, restores the saved scroll
	 * row, and handles a pending first-track start.
	 */
	private void refreshList()
	{
		RecyclerView recyclerView = this.recyclerView;
		
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				// The activity is passed as context and as both the click and the context-menu
				// listener.
				recyclerView.setAdapter(new EpisodeListAdapter(
						this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast16832));
			}
			else
			{
				EpisodeListAdapter eAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
				
				if (eAdapter != null)
				{
					eAdapter.setPlaylist(playlist);
					
					AudioCacheService ac = audioCache;
					
					if (ac != null)
						eAdapter.setCacheSnapshot(ac);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				// Row written by savePosition; 0 when none has been saved.
				int listIndex = prefs.getInt("listIndex", 0);
				
				LinearLayoutManager lm = layoutManager;
				
				if (lm != null)
					layoutManager.scrollToPosition(listIndex);
			}
			
			Playlist pl = playlist;
			AudioService as = audioService;
			
			if (pendingRefresh && pl != null && as != null)
			{
				// True when the service already holds this playlist.
				boolean loadingNewList = pl.isSamePlaylist(as.getPlaylist());
				
				// The first track starts when the service is stopped, or when it is paused on a
				// different playlist.
				if (as.isStopped() || (as.isPaused() && !loadingNewList))
					playTrack(0);
				
				pendingRefresh = false;
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when there is none, plus the playlist's state name
	 * and current index in this activity's private preferences.
	 */
	private void savePosition()
	{
		LinearLayoutManager lm = layoutManager;
		int pos = 0;
		
		if (lm != null)
		{
			pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;
		
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
			
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
				
					Playlist pl = playlist;
				
					if (pl != null)
					{
						editor.putString("playerState", pl.playbackState.name());
						editor.putInt("currentTrack", pl.getCurrentIndex());
					}
				
					editor.commit();
				}
			}
		}
	}

	/**
	 * False without a service or a playlist; otherwise whether the service holds the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService == null ? false :
				playlist == null ? false :
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hands the playlist over through the manager's static slot and asks the manager to write it
	 * to the json file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.valmelio.indo.Podcast16832.PlaylistManager.action.SAVE", null,
				this, Podcast16832_PlaylistManager.class);
		
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME",
				"Podcast16832_playlist.json");
		
		Podcast16832_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Shows a spinner in place of the refresh action; if the menu does not exist yet, records the
	 * request in startProgressPending so onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	/**
	 * Restores the refresh icon and drops any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		
		startProgressPending = false;
	}

	/**
	 * Opens the episode screen for the tapped row after the interstitial ad step; the playlist
	 * travels through the manager's static slot, and CLEAR_TOP reuses an episode screen already in
	 * the stack.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			Intent intent = new Intent(this, Podcast16832_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast16832_PlaylistManager.setLoadedPlaylist(playlist);
			AdLoader.showInterstitial(this, new AdActionRunnable(this, intent));
		}
	}

	/**
	 * Builds the per-row context menu. Rows that can already play, being non-downloadable, local
	 * or downloaded, get play, pause, stop, rewind and delete as their state allows; other rows
	 * get download, cancel, stream and transport entries from cache and service state. Every valid
	 * row ends with track info and, when enabled, share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		Playlist playlist = this.playlist;
		
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			String title;
			
			if (item != null)
			{
				title = item.title;
			}
			else
			{
				// A missing item still gets a menu, with a generic header.
				title = getString(R.string.audio_context_menu_title);
			}
			
			menu.setHeaderTitle(title);
			
			AudioCacheService ac = audioCache;
			
			if (ac != null)
			{
				if (item == null || !item.isDownloadable() || item.isLocal() || ac.isDownloaded(item.uri))
				{
					AudioService as = audioService;
					boolean currentItem = as != null && playlist.isSamePlaylist(as.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					// The playlist's stored play state decides which transport entries appear for
					// the current row.
					PlaybackState state = playlist.playbackState;
					
					// Play is offered unless this row is the one playing.
					if (!currentItem || state != PlaybackState.Playing)
					{
						menu.add(PLAY_MENU, position,
								0, R.string.audio_context_menu_play);
					}
					
					if (currentItem)
					{
						if (state == PlaybackState.Playing ||
								state == PlaybackState.Preparing)
						{
							menu.add(PAUSE_MENU, position,
									0, R.string.audio_context_menu_pause);
						}
						
						if (state != PlaybackState.Stopped)
						{
							menu.add(STOP_MENU, position,
									0, R.string.audio_context_menu_stop);
						}
						
						// Rewind appears on the current row only once playback is past 0; for
						// other rows it depends on the cache's saved progress.
						if (as != null && as.getPosition() > 0)
						{
							menu.add(REWIND_MENU, position,
									0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if (ac.getProgress(item.uri) > 0)
						{
							menu.add(REWIND_MENU, position,
									0, R.string.audio_context_menu_rewind);
						}
					}
					
					if (item != null && ac.isDownloaded(item.uri))
					{
						menu.add(DELETE_MENU, position,
								0, R.string.audio_context_menu_delete);
					}
				}
				else
				{
					if (offlineEnabled)
					{
						String name = item.uri;
						CacheState state;
						boolean canDownload = false;
						
						if (ac != null)
						{
							state = ac.getStatus(name);
					
							// Download is offered only when the entry is not queued, downloading,
							// downloaded or playing; a streaming entry gets plain Download but not
							// Download and play.
							if (state != CacheState.QUEUED &&
								state != CacheState.DOWNLOADING &&
								state != CacheState.DOWNLOADED &&
								state != CacheState.PLAYING)
							{
								canDownload = true;
							}
						}
						
						if (canDownload)
						{
							if (ac.getStatus(item.uri) != CacheState.STREAMING)
							{
								menu.add(DOWNLOAD_AND_PLAY_MENU, position,
										0, R.string.audio_context_menu_download_and_play);
							}
							
							menu.add(DOWNLOAD_MENU, position,
									0, R.string.audio_context_menu_download);
						}
					}
					
					
					String name = item.uri;
					CacheState state;
					
					if (ac != null)
					{
						state = ac.getStatus(name);
				
						// Only an active download can be cancelled.
						if (state == CacheState.DOWNLOADING)
						{
							menu.add(CANCEL_DOWNLOAD_MENU, position,
									0, R.string.audio_context_menu_cancel_download);
						}
					}
					
					name = item.uri;
					boolean canStream = false;
					
					if (ac != null)
					{
						state = ac.getStatus(name);
				
						// Stream is offered unless the entry is already streaming, downloading,
						// downloaded or playing.
						if (state != CacheState.STREAMING &&
							state != CacheState.DOWNLOADING &&
							state != CacheState.DOWNLOADED &&
							state != CacheState.PLAYING)
						{
							canStream = true;
						}
					}
					
					if (canStream)
					{
						menu.add(STREAM_MENU, position,
								0, R.string.audio_context_menu_stream);
					}
					
					AudioService as = audioService;
					boolean samePlaylist = as != null && playlist.isSamePlaylist(as.getPlaylist());
					boolean currentItem = samePlaylist && playlist.isCurrentIndex(position);
					
					// In this branch pause and stop follow the service's live state rather than
					// the playlist's stored one.
					if (currentItem)
					{
						if (as != null && as.isPlaying())
						{
							menu.add(PAUSE_MENU, position,
									0, R.string.audio_context_menu_pause);
						}
						
						if (as != null && (as.isPlaying() || as.isPaused()))
						{
							menu.add(STOP_MENU, position,
									0, R.string.audio_context_menu_stop);
							
							if (as != null && as.getPosition() > 0)
							{
								menu.add(REWIND_MENU, position,
										0, R.string.audio_context_menu_rewind);
							}
						}
						else if (ac.getProgress(item.uri) > 0)
						{
							menu.add(REWIND_MENU, position,
									0, R.string.audio_context_menu_rewind);
						}
					}
					else if (ac.getProgress(item.uri) > 0)
					{
						menu.add(REWIND_MENU, position,
								0, R.string.audio_context_menu_rewind);
					}
				}
			}
			
			// Every valid row, even with no cache bound, ends with track info.
			menu.add(INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
			
			if (shareEnabled)
			{
				menu.add(SHARE_MENU, position,
						0, R.string.audio_context_menu_share);
			}
		}
	}
}
