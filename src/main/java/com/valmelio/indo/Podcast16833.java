/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and track-info
 * dialogs through two bound services: an audio player and an audio cache. The playlist is built in
 * one of two ways. Either it comes straight from resource arrays, or a playlist manager service
 * loads or expands it and reports back through broadcasts; PlaylistManagerReceiver then swaps in
 * the new list, hands it to the player and redraws. onStart binds both services and registers four
 * receivers, and onStop unbinds them and unregisters the receivers, so every service-dependent
 * path checks for null references. Each service connection hands over the playlist or cache and
 * starts CacheCleanupTask. That task runs off the main thread and makes the cache states agree
 * with what the player is doing. Track info follows a fixed chain: a context-menu choice stores
 * pendingTrackItem and shows a progress dialog, onPrepareDialog starts a loader, and the loader's
 * callbacks end in showTrackInfo or a failure task.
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
 * The activity is its own click, item-click and item-context-menu listener. refreshList passes
 * this three times when it builds the adapter, so row taps and long presses come back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Podcast16833 extends
        AndromoActivity 
	    implements
	        View.OnClickListener,
	        EpisodeListAdapter.ItemClickListener,
	        EpisodeListAdapter.ItemContextMenuListener,
	        ActivityCallbacks.ActionCallback, ActivityCallbacks.ActionCallbackExtra
{
	// dialog ids
	private static final int FRAGMENT_TRACK_INFO = 2;
	private static final int FRAGMENT_GETTING_TRACK_INFO = 3;

	// context menu groups
	private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP = 1;
	private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP = 2;
	private static final int AUDIO_CONTEXT_MENU_ALARM_GROUP = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP = 4;
	private static final int AUDIO_CONTEXT_MENU_SHOW_TRACK_INFO_GROUP = 6;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP = 12;
	private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int AUDIO_CONTEXT_MENU_STREAM_GROUP = 14;
	private static final int AUDIO_CONTEXT_MENU_PLAY_GROUP = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE_GROUP = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP_GROUP = 17;
	private static final int AUDIO_CONTEXT_MENU_REWIND_GROUP = 18;
	private static final int AUDIO_CONTEXT_MENU_DELETE_GROUP = 19;

	/**
	 * A static setting shared by all instances. While false, onCreateItemContextMenu leaves out
	 * the "download" and "download and play" entries, but the stream, cancel and rewind entries
	 * are still offered.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * A shared static checker that isParentReachable queries with the "material" key.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	private Podcast16833.PlaylistManagerReceiver playlistReceiver;
	private Podcast16833.SetRingtoneReceiver setRingtoneReceiver;
	private Podcast16833.AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast16833.AudioServiceReceiver audioServiceReceiver;
	/**
	 * The bound flag is set when the cache connection reports in. The binding flag is set just
	 * before bindService, so a second onStart before the callback does not bind twice. onStop
	 * clears both after unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	/**
	 * Holds only the most recently started cleanup. Each service connection and each LOADED
	 * broadcast for this cache file replaces it, so onStop cancels only that latest task.
	 */
	private Podcast16833.CacheCleanupTask cacheCleanupTask;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfiguration;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the description in the info dialog. onSaveInstanceState captures it,
	 * and onPrepareDialog restores it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings fill the info dialog. showTrackInfo or the loader callbacks set them,
	 * onPrepareDialog reads them, and they survive recreation under the TrackInfo keys.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * A non-null value means a fetch has been asked for. Preparing the progress dialog starts a
	 * loader for this item, and onSaveInstanceState stores it as "GettingTrackInfo" so a recreated
	 * activity starts the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The loader currently running. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared on error or completion so a stale task is not cancelled later.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream's uri is compared against this value. When they match, the stream is not
	 * queried and the info dialog opens with an empty result. Declared volatile, so a write on any
	 * thread is visible to readers on other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the manager service must build the playlist from the resource arrays. It decides
	 * whether onCreate loads asynchronously, whether onRestart reloads, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first chance to play, either in the audio connection or in refreshList, plays
	 * track 0 and clears the flag. onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists, or when the refresh item was removed. startRefreshSpin
	 * then records the request in startProgressWhenReady instead of showing the spinner.
	 */
	private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu was built. onCreateOptionsMenu starts the
     * spinner when it sees this flag, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true only for an expandable playlist and
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be up. The dialog's OK and cancel clear it. After
     * rotation it makes onCreate reload with max age 0 and lets onPrepareDialog fill the views.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. It is replaced wholesale by the manager broadcasts or by the
     * player's own copy, and the adapter and the player receive it explicitly each time.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    /**
     * Views found lazily with findViewById and cached. onStop drops trackTitleView and seekBar so
     * they are looked up again after restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle. It is saved, and onCreate shows it again after
	 * recreation.
	 */
	private String statusText;
	/**
	 * -1 means not resolved yet; onCreate reads it from ActivityIds once per instance.
	 */
	int themeIndex = -1;
	/**
	 * The request code is 1 for ringtone, 2 for notification and 3 for alarm, as the switches map
	 * them, and -1 means nothing is pending. These fields carry a request across the settings
	 * screen and the permission dialog so the result callbacks know which track and sound type to
	 * apply.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Set from the preferences' default play mode on every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * One toast is reused by setRepeatMode, so quick repeated taps replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	private int emptyPositionValue = -536870913;
	private int noneLiteralAlt = -536870913;
	/**
	 * These follow the same bound and binding pattern as the cache flags. The binding flag blocks
	 * duplicate bindService calls from onStart, playTrack and the autoplay path.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Service references taken from the binders. The audio reference is set to null only in
	 * onDestroy, so code that uses it checks for null first.
	 */
	private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * While false, choosing the matching context-menu entry is consumed without setting anything.
     * When true it leads through the write-settings and storage permissions to setTrackAsSound.
     */
    private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the share entry in the context menu. shareInMenu decides whether the
	 * toolbar share action stays in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

    /**
     * Created with the activity on the main thread, so everything posted through it, such as the
     * dialog changes from loader callbacks, runs on that thread.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the player service. On connect it reconciles this activity's playlist with the
     * one the service already holds before anything plays.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service)
	    {
		    // The binder keeps a reference to its service. The null check below covers a reference
		    // that yields no service.
		    ServiceBinder binder = (ServiceBinder)service;
		    
		    audioService = (AudioService)binder.serviceReference.get();
		    audioServiceBound = true;

		    if (playlist != null && audioService != null)
		    {
			    Playlist servicePlaylist = audioService.getPlaylist();

			    // Three cases follow. A service with no list or an empty list takes ours. A
			    // service already playing the same list gives us its copy, which keeps its play
			    // order and current index. A service playing a different, non-empty list is left
			    // alone.
			    if (servicePlaylist == null || servicePlaylist.size() == 0)
			    {
				    // the service doesn't have a playlist, give it ours
				    audioService.setPlaylist(playlist);
				    // Every hand-off in this class sets the player type to this same value 2 and
				    // asks the service to keep cache status up to date.
				    audioService.playerType = 2;
					audioService.setUpdateCacheStatus(true);
			    }
			    else if (playlist.isSamePlaylist(servicePlaylist))
			    {
				    // this is the same playlist, update to capture
				    // any changes to play order, etc.
				    playlist = servicePlaylist;
				    audioService.playerType = 2;
					audioService.setUpdateCacheStatus(true);

                    // The adapter must be pointed at the service's copy, otherwise rows would show
                    // the discarded list's state.
                    EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView
                            .getAdapter();
                    if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
			    }

			    // A cleanup pass runs after each connection because the player's current item and
			    // state only become known now.
			    cacheCleanupTask = new Podcast16833.CacheCleanupTask();
			    if (cacheCleanupTask != null)
			    {
				    cacheCleanupTask.execute();
			    }

			    // A play requested before the service was bound is carried out here, always from
			    // index 0.
			    if (pendingAutoPlay)
			    {
		    		playTrack(0);
		    		pendingAutoPlay = false;
			    }
		    }

            // Rebuilds the options menu so onPrepareOptionsMenu can now show "go to current
            // track", which needs the service.
            supportInvalidateOptionsMenu();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className)
	    {
	    	// Only the flag is cleared. audioService keeps its old reference until onDestroy.
	    	audioServiceBound = false;
	    }
    };
    
    /**
     * Connection to the cache service. It picks this activity's cache file and lets the adapter
     * read cache states from it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service)
	    {
		    ServiceBinder binder = (ServiceBinder)service;
		    
		    audioCacheService = (AudioCacheService)binder.serviceReference.get();
		    cacheServiceBound = true;

		    // Selects this screen's cache file. A LOADED broadcast naming the same file later
		    // starts another cleanup and a redraw.
		    audioCacheService.switchCache("Podcast16833_cache.dat");

			// The player is asked to report cache status only when it is playing this same list.
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setUpdateCacheStatus(true);
			}

            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView
                    .getAdapter();
            if (adapter != null)
			{
				adapter.setCacheSnapshot(audioCacheService);
			}

			// Cleanup runs again because downloaded flags can now be checked against the files on
			// storage.
			cacheCleanupTask = new Podcast16833.CacheCleanupTask();
		    if (cacheCleanupTask != null)
		    {
			    cacheCleanupTask.execute();
		    }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className)
	    {
	    	cacheServiceBound = false;

            // On disconnect the adapter loses its snapshot, so rows stop showing cache state until
            // the service is bound again.
            cacheSnapshot = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView
                    .getAdapter();
            if (adapter != null)
			{
				adapter.setCacheSnapshot((CacheSnapshot)null);
			}
	    }
    };

    /**
     * Each run flips the current-time label between visible and invisible, which makes it blink.
     * Nothing happens until the label view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(

            new java.lang.Runnable()
    {

		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	}

    );

    /**
     * Mirrors the player position into the seek bar and the time label. It reschedules itself
     * every 1000 ms only while the service reports playing, so it stops by itself after a pause or
     * stop and must be posted again to restart.
     */
    private java.lang.Runnable progressUpdater = new java.lang.Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                	int position = audioService.getPosition();
                	
                	// A position of -1 means the player has none. The bar still receives -1 and
                	// the label shows "0:00".
                	if (position != -1)
                	{
                		seekBar.setProgress(position);
                		
                        // The label is looked up on first use because the runnable can fire before
                        // anything else has searched for it.
                        if (timeCurrentView == null)
                        {
                        	timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null)
                        {
                         	timeCurrentView.setText(TimeFormatter.formatTime(position));
                        }
                	}
                	else
                	{
                		seekBar.setProgress(position);
                    	
                        if (timeCurrentView == null)
                        {
                        	timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null)
                        {
                         	timeCurrentView.setText("0:00");
                        }
                	}
                	
                	if (audioService.isPlaying())
                    {
                		seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text. A titled item gives "title (artist, album, date) uri", leaving out
     * missing parts. For example, title "Intro", no artist, album "Live" and no date give "Intro
     * (Live) ep1.mp3". An untitled item gives its uri alone, and a null item gives empty text. The
     * result is always passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
    	String text = "";
    	
	    if (item != null)
	    {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
            	String artist = item.artist;
            	String album = item.album;
            	String year = item.pubDate;
            	
            	boolean haveArtist = (artist != null && artist.length() > 0);
            	boolean haveAlbum = (album != null && album.length() > 0);
            	boolean haveYear = (year != null && year.length() > 0);
            	
            	// The parenthesis is added only when at least one of artist, album or date exists.
            	// A title alone is followed directly by the uri.
            	if (haveArtist || haveAlbum || haveYear)
            	{
            		title += " (";
            		
            		if (haveArtist)
            		{
            			title += artist;
            			
            			if (haveAlbum)
            			{
            				title += ", " + album;
            			}

            			if (haveYear)
                		{
            				// pubDate is parsed into a date and formatted as an abbreviated date
            				// in the device's locale.
            				String formattedYear = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            				
                			title += ", " + formattedYear;
                		}
            		}
            		else if (haveAlbum)
            		{
            			title += album;
            			
            			if (haveYear)
                		{
            				String formattedYear = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            				
                			title += ", " + formattedYear;
                		}
            		}
            		else if (haveYear)
            		{
            			title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            		}
            		
            		title += ")";
            	}
            	
            	// The title is non-empty at this point, so a single space always separates the
            	// details from the uri.
            	if (title.length() > 0)
            	{
            		title += " ";
            	}
            	
            	title += item.uri;
            	
            	text = title;
            }
            else
            {
            	// With no title, the uri alone is used, or empty text when there is no uri.
            	String url = item.uri;
            	
           		if (url != null && url.length() > 0)
           		{
           			text = item.uri;
           		}
           		else
           		{
           			text = "";
           		}
            }
	    }
	    
	    return getString(R.string.listening_to, text);
    }
    
    /**
     * Applies a ringtone, notification or alarm sound once storage write permission is present.
     * The request code and track are stored first so onRequestPermissionsResult or the rationale
     * dialog can finish the job. If the permission is already held, the sound is applied at once
     * and the pending values are cleared.
     */
    private void requestSoundPermission(int requestCode, int track)
    {
    	pendingPermissionRequest = requestCode;
    	pendingPermissionTrack = track;
    	
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
    		// Should we show an explanation?
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener alertListener =
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// The stored field is used here rather than the parameter because the
							// click arrives later. The pending values stay set until
							// onRequestPermissionsResult clears them.
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(
										Podcast16833.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							// Cancel or any other button drops the request, so a later result
							// cannot apply a stale track.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Dismissing with back clears the same pending state as Cancel.
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}};
						
				showConfirmDialog(message, alertListener, cancelListener);
			}
    		else
    		{
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				// Code 1 maps to ringtone, 2 to notification and 3 to alarm. Any other code does
				// nothing but still clears the pending state below.
				case 1:
					setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
    }

    /**
     * Asks the manager service to load the saved playlist file. It skips the load when the file is
     * older than maxAge milliseconds. The result arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxAge)
	{
        // kick off the load task
    	Intent loadIntent = new Intent("com.valmelio.indo.Podcast16833.PlaylistManager.action.LOAD", null, this, Podcast16833_PlaylistManager.class);
		loadIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16833_playlist.json");
		loadIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Entry point for a live stream's status. The task and pending item are cleared first
     * so a rotation after this point does not restart the fetch, because onSaveInstanceState
     * writes GettingTrackInfo only when pendingTrackItem is non-null.
     */
    void showTrackInfo(AudioItem item, DownloadResult result)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		
		// The parameters are copied into finals so the posted runnable can use them after this
		// method returns.
		final DownloadResult result1 = result;
		final AudioItem item1 = item;
		
		Handler handler = this.handler;
		if (handler != null)
		{
			// The work is posted so loader callbacks on any thread can call this method. Dialog
			// and field changes then happen on the handler's thread, in the order posted.
			handler.post(new java.lang.Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so the next showDialog
					// creates it fresh and its prepare step runs again.
					removeDialog(FRAGMENT_GETTING_TRACK_INFO);
					
					// A null result, or one that is the same object as DownloadResult.empty(),
					// shows only the item's title and no stream block.
					if (result1 != null && result1 != DownloadResult.empty())
					{
						String newLine = System.getProperty("line.separator");
						
						// The song title reported by the stream is added after a blank line under
						// the item's title. When the stream reports none, only the item's title is
						// shown.
						if (result1.getSongTitle().length() > 0)
						{
							trackTitle = item1.title + newLine + newLine + result1.getSongTitle();
						}
						else
						{
							trackTitle = item1.title;
						}

						StringBuilder lines = new StringBuilder();

                        // The stream block has five lines: status, current and unique listeners,
                        // peak, maximum and bitrate. They are joined by the platform line
                        // separator with no trailing separator.
                        String status = (result1.online != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        lines.append(status);
                        lines.append(newLine);

                        String current = getString(
                                R.string.metadata_current_listeners,
                                result1.currentListeners,
                                result1.uniqueListeners
                        );
                        lines.append(current);
                        lines.append(newLine);

                        String peak = getString(
                                R.string.metadata_peak_listeners,
                                result1.peakListeners);
                        lines.append(peak);
                        lines.append(newLine);

                        String max = getString(
                                R.string.metadata_max_listeners,
                                result1.maxListeners);
                        lines.append(max);
                        lines.append(newLine);

                        String bitrate = getString(
                                R.string.metadata_bitrate,
                                result1.bitrate);
                        lines.append(bitrate);

                        trackShoutcast = lines.toString();
					}
					else
					{
						trackTitle = item1.title;
						trackShoutcast = "";
					}

                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // rows for a live stream.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
					trackDescription = item1.description;
					// The description scroll is reset to the top so an offset from a previous
					// track is not reused.
					trackInfoScrollY = 0;
					
					// The flag is set before showDialog because onPrepareDialog fills the views
					// only while it is true.
					showingTrackInfo = true;
					showDialog(FRAGMENT_TRACK_INFO);
					
					isDifferentFromLastHtml(item1.uri);
				}
			});
		}
	}
	
    /**
     * Applies a repeat mode in three places: the player, this activity's playlist and the shared
     * preference REPEAT_MODE. commit writes synchronously. A toast appears only for non-empty
     * text, so the options menu, which passes null, changes the mode silently, while the repeat
     * indicator button announces it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
        {
        	audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
        	playlist.repeatMode = mode;
        }

        // Stored under the mode's enum name, so the stored string follows renames of the enum
        // constants.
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

        if (text != null && text.length() > 0 &&
	        text != null &&
	        text.length() > 0)
		{
			// The toast is created once with empty text, and only its text changes afterwards.
			if (toast == null)
			{
		        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * tapping outside reaches the separate cancel listener, so callers must clear their pending
     * state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener alertListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, alertListener)
		.setNegativeButton(android.R.string.cancel, alertListener)
		.setOnCancelListener(cancelListener);
		Dialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * True only when the cache service is bound, the url is non-empty and the file at the cache
	 * path for that url exists.
	 */
	private boolean isCacheFilePresent(String url)
	{
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}
	
	/**
	 * True when html is non-null and differs from lastBadHtml. A null html gives false, and a null
	 * lastBadHtml with any non-null html gives true.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		if (html != null &&
			!html.equals(lastBadHtml))
		{
			return true;
		}
		
		return false;
	}

	// hands the given playlist to the audio service, keeping the current track if the service plays the same list
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without both a bound service and a list. With no old service list, the
		// new list is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldServicePlaylist = audioService.getPlaylist();

			if (oldServicePlaylist != null)
			{
				Playlist.isDebugEnabled();

				// When the service's list is not equal to this activity's list, the new list must
				// be the same playlist by identity, or the method returns and the service keeps
				// playing its own list.
				if (!oldServicePlaylist.isEqualTo((Object)playlist))
				{
					if (!oldServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// If the old index does not point at the playing item in the new list, the
					// index is recovered in the new list by item, then by url. It becomes -1 when
					// neither is found.
					int curIndex = oldServicePlaylist.getCurrentIndex();

					// For example, suppose the old index is 3 and the reload put a new episode
					// first. Index 3 of the new list now holds a different item, so indexOf finds
					// the playing item at 4. If the item is not found, indexOfUri searches by its
					// uri.
					if (curIndex == -1 || !AudioItem.isSameItem(
							newPlaylist.getItem(curIndex),
							audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							curIndex = newPlaylist.indexOf(item);

							if (curIndex == -1)
							{
								curIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							curIndex = -1;
						}
					}

					// An invalid index, -1 included, leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(curIndex))
					{
						newPlaylist.setCurrentIndex(curIndex);
					}
				}

				// The player's state is copied so the context menu, which reads
				// playlist.playbackState, matches what is actually playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The hand-off is reached whenever the early return was not taken, including when the
			// service had no list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * The result starts as SEQUENTIAL. Because that value is non-null, the fallback chain below is
	 * not entered, so callers receive SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}

	/**
	 * On systems that require it, opens the system screen that grants this app permission to
	 * change settings. It first stores the request code and track, and onActivityResult, matched
	 * by request code 50, continues with the storage permission.
	 */
	private void requestWriteSettings(int requestCode, int track)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = track;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener alertListener =
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this app's own entry
						// instead of a list of apps.
						intent.setData(Uri.parse("package:com.valmelio.indo"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}};

		showConfirmDialog(message, alertListener, cancelListener);
	}
	
	/**
	 * Remembers the text for state saving and shows it in the title view, which is looked up
	 * lazily.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Starts playback of one index. It moves the list's cursor, hands the list to the player, and
	 * sends a play intent with the index and, when the cache knows one, a resume position. It then
	 * binds if needed, because the intent alone does not give this activity a service reference.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

        // The item is fetched through the adapter. When the adapter or the service is missing, no
        // playback starts, although the playlist's current index has already moved.
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? (AudioItem)adapter.getItem(index)
                : null;

        if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);

			audioService.playerType = 2;
			audioService.setUpdateCacheStatus(true);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);

			// A stored progress of zero or more is sent as the seek position. A negative value
			// omits the extra and leaves the start position to the player.
			if (audioCacheService != null)
			{
				int position = audioCacheService.getProgress(item.uri);
				if (position >= 0)
				{
					startIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
				}
			}

			startService(startIntent);

            // Cleared so the title view is found again on next use.
            trackTitleView = null;

			// The bind reuses the start intent. The binding flag keeps bindAudioService from
			// binding a second time before the connection arrives.
			if (!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that the item is not a live stream, and that a ringtone is being set on a
	 * device with telephony. Each failure shows its own toast. On success, SetRingtoneService gets
	 * the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int track, int type)
	{
		boolean writeable = false;
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			writeable = true;
		}
		
		if (writeable)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(track))
				{
					item = playlist.getItem(track);
				}

				if (item != null)
				{
                    if (item.source.isLive())
					{
						Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						
						boolean permitted = true;

						// A missing TelephonyManager counts as a phone. Only a reported phone type
						// of NONE blocks the ringtone.
						if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
						{
							permitted = true;
						}
						else
						{
							permitted = false;
						}

						// Notification and alarm sounds pass even without telephony. Only
						// TYPE_RINGTONE is refused there.
						if (permitted || type != RingtoneManager.TYPE_RINGTONE)
						{
							// ringtone can't be set from Wi-Fi only device
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Turns a RingtoneManager type into its display name. Any other type throws
	 * IllegalArgumentException, so callers must pass only ringtone, notification or alarm.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName = "";
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
	/**
	 * Produces "podcast_event".
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Opens the episode screen for a tapped row. The playlist is published through the manager's
	 * static holder before launching because only the index travels in the intent. Showing an
	 * interstitial ad comes first, and AdActionRunnable carries the intent. Negative positions are
	 * ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			Intent intent = 
				new Intent(this, Podcast16833_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast16833_PlaylistManager.setCurrentPlaylist(playlist);

			AdLoader.showInterstitial(this, new AdActionRunnable(this, intent));
		}
    }
	
	/**
	 * Builds the long-press menu from the item's cache and playback state. An invalid position or
	 * a null playlist adds nothing. Without a bound cache service, only "track info" and "share"
	 * appear. Otherwise one branch covers remote downloadable items not yet downloaded, and the
	 * other covers items that can be played directly.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		boolean isCurrent = true;

		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (audioCacheService != null)
            {
                // The first branch handles an item that must be fetched: downloadable, not local
                // and not yet in the cache.
                if (item != null && item.isDownloadable() && !item.isLocal()
                        && !audioCacheService.isDownloaded(item.uri))
                {
					if (downloadEnabled)
					{
						String url = item.uri;
						boolean active = false;

						if (audioCacheService != null)
						{
							CacheItem.CacheState status = audioCacheService.getStatus(url);
							// Download is offered only when the item is not queued, downloading,
							// downloaded or playing, which avoids starting a second download.
							active =
									status != CacheItem.CacheState.QUEUED &&
									status != CacheItem.CacheState.DOWNLOADING &&
									status != CacheItem.CacheState.DOWNLOADED &&
									status != CacheItem.CacheState.PLAYING;
						}

						if (active)
						{
							// "Download and play" is left out while the item streams, since it is
							// already playing. Plain "download" is still offered.
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
						}
					}

					String url = item.uri;
					boolean downloading = false;

					if (audioCacheService != null)
					{
						downloading = audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
					}

					if (downloading)
					{
						menu.add(AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
					}

					String url2 = item.uri;
					boolean streamable = false;

					if (audioCacheService != null)
					{
						CacheItem.CacheState status = audioCacheService.getStatus(url2);
						// Stream is offered only when the item is not streaming, downloading,
						// downloaded or playing.
						streamable =
								status != CacheItem.CacheState.STREAMING &&
								status != CacheItem.CacheState.DOWNLOADING &&
								status != CacheItem.CacheState.DOWNLOADED &&
								status != CacheItem.CacheState.PLAYING;
					}

					if (streamable)
					{
						menu.add(AUDIO_CONTEXT_MENU_STREAM_GROUP, position, 0, R.string.audio_context_menu_stream);
					}

					// An item is current only when the service plays this same list and the list's
					// cursor is on this position. A true isCurrent also means audioService is
					// non-null, so the calls that follow are reached only with a bound service.
					if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
							|| !playlist.isCurrentIndex(position))
					{
						isCurrent = false;
					}

					if (isCurrent && audioService.isPlaying())
					{
						menu.add(AUDIO_CONTEXT_MENU_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
					}

					// For the current item, stop appears while it plays or is paused, and rewind
					// appears once the position is past zero. Other items get rewind only when the
					// cache has saved progress for them.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(AUDIO_CONTEXT_MENU_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(AUDIO_CONTEXT_MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(AUDIO_CONTEXT_MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
					}
				}
                else
                {
	                // The second branch covers items playable without a download step: local
	                // files, already downloaded items and items that cannot be downloaded.
	                if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
	                        || !playlist.isCurrentIndex(position))
	                {
	                	isCurrent = false;
	                }

					// The state comes from the playlist's copy, which syncServicePlaylist sets
					// from the player. It may lag the player between updates.
					AudioService.PlaybackState state = playlist.playbackState;

					// Play is offered unless this item is current and already playing. A paused
					// current item therefore shows both play and stop.
					if (!isCurrent || state != AudioService.PlaybackState.Playing)
                    {
    	            	menu.add(AUDIO_CONTEXT_MENU_PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
                    }

					if (isCurrent)
					{
						// Pause also appears while the player is preparing, so a slow start can be
						// interrupted.
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
		                    menu.add(AUDIO_CONTEXT_MENU_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped)
						{
			            	menu.add(AUDIO_CONTEXT_MENU_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(AUDIO_CONTEXT_MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(AUDIO_CONTEXT_MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items whose download is complete.
					if (item != null && audioCacheService.isDownloaded(item.uri))
					{
						menu.add(AUDIO_CONTEXT_MENU_DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
					}
                }
            }

    		// These two entries are added for every valid position, after the state-dependent
    		// ones.
    		menu.add(AUDIO_CONTEXT_MENU_SHOW_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);

    		if (shareEnabled)
    		{
	    		menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
    		}
		}
	}

    /**
     * True when the player is bound and holds this same playlist. Transport buttons and service
     * broadcasts use it to decide whether the player or only the local list is affected.
     */
    private boolean isPlaylistActive()
    {
        boolean result = false;

        if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            result = true;
        }

        return result;
    }
    
	/**
	 * Handles the on-screen transport and mode buttons by view id. Play, pause and stop go through
	 * service intents. Previous and next go to the player when this list is active, and otherwise
	 * only move the local cursor and redraw.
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
					// Play always hands over this list first, so the button switches the player to
					// this podcast even if it was playing another.
					audioService.setPlaylist(playlist);

					audioService.playerType = 2;

			    	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    	// Playback resumes at the list's cursor, or at 0 without a list.
			    	int index = (playlist != null)
			    	        ? playlist.getCurrentIndex()
			    	        : 0;
			    	playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			    	startService(playIntent);

					String eventAction = getEventName();

		    		String eventLabel = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
			    	Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    	startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
			    	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    	startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistActive())
				{
			    	Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			    	startService(prevIntent);
				}
				else if (playlist != null)
				{
					// Without an active player, only the cursor moves, and the adapter redraw
					// shows the new current row.
					playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
			    	Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			    	startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode newOrder = (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			    String shuffleText = (newOrder == Playlist.ShuffleMode.SHUFFLE) ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF. A missing list or mode counts as OFF.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode
						: Playlist.RepeatMode.OFF;

				switch (mode)
				{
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
			}
		}
	}
	
	/**
	 * Reads the action from the group id and the playlist position from the item id that
	 * onCreateItemContextMenu assigned. An id of -1 and any unknown group are passed to the
	 * superclass. The known groups return true even when their checks stop them from doing
	 * anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;

		int group = item.getGroupId();
		int position = item.getItemId();

		if (position != -1)
		{
			switch (group)
			{
				case AUDIO_CONTEXT_MENU_RINGTONE_GROUP:
					if (ringtoneAllowed)
					{
						// The settings-write permission is checked first. Without it,
						// requestWriteSettings sends the user to settings, and onActivityResult
						// comes back to requestSoundPermission with the same code.
						if (canWriteSettings())
						{
							requestSoundPermission(1, position);
						}
						else
						{
							requestWriteSettings(1, position);
						}
					}
					result = true;
					break;
				case AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(2, position);
						}
						else
						{
							requestWriteSettings(2, position);
						}
					}
					result = true;
					break;
				case AUDIO_CONTEXT_MENU_ALARM_GROUP:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(3, position);
						}
						else
						{
							requestWriteSettings(3, position);
						}
					}
					result = true;
					break;
				case AUDIO_CONTEXT_MENU_SHARE_GROUP:
            		if (shareEnabled)
            		{
            			Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String nowPlayingText = buildNowPlayingText(audioItem);

								// If the built text came out empty, the share falls back to the
								// activity's name from ActivityIds.
								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, ActivityIds.getName(this, themeIndex));
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
            		}
					result = true;
					break;
				case AUDIO_CONTEXT_MENU_SHOW_TRACK_INFO_GROUP:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.source.isLive();

							// The item is stored and the progress dialog shown. onPrepareDialog
							// then starts the loader that fits the item.
							pendingTrackItem = audioItem;
							showDialog(FRAGMENT_GETTING_TRACK_INFO);
						}
					}
					result = true;
					break;
				case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						// Live streams are refused even if they report themselves downloadable.
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.source.isLive())
						{
							// When the cache service is bound it is called directly. Otherwise it
							// is started with a DOWNLOAD intent whose AUTOPLAY extra is true. When
							// the later DOWNLOADED broadcast carries AUTOPLAY,
							// AudioCacheServiceReceiver starts playback.
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri, false, true);
							}
							else
							{
								Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
	                    		downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}

							String eventAction = getEventName();

		    				String eventLabel = getActivityTitleForAnalytics();
						}
					}
					result = true;
					break;
				case AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.source.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri, false, false);
							}
							else
							{
								// The unbound path sends AUTOPLAY false, so the finished download
								// does not start playing.
								Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
					    		downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					result = true;
					break;
				case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					result = true;
					break;
				case AUDIO_CONTEXT_MENU_STREAM_GROUP:
				{
					// Stream and play share playTrack. Whether the player streams or reads the
					// cached file is left to the service.
					playTrack(position);

					String eventAction = getEventName();

		    		String eventLabel = getActivityTitleForAnalytics();
					result = true;
					break;
				}
				case AUDIO_CONTEXT_MENU_PLAY_GROUP:
				{
					playTrack(position);

					String eventAction = getEventName();

		    		String eventLabel = getActivityTitleForAnalytics();
					result = true;
					break;
				}
				case AUDIO_CONTEXT_MENU_PAUSE_GROUP:
					// Pause and stop act only when the chosen row is the player's current item in
					// this same list. For any other row the choice is consumed without effect.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
					{
						audioService.playerType = 2;
						audioService.setUpdateCacheStatus(true);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					result = true;
					break;
				case AUDIO_CONTEXT_MENU_STOP_GROUP:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
					{
						audioService.playerType = 2;
						audioService.setUpdateCacheStatus(true);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					result = true;
					break;
				case AUDIO_CONTEXT_MENU_REWIND_GROUP:
					if (audioService != null && playlist != null)
					{
						boolean changed;

						// The current item is sought to 0 and its stored progress cleared. Any
						// other item only has its stored progress cleared, which makes its next
						// start begin at the top. The list is redrawn only when something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 2;
							audioService.setUpdateCacheStatus(true);

							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}

							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);

							changed = true;
						}
						else
						{
							changed = false;
						}
						
						if (changed)
						{
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
	                    	{
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				case AUDIO_CONTEXT_MENU_DELETE_GROUP:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// The bound service deletes directly. Otherwise a DELETE intent starts
							// it. Either way, a DELETED broadcast later produces the toast in
							// AudioCacheServiceReceiver.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
			                    Intent deleteIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null,
			        					getApplicationContext(), AudioCacheService.class);
			        			deleteIntent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					result = true;
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast16833_activity_title);

        // The layout comes from the overridden setContentView, which the superclass is expected to
        // call during super.onCreate, so the recycler view can be found right after it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is resolved only once. A reused instance keeps its value.
        if (themeIndex == -1)
        {
        	themeIndex = ActivityIds.getId(this);
        }

        boolean showingInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a fetch was interrupted. showingInfo then forces a
            // fresh load with max age 0, and the progress dialog, once prepared, starts the fetch
            // again.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                showingInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored only when a status text was saved. A null entry leaves the
            // layout's default text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // onCreate never requests auto play itself. Only code that sets the flag later can trigger
        // it.
        pendingAutoPlay = false;

        // Three paths: with the manager idle and an expandable list, the list is loaded
        // asynchronously (NOT_LOADED then triggers expansion). With the manager idle and a list
        // that is not expandable, it is built from resources now. While the manager loads or
        // expands, only the refresh action and spinner are set up.
        if (!Podcast16833_PlaylistManager.isLoadingOrExpanding(this))
        {
			// whether it is expandable if not saved in the expanded state
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Podcast16833_track_types, R.array.Podcast16833_track_files);

            if (playlistExpandable)
            {
                // An expandable list always gets the refresh action.
                needRefreshAction = true;

                // not saved, and the playlist needs to be expanded.
                // kick off a load if we didn't just show the track info.
                // Also don't reload unless the last load/expand is old.
                long maxAge = 86400000; // 1 day
                // For example, with the info dialog restored after rotation, maxAge becomes 0, so
                // the manager is asked to reload regardless of the file's age. Otherwise a file up
                // to 86,400,000 ms old is kept.
                if (showingTrackInfo || showingInfo)
				{
					maxAge = 0;
				}

                loadPlaylist(maxAge);
            }
            else
            {
            	// A non-expandable list is built at once from the resource arrays, with the same
            	// playlist id string that expandPlaylist uses.
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            	expander.playlistId = "Podcast16833/podcast_playlist_543692_341420_16833";
				expander = expander.withResources(this, R.array.Podcast16833_track_files,
						R.array.Podcast16833_track_titles,
						R.array.Podcast16833_track_descriptions,
						R.array.Podcast16833_track_types);

				// The list starts with manual advance, the current play order, repeat off, and
				// episode activity as its item class.
				expander.advanceMode = Playlist.AdvanceMode.MANUAL;
				expander.shuffleMode = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.valmelio.indo.Podcast16833_Episode";

				// refreshList then creates the adapter, because none exists yet. The cache
				// snapshot can still be null until the cache connection arrives.
				playlist = expander.build();

				// not loading it from a saved file, just refresh the list
                refreshList();
            }
        }
		else
		{
			// While the manager is busy, a fresh start works out expandability here. A recreated
			// activity keeps the saved values instead. No list is built, because the manager's
			// broadcast will bring one.
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Podcast16833_track_types, R.array.Podcast16833_track_files);
				needRefreshAction = playlistExpandable;
			}

            // Only expanding shows the spinner. A plain load runs without it.
            if (Podcast16833_PlaylistManager.isExpanding(this))
            {
                startRefreshSpin();
            }
		}
        
        // Volume keys then adjust the music stream on this screen, even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }
    
    
    /**
     * The platform calls this once per id and keeps the dialog until removeDialog discards it.
     * onPrepareDialog runs on every showDialog to fill in the current values.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
	        case FRAGMENT_TRACK_INFO:
	        {
	        	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
	        	LayoutInflater inflater = LayoutInflater.from(this);
	        	
	        	// The inflated view is kept because onPrepareDialog fills its rows and
	        	// onSaveInstanceState reads its scroll offset.
	        	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	
				builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so a closed dialog is not reshown
                        // after rotation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

                dialog = builder.create();
                break;
	        }
	        case FRAGMENT_GETTING_TRACK_INFO:
	        {
				// An indeterminate spinner. It has no content to fill, because its prepare step is
				// what starts the loader.
				ProgressDialog progress = new ProgressDialog(this);
	            
				String progressMessage = getString(R.string.getting_track_info);
	            progress.setMessage(progressMessage);
	            progress.setIndeterminate(true);
	            
	            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running loader and clears the pending item, so a
						// rotation does not restart the fetch. With no loader running, the dialog
						// is only dismissed.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(FRAGMENT_GETTING_TRACK_INFO);
						}
					}
	            });
				dialog = progress;
	        	break;
	        }
	        default:
	        {
	        	dialog = super.onCreateDialog(id);
	        	break;
	        }
        }
        
        return dialog;
    }

    /**
     * The share action is pinned to the toolbar with its icon when shareInMenu allows, and removed
     * otherwise. The refresh item is kept only for expandable lists, and a spinner requested
     * before the menu existed is started now. The superclass then receives the inflater and the
     * built menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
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
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshSpin();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
   @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The loader is cancelled and the pending item dropped, so a fetch that finishes later
        // finds no task to report to.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Any item not handled here, including both shuffle items, which set handled to false, is
     * passed to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
	    switch (item.getItemId())
        {
	    	case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
	        case R.id.shuffle_mode_on:
	        	Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SHUFFLE;

	        	handled = false;
	        	break;
	        case R.id.shuffle_mode_off:
	        	newOrder = Playlist.ShuffleMode.SEQUENTIAL;

	        	handled = false;
	        	break;
	        // The repeat items pass null text, so no toast appears, and they count as handled only
	        // when a list exists.
	        case R.id.repeat_mode_off:
	        	if (playlist != null)
	        	{
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
		    		handled = true;
	        	}
	        	else
	        	{
	        		handled = false;
	        	}

	        	break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null)
	        	{
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    		handled = true;
	        	}
	        	else
	        	{
	        		handled = false;
	        	}

	        	break;
	        case R.id.repeat_mode_all:
	        	if (playlist != null)
	        	{
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    		handled = true;
	        	}
	        	else
	        	{
	        		handled = false;
	        	}

	        	break;
			case R.id.refresh:
                // The scroll position is saved before expanding because the new list replaces the
                // adapter's contents, and refreshList scrolls back to the saved index.
                saveListState();
                expandPlaylist();
				String eventAction = getEventName();
	    		String eventLabel = getActivityTitleForAnalytics();
				handled = true;
				break;
	        case R.id.goto_current_track:
	        	boolean validTrack = false;
	        	
	        	// The episode screen is opened only when the player holds this list and its cursor
	        	// is set. Otherwise a toast says there is no current track.
	        	if (playlist != null && audioService != null)
	        	{
		        	boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist());
		        	int currentIndex = playlist.getCurrentIndex();
	        		
		        	if (isThis && currentIndex != -1)
		        	{
		        		validTrack = true;
			        	Intent viewTrackIntent = 
			                    new Intent(this, Podcast16833_Episode.class);
			        	viewTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        	viewTrackIntent.putExtra("TRACK_INDEX", currentIndex);
			        	Podcast16833_PlaylistManager.setCurrentPlaylist(playlist);
			            startActivity(viewTrackIntent);
		            }
	        	}

	        	if (!validTrack)
	        	{
	        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	}

	        	handled = true;
	        	break;
	        case R.id.share:
	    		String nowPlayingText = "";

	    		// With a prepared player, the text is its now-playing text wrapped in
	    		// listening_to, followed by the current item's uri. Without one, it is built from
	    		// the list's current item, and empty text falls back to the activity name.
	    		if (audioService != null && audioService.isPrepared())
	    		{
	    			String text = audioService.getNowPlayingText();

	    			// The player's no_track text counts as no text, so only the uri is shared in
	    			// that case.
	    			if (text != null && text.length() > 0 &&
	    					!text.equals(getString(R.string.no_track)))
	    			{
	    				nowPlayingText = getString(R.string.listening_to, text);
	    			}

	    			AudioItem currentItem = audioService.getCurrentItem();
	    			if (currentItem != null)
	    			{
	    				if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						
						nowPlayingText += currentItem.uri;
	    			}
	    		}
	    		else if (playlist != null && playlist.getCurrentIndex() != -1)
	    		{
	    			nowPlayingText = buildNowPlayingText(
	    					playlist.getCurrentItem());
	    		}
	    		
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, ActivityIds.getName(this, themeIndex));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

	    		handled = true;
	    		break;
	    	default:
	    		handled = false;
	    		break;
        }

	    return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

        // The scroll position and play state are saved on every pause, so refreshList can restore
        // the row after recreation.
        saveListState();

        retainingConfiguration = false;
	}
    
	/**
	 * Fills the info dialog each time it is shown, or starts the loader for the progress dialog.
	 * For the info dialog, the title row is always visible. Artist, album, year, stream block and
	 * description each show or hide their heading, divider and text together, depending on whether
	 * the value is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
	    switch (id)
	    {
	    	case FRAGMENT_TRACK_INFO:
	    	{
	    		// Nothing is filled unless the dialog is meant to be showing and its view exists.
	    		if (showingTrackInfo &&
		    		trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
		            
		            if (textView != null)
		            {
			            // An empty title shows the track_has_no_title text rather than a blank
			            // row.
			            if (trackTitle != null && trackTitle.length() > 0)
			            {
			        		textView.setText(trackTitle);
		            	}
		            	else
		            	{
		            		textView.setText(getString(R.string.track_has_no_title));
		            	}
		            }

		            // Artist, album and year have no special handling: a non-empty value shows all
		            // three views of the row, and an empty one hides all three with GONE so no gap
		            // is left.
		            View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
		            View titleLine = trackInfoView.findViewById(R.id.artist_line);
		            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		            if (trackArtist != null && trackArtist.length() > 0)
		            {
			            if (titleHeading != null)
			            {
			            	titleHeading.setVisibility(View.VISIBLE);
			            }
			            if (titleLine != null)
			            {
			            	titleLine.setVisibility(View.VISIBLE);
			            }
			            if (textView != null)
			            {
				            textView.setText(trackArtist);
				            textView.setVisibility(View.VISIBLE);
			            }
		            }
		            else
		            {
			            if (titleHeading != null)
			            {
			            	titleHeading.setVisibility(View.GONE);
			            }
			            if (titleLine != null)
			            {
			            	titleLine.setVisibility(View.GONE);
			            }
			            if (textView != null)
			            {
			            	textView.setVisibility(View.GONE);
			            }
		            }
		            
		            titleHeading = trackInfoView.findViewById(R.id.album_heading);
		            titleLine = trackInfoView.findViewById(R.id.album_line);
		            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
		            if (trackAlbum != null && trackAlbum.length() > 0)
		            {
			            if (titleHeading != null)
			            {
			            	titleHeading.setVisibility(View.VISIBLE);
			            }
			            if (titleLine != null)
			            {
			            	titleLine.setVisibility(View.VISIBLE);
			            }
			            if (textView != null)
			            {
				            textView.setText(trackAlbum);
				            textView.setVisibility(View.VISIBLE);
			            }
		            }
		            else
		            {
			            if (titleHeading != null)
			            {
			            	titleHeading.setVisibility(View.GONE);
			            }
			            if (titleLine != null)
			            {
			            	titleLine.setVisibility(View.GONE);
			            }
			            if (textView != null)
			            {
			            	textView.setVisibility(View.GONE);
			            }
		            }
		            
		            titleHeading = trackInfoView.findViewById(R.id.year_heading);
		            titleLine = trackInfoView.findViewById(R.id.year_line);
		            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
		            if (trackYear != null && trackYear.length() > 0)
		            {
			            if (titleHeading != null)
			            {
			            	titleHeading.setVisibility(View.VISIBLE);
			            }
			            if (titleLine != null)
			            {
			            	titleLine.setVisibility(View.VISIBLE);
			            }
			            if (textView != null)
			            {
				            textView.setText(trackYear);
				            textView.setVisibility(View.VISIBLE);
			            }
		            }
		            else
		            {
			            if (titleHeading != null)
			            {
			            	titleHeading.setVisibility(View.GONE);
			            }
			            if (titleLine != null)
			            {
			            	titleLine.setVisibility(View.GONE);
			            }
			            if (textView != null)
			            {
			            	textView.setVisibility(View.GONE);
			            }
		            }
		            
		            titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		            titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
		            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		            if (trackShoutcast != null && trackShoutcast.length() > 0)
		            {
			            if (titleHeading != null)
			            {
			            	titleHeading.setVisibility(View.VISIBLE);
			            }
			            if (titleLine != null)
			            {
			            	titleLine.setVisibility(View.VISIBLE);
			            }
			            if (textView != null)
			            {
				            textView.setText(trackShoutcast);
				            textView.setVisibility(View.VISIBLE);
			            }
		            }
		            else
		            {
			            if (titleHeading != null)
			            {
			            	titleHeading.setVisibility(View.GONE);
			            }
			            if (titleLine != null)
			            {
			            	titleLine.setVisibility(View.GONE);
			            }
			            if (textView != null)
			            {
			            	textView.setVisibility(View.GONE);
			            }
		            }
		            
		            titleHeading = trackInfoView.findViewById(R.id.description_heading);
		            titleLine = trackInfoView.findViewById(R.id.description_line);
		            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
		            if (trackDescription != null && trackDescription.length() > 0)
		            {
			            if (titleHeading != null)
			            {
			            	titleHeading.setVisibility(View.VISIBLE);
			            }
			            if (titleLine != null)
			            {
			            	titleLine.setVisibility(View.VISIBLE);
			            }
			            if (textView != null)
			            {
				            textView.setText(trackDescription);
				            textView.setVisibility(View.VISIBLE);
				            
				            // Restoring the scroll is posted so it runs after layout. Before
				            // layout the content has no height, and scrollTo would stop at zero.
				            final ScrollView scrollView = (ScrollView)trackInfoView
				            		.findViewById(R.id.scrollview);

				            if (scrollView != null)
							{
				            	scrollView.post(new java.lang.Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
			            }
		            }
		            else
		            {
			            if (titleHeading != null)
			            {
			            	titleHeading.setVisibility(View.GONE);
			            }
			            if (titleLine != null)
			            {
			            	titleLine.setVisibility(View.GONE);
			            }
			            if (textView != null)
			            {
			            	textView.setVisibility(View.GONE);
			            }
		            }
				}
	    		
	    		break;
	    	}
	    	// Starts one of three loaders, each reporting to its helper. Without a pending
	    	// item, for example one already consumed before rotation, the progress dialog is
	    	// removed.
	    	case FRAGMENT_GETTING_TRACK_INFO:
	    	{
		    	AudioItem item = pendingTrackItem;
		    	
		    	if (item != null)
		    	{
		    		final AudioItem item1 = item;
		    		
			    	// A live stream whose uri matches lastBadHtml is not queried. The dialog opens
			    	// straight away with an empty result, showing only title and description.
			    	if (item.source.isLive())
			    	{
						if (isDifferentFromLastHtml(item.uri))
						{
							pendingTrackItem = item;
							// The callback receives both results and errors for the stream.
							final Podcast16833TrackCallback callback = new Podcast16833TrackCallback(this, item1);

							// The callback remembers a stream whose status failed; the user is
							// told, and the wait ends.
					    	TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
							{
								// Results are handed to the callback unchanged. Clearing the task
								// and pending item is left to that path.
								@Override
								public void onTrackInfo(DownloadResult result)
								{
									callback.onTrackInfo(result);
								}

								@Override
								public void onError(String url, int code)
								{
									callback.onError(url, code);
									// On error the task and pending item are cleared before the
									// failure task is posted, so a rotation in between does not
									// start the fetch again.
									trackInfoTask = null;
									pendingTrackItem = null;
									handler.post(new Podcast16833FailureTask(Podcast16833.this));
								}
						    };
				    	
							TrackLoader task = new TrackLoader(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item1, DownloadResult.empty());
						}
			    	}
			    	else
			    	{
			    		// Items that are not live are read either from the app's assets or from
			    		// their remote file, and both report to the same info listener.
			    		pendingTrackItem = item;

			    		Podcast16833InfoListener listener = new Podcast16833InfoListener(this, item1);
					    
			    		if (item.isAsset())
			    		{
			    			AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
			    			trackInfoTask = task;
			    			
			    			try
			    			{
			    				String path = item.uri;
			    				// A non-empty playlist folder is put in front of the asset path.
			    				// For example, folder "audio" and uri "ep1.mp3" open
			    				// "audio/ep1.mp3". A null or empty folder uses the uri alone.
			    				String folder = playlist.folder;
			    				
			    				if (folder != null &&
			    						!"".equals(folder))
			    				{
			    					path = folder + "/" + path;
			    				}
			    				
								// If opening the asset fails with an IOException, the task and
								// pending item are cleared and a task is posted that shows info
								// without metadata.
								task.execute(getAssets().openFd(path));
							}
			    			catch (IOException e)
							{
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;
								
								Handler handler = this.handler;
								if (handler != null)
								{
									handler.post(new Podcast16833ShowInfoTask(this, item1));
								}
							}
			    		}
			    		else
			    		{
			    			MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
			    		}
			    	}
		    	}
		    	else
		    	{
		    		// No pending item, for example when the fetch finished before rotation, so the
		    		// progress dialog is removed. The removal is posted because removeDialog runs
		    		// better outside this prepare call.
		    		Handler handler = this.handler;
					if (handler != null)
					{
						handler.post(new java.lang.Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(FRAGMENT_GETTING_TRACK_INFO);
							}
						});
					}
		    	}
		    	
		    	break;
	    	}
	    }
	}

	/**
	 * "Go to current track" is visible only when the player holds this list and the list's cursor
	 * is set. supportInvalidateOptionsMenu calls bring this check up to date after changes.
	 */
	@Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
		MenuItem item;
		
        item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
        	boolean show = false;
        	
        	if (playlist != null && audioService != null)
        	{
	        	boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist());
	        	int currentIndex = playlist.getCurrentIndex();
        		
	        	if (isThis && currentIndex != -1)
	        	{
	        		show = true;
	            }
        	}
        	
        	item.setVisible(show);
        }

	    return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Matches the codes from requestSoundPermission and applies the sound to the stored track only
	 * when the first result is a grant. The pending values are cleared after any result, including
	 * unknown codes, which go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}
    
    @Override
    protected void onRestart()
	{
		super.onRestart();

        // Only expandable lists are refreshed on restart. The interstitial is reset first so a
        // later tap can show one again.
        if (playlistExpandable)
        {
            AdLoader.resetInterstitial();

			PlaylistStatus status = Podcast16833_PlaylistManager.getStatus(this);
			// An EXPANDED status runs the expansion again. A SAVED status reloads the file if it
			// is younger than 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the same one-day limit
			// onCreate uses.
			if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 1 * 24 * 60 * 60 * 1000; // 1 day
                loadPlaylist(maxAge);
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
    
    @Override
	public Object onRetainCustomNonConfigurationInstance()
	{
    	// The flag is set just before the superclass returns the retained object and is cleared
    	// again in onPause.
    	retainingConfiguration = true;

	    return super.onRetainCustomNonConfigurationInstance();
	}
     
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
	    // The pending item is written only while a fetch is outstanding. Its absence is what stops
	    // onCreate from restarting the fetch.
	    if (pendingTrackItem != null)
	    {
	    	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
	    }
	    
	    savedInstanceState.putString("LastBad7Html", lastBadHtml);
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

	    // The scroll offset is read only while the info dialog is up. Otherwise the key is left
	    // out, and onCreate's getInt falls back to 0.
	    if (showingTrackInfo &&
	    		trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
			{
            	trackInfoScrollY = scrollView.getScrollY();
            
            	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
	    
	    // These keys must match the names onCreate reads. A renamed key silently restores null or
	    // false.
	    savedInstanceState.putString("TrackInfoTitle", trackTitle);
	    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
	    savedInstanceState.putString("TrackInfoArtist", trackArtist);
	    savedInstanceState.putString("TrackInfoYear", trackYear);
	    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
	    savedInstanceState.putString("TrackInfoDescription", trackDescription);
	    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
	    super.onStart();

	    // The play mode is read again on each start, so changes made in the preferences screen
	    // apply on return.
	    playerType = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();

	    // Binding is skipped when already bound or when a bind is still in progress.
	    if (!cacheServiceBound
	    		&& !cacheServiceBinding)
		{
        	cacheServiceBinding = true;
        	bindService(new Intent("com.valmelio.indo.AudioCache.action.START", null, this, AudioCacheService.class),
    				cacheConnection, BIND_AUTO_CREATE);
		}
	    
    	// Each receiver is registered only if its field is null. onStop unregisters it and sets
    	// the field back to null, so every start registers each receiver exactly once.
    	if (audioCacheReceiver == null)
		{
			// The cache receiver listens for download, status, cache-hit, delete, load, cancel and
			// error broadcasts, all in the default category.
			IntentFilter receiverFilter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");

			receiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
		    receiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
		    receiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
		    receiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
		    receiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
		    receiverFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
		    receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

		    audioCacheReceiver = new AudioCacheServiceReceiver();
		    if (audioCacheReceiver != null)
		    {
			    registerReceiver(audioCacheReceiver, receiverFilter);
		    }
		}

	    if (audioServiceReceiver == null)
		{
			// The player receiver listens for state, now-playing text, position, track and error
			// broadcasts.
			IntentFilter receiverFilter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
		    receiverFilter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    receiverFilter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
		    receiverFilter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
		    receiverFilter.addAction("com.valmelio.indo.broadcast.ERROR");
		    receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null)
		    {
			    registerReceiver(audioServiceReceiver, receiverFilter);
		    }
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.valmelio.indo.SetRingtoneService.RINGTONE_SET");
		    ringtoneFilter.addAction("com.valmelio.indo.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
	            registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
		}

        // The playlist receiver covers load, not-loaded, save, expand and error broadcasts from
        // the manager service.
        if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
	            registerReceiver(playlistReceiver, playlistFilter);
            }
		}
	}

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which avoids writing over a file being produced.
        if (playlistExpandable &&
                !Podcast16833_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A running cleanup is cancelled because the service references it reads are about to be
        // unbound.
        if (cacheCleanupTask != null)
        {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

        // The adapter's snapshot is cleared before the cache service is unbound, so rows do not
        // read a service that has gone away.
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        if (adapter != null)
		{
			adapter.setCacheSnapshot((CacheSnapshot)null);
		}

        if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
        }

		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

        if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

        // The spinner is stopped, and any deferred spin request cleared, because the manager's
        // broadcasts will not reach this activity after unregistering.
        stopRefreshSpin();
    }

    /**
     * Puts the current playlist on screen. The first call creates the adapter, and later calls
     * swap in the list and cache snapshot. It then scrolls to the saved row and carries out a
     * pending auto play.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
	            EpisodeListAdapter adapter = new EpisodeListAdapter(this,
	            		this, this,
	            		playlist, audioCacheService,
	            		R.layout.podcast_list_row_podcast16833);
                recyclerView.setAdapter(adapter);
            }
            else
            {
	            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView
                        .getAdapter();
                if (adapter != null)
	            {
	            	adapter.setPlaylist(playlist);
	            	
	                if (audioCacheService != null)
	                {
	                    adapter.setCacheSnapshot(audioCacheService);
	                }
	            }
            }

            // Reads the activity's private preferences, where saveListState writes listIndex. A
            // missing value scrolls to row 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
            	{
                    layoutManager.scrollToPosition(listIndex);
            	}
            }

            // Auto play runs only when the service is stopped, or paused on a different list.
            if (pendingAutoPlay && playlist != null &&
                    audioService != null)
            {
            	boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist());

	        	if (audioService.isStopped() ||
		        		(audioService.isPaused() && !isThis))
		    	{
			        playTrack(0);
		    	}

            	pendingAutoPlay = false;
            }
        }
    }

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the list's
	 * play state and current index, in the activity's private preferences. Nothing is saved before
	 * the layout manager exists.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
        	int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
            	SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                	editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
                }
            }
		}
	}

    /**
     * Applies the manager service's results. A loaded or expanded list replaces this activity's
     * list and is synced to the player. Not-loaded starts an expansion. An expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver
            extends
				BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
				// Whether the player follows this podcast is decided before the list is replaced.
				// It is true with a bound player that holds no list or the same list as the old
				// one.
				boolean isCurrentService = true;
				
				if (audioService == null
						|| (audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					isCurrentService = false;
				}

	        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	            Playlist.ShuffleMode shuffleMode = getPlayOrder();

				// The new list is taken from the manager's static holder and gets repeat OFF and
				// the current play order, whatever the file stored.
				Playlist scratch = Podcast16833_PlaylistManager.getCurrentPlaylist();

				if (scratch != null)
				{
					playlist = scratch;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

	                refreshList();
	            	// A freshly loaded list is saved again through the manager's SAVE action.
	            	savePlaylist();

	                // set service specific playlist after player has processed it
					if (isCurrentService)
					{
						// The list is handed to the player a second time after syncServicePlaylist
						// and refreshList, so a player that followed this podcast ends up holding
						// the same list object the adapter shows.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
            }
            else if ("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // didn't find pre-expanded playlist, expand and save playlist
                expandPlaylist();
            }
			else if ("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentService = true;

				if (audioService == null
						|| (audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					isCurrentService = false;
				}

	        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	            Playlist.ShuffleMode shuffleMode = getPlayOrder();

				Playlist scratch = Podcast16833_PlaylistManager.getCurrentPlaylist();

				if (scratch != null)
				{
					playlist = scratch;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

	                refreshList();
					
					// set service specific playlist after player has processed it
					if (isCurrentService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops after every EXPANDED broadcast, even when the manager's holder
				// had no list.
				stopRefreshSpin();
			}
			else if ("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.STATUS");

				if (statusStr != null)
				{
					// The status extra must be the exact name of a PlaylistStatus constant,
					// because valueOf throws IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
			}
        }
    }


	public class SetRingtoneReceiver
            extends
                BroadcastReceiver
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
	 * Reflects player broadcasts in the UI only while the player holds this activity's list, so
	 * another podcast's playback does not change this screen. A state change redraws the rows, a
	 * position update moves the seek bar and time label, and an error message replaces the title
	 * text.
	 */
	public class AudioServiceReceiver
            extends
                BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

			if (!isPlaylistActive())
			{
				return;
			}

            if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action))
            {
            	String stateStr = intent.getStringExtra("com.valmelio.indo.extra.STATE");

				int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE",
						0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only when the seek bar is set. The label shows the
                // formatted position from the broadcast, and a missing extra counts as 0.
                if (seekBar != null)
            	{
                    int position = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    
                    if (timeCurrentView == null)
                    {
                    	timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null)
                    {
                     	timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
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
            	String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
            	if (message != null)
            	{
					// The error text goes through setTrackTitle, so it is saved as the status text
					// and comes back after recreation.
					setTrackTitle(message);
            	}
            }
        }
    }
	
	@Override
    protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast16833_activity_title);
    }

	@Override
    protected String getActivityTypeForAnalytics()
	{
	    return "Podcast";
	}
    
    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int darkColor)
	{
		// A color of -1 is ignored, and the previous toolbar color is kept.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
    	// The parent screens' class names come from a resource array.
    	return getResources().getStringArray(
    	        R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean result = parentChecker.isReachable(this, "material");
		
		return result;
	}
    
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the one requestWriteSettings starts. If the permission is now granted
		// and a request is pending, the flow continues with the storage permission. Otherwise the
		// pending request is dropped. The superclass always receives the result as well.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 &&
						pendingPermissionTrack != -1)
				{
					requestSoundPermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below API 23 the permission is granted at install, so the check returns true. From API 23 it
	 * asks the system whether this app may change settings.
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
	 * Replaces the refresh icon with a progress bar. Without a menu item yet, the request is
	 * remembered in startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpin()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpin()
	{
		if (refreshMenuItem != null)
        {
			// Removing the action view brings back the item's normal icon. The deferred request is
			// cleared in every case.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

		startProgressWhenReady = false;
	}

    /**
     * The list is placed in the manager's static holder before the SAVE intent is sent, since only
     * the file name travels in the intent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.valmelio.indo.Podcast16833.PlaylistManager.action.SAVE", null, this, Podcast16833_PlaylistManager.class);
        saveIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16833_playlist.json");
        Podcast16833_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager service to build the list from the resource arrays and save it afterwards.
     * A placeholder list with only the id and modes goes into the static holder, and the arrays
     * travel as resource ids. The result returns as PLAYLIST_EXPANDED, and the spinner runs until
     * then.
     */
    private void expandPlaylist()
	{
    	Intent expansionIntent = new Intent("com.valmelio.indo.Podcast16833.PlaylistManager.action.EXPAND", null,
			getApplicationContext(),
		 	Podcast16833_PlaylistManager.class);

        // kick off the expand task
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast16833/podcast_playlist_543692_341420_16833";
		expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.valmelio.indo.Podcast16833_Episode";
        Playlist pendingPlaylist = expander
                .build();

		Podcast16833_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
        
        // resources are passed in here, and the default extras
        // are overridden by them
        expansionIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16833_track_files);
        expansionIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16833_track_titles);
        expansionIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16833_track_descriptions);
        expansionIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16833_track_types);
        expansionIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16833_playlist.json");
        expansionIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expansionIntent);

        startRefreshSpin();
    }

	/**
	 * Reacts to cache service broadcasts. Status and load changes redraw the rows. A finished or
	 * already-cached download with AUTOPLAY starts that episode. A delete of one of this list's
	 * files shows a toast, and errors show their message.
	 */
	public class AudioCacheServiceReceiver
            extends
                BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                	int index = -1;

	                if (playlist != null)
	                {
	                	index = playlist.indexOfUri(fromUri);
	                }

	                // Auto play needs the uri to be in this list and the AUTOPLAY extra to be
	                // true. A missing extra counts as false.
	                if (index != -1 &&
                			intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false))
		            {
                    	if (audioService != null)
                    	{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setUpdateCacheStatus(true);
                    	}

                		// The play intent names the action string and the service class directly,
                		// so it works while the player is unbound, and bindAudioService then
                		// connects to the started service.
                		Intent startIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, Podcast16833.this, AudioService.class);
		                startIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
		                startIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

		                startService(startIntent);
	                    
	                    bindAudioService();
		            }
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
	                if (playlist != null)
	                {
	                	// The toast appears only when the deleted uri belongs to this podcast's
	                	// list.
	                	if (playlist.indexOfUri(fromUri) != -1)
			            {
							Toast toast = Toast.makeText(Podcast16833.this,
									R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
							toast.show();
			            }
	                }
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action))
            {
				String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				// Only a load of this screen's cache file triggers cleanup. Other cache files
				// loaded by the same service are ignored.
				if (filename != null && filename.equals("Podcast16833_cache.dat"))
                {
					cacheCleanupTask = new Podcast16833.CacheCleanupTask();
                    if (cacheCleanupTask != null)
                    {
                        cacheCleanupTask.execute();
                    }

				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action))
            {
            	String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                // Only non-empty error messages are shown.
                if (message != null && message.length() > 0)
                {
                    Toast toast = Toast.makeText(Podcast16833.this,
                            message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Binds to the player with a START intent unless a bind exists or is in progress. The binding
     * flag stays set until onStop clears it.
     */
    private void bindAudioService()
    {
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent audioStartIntent = new Intent("com.valmelio.indo.audio.action.START", null, this, AudioService.class);
			audioStartIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
			bindService(audioStartIntent, audioConnection, BIND_AUTO_CREATE);
		}
	}

    /**
     * Runs in the background and makes the cache states match reality. Downloaded flags are
     * dropped when storage is unavailable or the file is gone, queued items are downloaded when
     * auto-download is on, stale PLAYING and STREAMING states are stopped, and the current track
     * gets the player's state. onPostExecute then redraws if anything changed. It reads the
     * activity's fields from the worker thread.
     */
    final class CacheCleanupTask extends AsyncTask
    {
		public CacheCleanupTask()
        {
        }
		
		@Override
		protected void onCancelled()
		{
		}
		
        @Override
        protected Object doInBackground(Object... params)
        {
        	boolean updateUI = false;

        	if (playlist != null && audioCacheService != null)
        	{
        		// Downloaded files count only while external storage is available, and
        		// auto-download follows the storage setting.
        		boolean keepDownloadedItems = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                
            	if (audioService != null)
	        	{
		        	boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist());
		        	AudioItem currentItem;

                    // When the player holds another list, an empty item is used for comparison, so
                    // isCurrentTrack is computed against something that is not one of this list's
                    // items.
                    if (isThis)
                    {
                        currentItem = audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

	        		int itemCount = playlist.size();
	        		for (int i = 0; i < itemCount; i++)
	        		{
	        			// Cancellation is checked once per item, so onStop's cancel ends the loop
	        			// at the next item.
	        			if (isCancelled())
	        			{
	        				break;
	        			}

	        			AudioItem item = playlist.getItem(i);
	        			if (item != null)
	        			{
		        			String url = item.uri;
		        			boolean isCurrentTrack = item.isSameAs(currentItem);

		        			if (audioCacheService.contains(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);
								
								if (cacheItem.downloaded)
								{
									// For example, an item marked downloaded whose file was
									// deleted outside the app fails the file check and is marked
									// not downloaded, and its row loses the downloaded state after
									// the redraw.
									boolean keep = keepDownloadedItems && isCacheFilePresent(url);

                	                if (!keep)
		                        	{
										audioCacheService.setDownloaded(url, false);
		                	            updateUI = true;
		                        	}
								}

	                            CacheItem.CacheState cacheState = cacheItem.state;

	    		        		// A queued item starts downloading only with auto-download on, and
	    		        		// only if it is downloadable and not live.
	    		        		if (autoDownload 
	    		        				&& cacheState == CacheItem.CacheState.QUEUED)
	    		                {
	    		        			if (item.isDownloadable() 
	    		        					&& !item.source.isLive())
	    		        			{
	    		        				audioCacheService.downloadItem(item.uri, false, false);
	    		        			}
	    		                }
	    		                else if ((cacheState == CacheItem.CacheState.PLAYING ||
	                                        cacheState == CacheItem.CacheState.STREAMING)
	                                        && (!isThis ||
	                                                !isCurrentTrack))
	                            {
	                                audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
	    	                        updateUI = true;
	                            }
							}

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, depending on whether it streams, and PAUSED while
                            // paused. Other player states leave the cache state as it is.
                            if (isThis && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);

                                        updateUI = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);

                                        updateUI = true;
                                    }
                                }
                                else
                                {
                                    if (audioService.isPaused())
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                                        updateUI = true;
                                    }
                                }
                            }
	        			}
	        		}
	        	}
            	else
            	{
            		// Without a bound player, only the downloaded flags are checked. Play states
            		// stay untouched because there is nothing to compare them with.
            		int itemCount = playlist.size();
	        		for (int i = 0; i < itemCount; i++)
	        		{
	        			if (isCancelled())
	        			{
	        				break;
	        			}

	        			AudioItem item = playlist.getItem(i);
	        			if (item != null)
	        			{
		        			String url = item.uri;

		        			if (audioCacheService.contains(url)
		        					&& audioCacheService.getItem(url).downloaded)
							{
								boolean keep = keepDownloadedItems && isCacheFilePresent(url);

            	                if (!keep)
	                        	{
									audioCacheService.setDownloaded(url, false);
	                	            updateUI = true;
	                        	}
							}
	        			}
	        		}
            	}
        	}
        	else
        	{
        		if (playlist != null)
        		{
        			AudioCacheService service = audioCacheService;
        		}
        	}
        	
        	// The boxed flag tells onPostExecute whether a redraw is needed.
        	return new Boolean(updateUI);
        }
        
        @Override
        protected void onPostExecute(Object updateUIResult)
        {
        	Boolean updateUIFlag = (Boolean)updateUIResult;

        	// A cancelled task or one with no changes does not redraw, so a task cancelled in
        	// onStop does not touch the views.
        	if (!isCancelled() && updateUIFlag)
        	{
        		if (recyclerView != null)
	        	{
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null)
		        	{
		        		adapter.notifyDataSetChanged();
		        	}
	        	}
        	}
        }
    }
}
