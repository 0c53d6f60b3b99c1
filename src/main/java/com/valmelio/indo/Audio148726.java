/*
 * An activity that lists a fixed audio playlist and drives a bound playback service and a bound
 * cache service, so the user can play, pause, seek, shuffle, repeat, download, share or set a
 * track as ringtone, notification or alarm sound. onStart binds both services and registers four
 * broadcast receivers, and onStop unbinds and unregisters them, so all service-driven screen
 * updates arrive only between those two calls. The playlist is either built straight from resource
 * arrays or, when it is expandable, loaded or expanded by a playlist manager service whose
 * broadcasts replace the playlist field and sync it with the playback service. Shuffle and repeat
 * modes are stored in shared preferences and read back whenever a menu or indicator needs them.
 * Track info is fetched by background tasks behind a progress dialog, and the result dialog is
 * rebuilt from saved fields when the activity is recreated.
 */
package com.valmelio.indo;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmelio.indo.ActivityCallbacks.ActionCallback;
import com.valmelio.indo.ActivityCallbacks.ActionCallbackExtra;
import com.valmelio.indo.AudioService.PlaybackState;
import com.valmelio.indo.CacheItem.CacheState;
import com.valmelio.indo.Playlist.AdvanceMode;
import com.valmelio.indo.Playlist.AdvanceReason;
import com.valmelio.indo.Playlist.PlaylistExpander;
import com.valmelio.indo.Playlist.RepeatMode;
import com.valmelio.indo.Playlist.ShuffleMode;
import com.valmelio.indo.EpisodeListAdapter.ItemClickListener;
import com.valmelio.indo.EpisodeListAdapter.ItemContextMenuListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons, and it receives row clicks and
 * context-menu creation from EpisodeListAdapter, which it creates in refreshList with this as
 * listener.
 */
@SuppressWarnings( "deprecation" )
@SuppressLint( "InlinedApi" )
public class Audio148726 extends AndromoActivity implements 
	View.OnClickListener,
	ItemClickListener,
	ItemContextMenuListener,
	ActionCallback,
	ActionCallbackExtra
{
	private static boolean showDebugInfo = true;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending sound request.
	 */
	private static final int SETTINGS_REQUEST_1 = 50;
	/**
	 * These three request codes also encode the sound kind: 1 is ringtone, 2 notification and 3
	 * alarm, mapped the same way in requestStoragePermission and onRequestPermissionsResult.
	 */
	private static final int READ_PERMISSION_REQUEST_1 = 1;
	private static final int READ_PERMISSION_REQUEST_2 = 2;
	private static final int READ_PERMISSION_REQUEST_3 = 3;
	/**
	 * The MENU_ID values are used as context-menu group ids. onCreateItemContextMenu stores the
	 * list position as the item id, so onContextItemSelected switches on the group and reads the
	 * position back from the item id.
	 */
	private static final int MENU_ID_RINGTONE = Menu.NONE + 1;
	private static final int MENU_ID_NOTIFICATION_SOUND = Menu.NONE + 2;
	private static final int MENU_ID_ALARM_SOUND = Menu.NONE + 3;
	private static final int MENU_ID_SHARE = Menu.NONE + 4;
	private static final int MENU_ID_TRACKINFO = Menu.NONE + 6;
	private static final int MENU_ID_CACHE_ASYNC = Menu.NONE + 11;
	private static final int MENU_ID_CACHE_SYNC = Menu.NONE + 12;
	private static final int MENU_ID_CACHE_DELETE = Menu.NONE + 13;
	private static final int MENU_ID_PLAY_AUDIO = Menu.NONE + 14;
	private static final int MENU_ID_STREAM_AUDIO = Menu.NONE + 15;
	private static final int MENU_ID_PAUSE_AUDIO = Menu.NONE + 16;
	private static final int MENU_ID_STOP_AUDIO = Menu.NONE + 17;
	private static final int MENU_ID_ENQUEUE_ONLY = Menu.NONE + 18;
	private static final int MENU_ID_STOP_AND_DELETE = Menu.NONE + 19;
	/**
	 * Dialog ids for showDialog: the progress dialog is shown while track info is fetched, and
	 * showTrackInfo then swaps it for the track info dialog.
	 */
	private static final int TRACKINFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID_1 = 3;
	/**
	 * Starts at -1 and is resolved once in onCreate through ActivityIds.getId; it names the
	 * activity in share text when no track text is available.
	 */
	int fallbackTitleId = -1;
	/**
	 * Request code and list position of a sound request that is waiting on a dialog, the settings
	 * screen or the permission callback; -1 in both means nothing is pending, and every exit path
	 * of that flow resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/**
	 * Replaced in onStart by the default play mode from PodcastPreferences.
	 */
	private PlaybackMode streamType = PlaybackMode.STREAM;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSnapshot pendingCacheItem;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Both colours keep this starting value until applyThemeColors derives them from the toolbar
	 * theme or the toolbar swatch.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	private AudioService audioService;
	/**
	 * serviceBinding is set as soon as a bind is issued, so onStart does not bind a second time
	 * before onServiceConnected sets serviceBound; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Track info dialog state. onSaveInstanceState saves these fields and onCreate restores them,
	 * so the dialog text and scroll position survive recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewErrorHtml with an item's uri; when they match, the stream status lookup is
	 * skipped and track info is shown without it. Declared volatile, so a write from any thread is
	 * seen by the UI thread that reads it.
	 */
	volatile String lastErrorHtml;
	/**
	 * Decides whether the playlist goes through the playlist manager (load or expand) or is built
	 * directly, and whether onStop saves it and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate resets this to false. While it is set, the first service connection or refreshList
	 * starts track 0 and then clears it.
	 */
	private boolean refreshPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu shows it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; saved and restored with the instance
	 * state.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on each blinker tick so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean titleVisible = false;
	private static NavigationChecker sharedHelper = new NavigationChecker();
	/**
	 * A Handler made with no arguments posts to the thread that creates the activity, which is the
	 * main thread, so Runnables posted from task callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Receives the playback service, adopts or hands over the playlist, and refreshes the seek bar
	 * and indicators once connected.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public final void onServiceConnected( ComponentName name, IBinder service )
		{
			// The service is reached through the binder's serviceReference; the value read can be
			// null, which the checks below allow for.
			audioService = ( AudioService ) ( ( ServiceBinder ) service ).serviceReference.get();
			serviceBound = true;
			// The seek bar can only be enabled and filled once audioService is set, so this has to
			// come after the assignment above.
			updateSeekBar();
			// A service that is already paused at connect time makes the current time start
			// blinking, just as the Paused broadcast does.
			if( audioService != null && audioService.getPlaybackState() == PlaybackState.Paused ) {
				if( blinker != null ) {
					blinker.start();
				}
			}
			// If the service already holds the same non-empty playlist, the activity adopts the
			// service's instance so both share current index and state. If the service holds
			// nothing, it receives the activity's playlist. A different non-empty playlist in the
			// service is left alone.
			if( playlist != null && audioService != null ) {
				Playlist playlist = audioService.getPlaylist();
				if( playlist != null && playlist.size() != 0 ) {
					if( Audio148726.this.playlist.isSamePlaylist( playlist ) ) {
						Audio148726.this.playlist = playlist;
						audioService.playerType = 0;
						audioService.setUpdateCacheStatus( false );
						EpisodeListAdapter adapter = ( EpisodeListAdapter ) recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.setPlaylist( playlist );
						}
					}
				}
				else {
					audioService.setPlaylist( Audio148726.this.playlist );
					audioService.playerType = 0;
					audioService.setUpdateCacheStatus( false );
				}
				// A pending auto-start can only play once the service exists, so it runs here and
				// then clears the flag.
				if( refreshPending ) {
					playTrack( 0 );
					refreshPending = false;
				}
			}
			// Indicators are redrawn from the stored preferences, not from the service, so they
			// match what onPrepareOptionsMenu shows.
			updateShuffleIndicator( loadShuffleMode() );
			updateRepeatIndicator( loadRepeatMode() );
		}
		
		public final void onServiceDisconnected( ComponentName arg0 )
		{
			serviceBound = false;
		}
	};
	/**
	 * Receives the cache service, points it at this activity's cache file and hands it to the list
	 * adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected( ComponentName name, IBinder service )
		{
			cacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).serviceReference.get();
			cacheBound = true;
			// The cache file is switched before the adapter reads any download status from the
			// service.
			cacheService.switchCache( "Audio148726_cache.dat" );
			// The adapter may not exist yet; in that case refreshList passes cacheService when it
			// creates the adapter.
			EpisodeListAdapter adapter = ( EpisodeListAdapter ) recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.setCacheSnapshot( cacheService );
			}
		}
		
		public final void onServiceDisconnected( ComponentName arg0 )
		{
			cacheBound = false;
			pendingCacheItem = null;
		}
	};
	/**
	 * Each tick sets the current-time view's visibility from titleVisible and then flips the flag,
	 * so the time alternates between shown and hidden. The blinker is started on Paused and
	 * stopped on Preparing, Playing and Stopped.
	 */
	private BlinkTimer blinker = new BlinkTimer( new Runnable() {
		public final void run()
		{
			boolean falseValue = false;
			if( currentTimeView != null ) {
				if( titleVisible ) {
					currentTimeView.setVisibility( View.VISIBLE );
				}
				else {
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				titleVisible = ! titleVisible ? true : falseValue;
			}
		}
	} );
	/**
	 * Updates the seek bar and time text from the service position, then schedules itself again
	 * one second later only while the service is playing. Once playback stops the chain ends, and
	 * updateSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run()
		{
			if( audioService != null ) {
				if( seekBar != null ) {
					int position = audioService.getPosition();
					if( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.formatTime( position ) );
					}
					else {
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}
					// Stopping the chain when not playing keeps a paused or stopped player from
					// being polled every second.
					if( audioService.isPlaying() ) {
						seekBar.postDelayed( this, 1000 );
					}
				}
			}
		}
	};
	
	/**
	 * Looks the view up only on first use and does nothing if the layout lacks it.
	 */
	private void setCurrentTime( String formattedTime )
	{
		if( currentTimeView == null ) {
			currentTimeView = ( TextView ) findViewById( R.id.time_current );
		}
		if( currentTimeView != null ) {
			currentTimeView.setText( formattedTime );
		}
	}
	
	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds share text: the title, followed by artist, album and pubDate in parentheses joined by
	 * ", " with empty parts left out, and the uri when the item can be downloaded. For example,
	 * title "Intro", artist "Ann", no album and pubDate "Mon" give "Intro (Ann, Mon)".
	 */
	private String buildListeningText( AudioItem audioItem )
	{
		String text = "";
		if( audioItem != null ) {
			text = audioItem.title;
			// Without a title the uri becomes the whole text, and the downloadable uri is not
			// appended a second time.
			if( text == null || text.length() <= 0 ) {
				text = audioItem.uri;
				if( text != null && text.length() > 0 ) {
					text = audioItem.uri;
				}
				else {
					text = "";
				}
			}
			else {
				String speaker = audioItem.artist;
				String composer = audioItem.album;
				String producer = audioItem.pubDate;
				boolean hasSpeaker = speaker != null && speaker.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasProducer = producer != null && producer.length() > 0;
				// Parentheses are added only when at least one of the three parts is non-empty.
				if( hasSpeaker || hasComposer || hasProducer ) {
					String s = text + " (";
					if( hasSpeaker ) {
						s += speaker;
						if( hasComposer ) s += ", " + composer;
						if( hasProducer ) s += ", " + producer;
					}
					else if( hasComposer ) {
						s += composer;
						if( hasProducer ) s += ", " + producer;
					}
					else if( hasProducer ) s += producer;
					s += ")";
					text = s;
				}
				if( audioItem.isDownloadable() ) {
					if( text.length() > 0 ) text += " ";
					text += audioItem.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format string, even when the text is
		// empty.
		String message = getString( R.string.listening_to, text );
		return message;
	}
	
	/**
	 * From API 23 the app needs an explicit grant to write system settings; earlier versions
	 * always allow it.
	 */
	private boolean canWriteSettings() {
		if( Build.VERSION.SDK_INT >= 23 ) {
			return Settings.System.canWrite( this );
		}
		else {
			return true;
		}
	}
	
	/**
	 * Returns true when the device has a phone radio, and also when no TelephonyManager is
	 * available. The result hides the ringtone option and refuses ringtone requests on other
	 * devices.
	 */
	private boolean isPhone() {
		TelephonyManager tm = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
		if( tm == null ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) {
			return true;
		}
		return false;
	}
	
	/**
	 * First step of the sound flow when settings cannot be written: the pending pair is stored and
	 * the user is asked to confirm. OK opens the system screen for this package, and
	 * onActivityResult continues with requestStoragePermission; Cancel or dismissing clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission( int request, int type ) {
		pendingPermissionRequest = request;
		pendingPermissionType = type;
		String message = getString( R.string.write_settings_permission_request );
		showConfirmDialog( message, new DialogInterface.OnClickListener() {
			public final void onClick( DialogInterface dialog, int which )
			{
				switch( which ) {
				case Dialog.BUTTON_NEGATIVE:
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
				case Dialog.BUTTON_POSITIVE:
					// ACTION_MANAGE_WRITE_SETTINGS shows the per-app toggle when the package: data
					// uri names this application.
					Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
					intent.setData( Uri.parse( "package:com.valmelio.indo" ) );
					startActivityForResult( intent, SETTINGS_REQUEST_1 );
					break;
				default:
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel( DialogInterface dialog )
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		} );
	}
	
	/**
	 * Second step of the sound flow. Without write-storage permission it asks for it, showing a
	 * rationale dialog first when the system says one is due, and the answer arrives in
	 * onRequestPermissionsResult. With the permission already granted it calls setAsSound at once.
	 * The type argument carries the list position.
	 */
	private void requestStoragePermission( int request, final int type ) {
		pendingPermissionRequest = request;
		pendingPermissionType = type;
		String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Setting a sound needs the write-external-storage permission.
		if( ContextCompat.checkSelfPermission( this, writePermission ) != PackageManager.PERMISSION_GRANTED ) {
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, writePermission ) ) {
				String message = getString( R.string.file_save_permission_request );
				showConfirmDialog( message, new DialogInterface.OnClickListener() {
					public final void onClick( DialogInterface dialog, int which )
					{
						switch( which ) {
						case Dialog.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						case Dialog.BUTTON_POSITIVE:
							// The listener reads the request code from the field at click time,
							// which still holds the value stored above.
							ActivityCompat.requestPermissions( Audio148726.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest );
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel( DialogInterface dialog )
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				} );
			}
			else {
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, request );
			}
		}
		else {
			// Request code 1, 2 or 3 selects the RingtoneManager type; any other code sets
			// nothing.
			switch( request ) {
			case READ_PERMISSION_REQUEST_1:
				setAsSound( type, RingtoneManager.TYPE_RINGTONE );
				break;
			case READ_PERMISSION_REQUEST_2:
				setAsSound( type, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case READ_PERMISSION_REQUEST_3:
				setAsSound( type, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}
	
	/**
	 * The same click listener serves OK and Cancel and tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
	 */
	private void showConfirmDialog( final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener )
	{
		AlertDialog.Builder adb = new AlertDialog.Builder( this ).setMessage( message );
		adb.setPositiveButton( android.R.string.ok, clickListener );
		adb.setNegativeButton( android.R.string.cancel, clickListener );
		adb.setOnCancelListener( cancelListener );
		AlertDialog dlg = adb.create();
		dlg.show();
	}
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it; null or empty text is ignored.
	 */
	private void showToast( String text )
	{
		if( text != null && text.length() > 0 ) {
			// The Toast is created with empty text and filled below, so the first call and later
			// calls go through the same path.
			if( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null ) {
				toast.setText( text );
				toast.show();
			}
		}
	}
	
	/**
	 * Called when a track info fetch finishes, possibly from a background callback. The task
	 * references are cleared at once, and the dialog work is posted to the UI thread.
	 */
	void showTrackInfo( AudioItem item, DownloadResult download )
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if( uiHandler != null ) {
			// Posting moves dialog handling onto the main thread whatever thread the caller is on.
			uiHandler.post( new Runnable() {
				public final void run()
				{
					removeDialog( PROGRESS_DIALOG_ID_1 );
					// A null result and the DownloadResult.empty() value, compared by reference,
					// both lead to the plain-title branch with no status text.
					if( download != null && download != DownloadResult.empty() ) {
						String nl = System.getProperty( "line.separator" );
						// When the stream reports a song title, it goes after the item title with
						// one blank line between them.
						if( download.getSongTitle().length() > 0 ) {
							trackInfoTitle = item.title + nl + nl + download.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Builds five lines: online or offline status, current and unique
						// listeners, peak, maximum and bitrate, joined with the platform line
						// separator.
						trackInfoShoutcast = getString( download.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + 
								nl + getString( R.string.metadata_current_listeners, download.currentListeners, download.uniqueListeners ) +
								nl + getString( R.string.metadata_peak_listeners, download.peakListeners ) +
								nl + getString( R.string.metadata_max_listeners, download.maxListeners ) + 
								nl + getString( R.string.metadata_bitrate, download.bitrate );
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog creates the dialog on first use through onCreateDialog, and
					// onPrepareDialog then fills its views from the fields set above.
					showDialog( TRACKINFO_DIALOG_ID );
					isNewErrorHtml( item.uri );
				}
			} );
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio148726_activity_title );
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	/**
	 * Reads the class names from the activity_000_classes resource array.
	 */
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		return	res.getStringArray( R.array.activity_000_classes );
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Delegates to the shared NavigationChecker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		boolean isParentMainActivity = sharedHelper.isReachable( this, "material" );
		return	isParentMainActivity;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Applies the mode to the activity's playlist (reshuffling when turning shuffle on) and to the
	 * service's playlist, then updates the indicator, stores the mode under PLAYLIST_MODE and
	 * shows the optional text.
	 */
	private void setShuffleMode( ShuffleMode newShuffleMode, String text )
	{
		if( playlist != null ) {
			playlist.shuffleMode = newShuffleMode;
			if( newShuffleMode == ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		// The service may hold its own playlist instance, so it is updated separately.
		Playlist service_playlist = audioService != null ? audioService.getPlaylist() : null;
		if( service_playlist != null ) {
			service_playlist.shuffleMode = newShuffleMode;
			if( newShuffleMode == ShuffleMode.SHUFFLE ) {
				boolean treePreserved = false;
				// The service copies the activity's shuffle order only when the sizes match or the
				// service list is empty, so both follow the same order. For example, a 5-item
				// order [3,0,4,1,2] is copied to a 5-item service list, but a 6-item service list
				// shuffles on its own.
				if( playlist != null && playlist != null && playlist.shuffleOrder != null ) {
					if( service_playlist.items == null || service_playlist.items.size() == 0 || playlist.shuffleOrder.size() == service_playlist.items.size() ) {
						service_playlist.shuffleOrder = new ArrayList<>( playlist.shuffleOrder );
						treePreserved = true;
					}
				}
				if( ! treePreserved ) {
					service_playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator( newShuffleMode );
		// Shuffle and repeat modes share this preferences file, which is separate from
		// getPreferences(0) where savePlaybackState keeps the list position.
		SharedPreferences prefs = getSharedPreferences( "com.valmelio.indo.AudioActivity", 0 );
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "PLAYLIST_MODE", newShuffleMode.name() );
				editor.commit();
			}
		}
		if( text != null && text.length() > 0 ) {
			showToast( text );
		}
	}
	
	/**
	 * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when nothing has been stored;
	 * ShuffleMode.valueOf throws on a name that is not an enum constant.
	 */
	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences( "com.valmelio.indo.AudioActivity", 0 );
		if( prefs != null ) {
			mode = ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name() ) );
		}
		if( mode == null ) {
			if( playlist != null ) {
				mode = playlist.shuffleMode;
			}
			else if( audioService != null ) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	
	/**
	 * SEQUENTIAL (and any other value) sets the shuffle icon and tints it with the dimmer
	 * accentColor. SHUFFLE only changes the tint to normalColor and keeps the current drawable.
	 */
	private void updateShuffleIndicator( ShuffleMode shuffleMode )
	{
		ImageButton minicon = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if( minicon != null ) {
			switch( shuffleMode ) {
			case SEQUENTIAL:
			default:
				minicon.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				minicon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
				break;
			case SHUFFLE:
				minicon.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
				break;
			}
		}
	}
	
	
	/**
	 * Sets the mode on the service and on the activity's playlist, redraws the indicator, stores
	 * the mode under REPEAT_MODE and shows the optional text.
	 */
	private void setRepeatMode( RepeatMode newRepeatMode, String text )
	{
		if( audioService != null ) {
			audioService.setRepeatMode( newRepeatMode );
		}
		if( playlist != null ) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIndicator( newRepeatMode );
		SharedPreferences prefs = getSharedPreferences( "com.valmelio.indo.AudioActivity", 0 );
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "REPEAT_MODE", newRepeatMode.name() );
				editor.commit();
			}
		}
		if( text != null && text.length() > 0 ) {
			showToast( text );
		}
	}
	
	/**
	 * Reads REPEAT_MODE and defaults to OFF when nothing has been stored.
	 */
	private RepeatMode loadRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences( "com.valmelio.indo.AudioActivity", 0 );
		if( prefs != null ) {
			mode = RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", RepeatMode.OFF.name() ) );
		}
		if( mode == null ) {
			if( playlist != null ) {
				mode = playlist.repeatMode;
			}
			else if( audioService != null ) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in normalColor, and
	 * ALL_TRACKS the repeat icon in normalColor.
	 */
	private void updateRepeatIndicator( RepeatMode repeatMode )
	{
		ImageView minicon = ( ImageView ) findViewById( R.id.indicator_repeat );
		if( minicon != null ) {
			switch( repeatMode ) {
			case OFF:
			default:
				minicon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				minicon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
				break;
			case ONE_TRACK:
				minicon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				minicon.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
				break;
			case ALL_TRACKS:
				minicon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				minicon.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
				minicon.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
				break;
			}
		}
	}
	
	/**
	 * On return from the write-settings screen, a grant continues the pending request with the
	 * storage step using the same code and position; a refusal clears the pending pair.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( requestCode == SETTINGS_REQUEST_1 ) {
			if( canWriteSettings() ) {
				if( pendingPermissionRequest != -1 && pendingPermissionType != -1 ) {
					requestStoragePermission( pendingPermissionRequest, pendingPermissionType );
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Play starts the service on the playlist's current index; pause and stop send the matching
	 * service actions. Previous and next go through the service when it holds this playlist, and
	 * otherwise only move the selection and redraw the list. Shuffle toggles and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	public void onClick( View view )
	{
		if( view != null ) {
			int id = view.getId();
			if( id == R.id.play ) {
				if( audioService != null ) {
					// The playlist is handed over before the play intent, so TRACK_INDEX refers to
					// this playlist; every control that needs the service does nothing until it is
					// connected.
					audioService.setPlaylist( playlist );
					audioService.playerType = 0;
					Intent intent = new Intent( audioService.getPlayAction(), null, Audio148726.this, audioService.getClass() );
					// With no playlist the index falls back to 0.
					int selectedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra( "com.valmelio.indo.extra.TRACK_INDEX", selectedIndex );
					intent.putExtra( "com.valmelio.indo.extra.PLAYER_TYPE", 0 );
					startService( intent );
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if( id == R.id.pause ) {
				if( audioService != null ) {
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if( id == R.id.stop ) {
				if( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if( id == R.id.prev ) {
				// isPlayingPlaylist is true only with a connected service, so audioService is
				// non-null inside this branch.
				if( isPlayingPlaylist() ) {
					Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else {
					// Without the service on this playlist, the selection moves only locally and
					// the list is redrawn to show it.
					if( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						String message = getString( R.string.error_no_playlist );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if( id == R.id.next ) {
				if( isPlayingPlaylist() ) {
					Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else {
					if( playlist != null ) {
						playlist.advance( AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						String message = getString( R.string.error_no_playlist );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if( id == R.id.indicator_shuffle ) {
				// The toggle follows the stored mode, not the playlist field, so it matches the
				// indicator.
				if( loadShuffleMode() == ShuffleMode.SEQUENTIAL ) {
					setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else {
					setShuffleMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if( id == R.id.indicator_repeat ) {
				// Each tap moves to the next mode in the cycle and shows its toast.
				RepeatMode repeatMode = loadRepeatMode();
				switch( repeatMode ) {
				case OFF:
					setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * Handles an entry of the per-track context menu: the group id selects the action and the item
	 * id is the track position. Unknown groups go to the superclass; every known group reports the
	 * item as handled, even when its action did nothing.
	 */
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean handled = false;
		// -1 is never used as a position by onCreateItemContextMenu, so such items go straight to
		// the superclass.
		int position = item.getItemId();
		if( position != -1 ) {
			switch( item.getGroupId() ) {
			case MENU_ID_RINGTONE:
				if( ringtoneMenuEnabled ) {
					// The sound flow runs write-settings permission first, then storage
					// permission, then setAsSound, skipping the steps already granted.
					if( canWriteSettings() ) {
						requestStoragePermission( READ_PERMISSION_REQUEST_1, position );
					}
					else {
						requestWriteSettingsPermission( READ_PERMISSION_REQUEST_1, position );
					}
				}
				break;
			case MENU_ID_NOTIFICATION_SOUND:
				if( notificationMenuEnabled ) {
					if( canWriteSettings() ) {
						requestStoragePermission( READ_PERMISSION_REQUEST_2, position );
					}
					else {
						requestWriteSettingsPermission( READ_PERMISSION_REQUEST_2, position );
					}
				}
				break;
			case MENU_ID_ALARM_SOUND:
				if( alarmMenuEnabled ) {
					if( canWriteSettings() ) {
						requestStoragePermission( READ_PERMISSION_REQUEST_3, position );
					}
					else {
						requestWriteSettingsPermission( READ_PERMISSION_REQUEST_3, position );
					}
				}
				break;
			// Shares the selected track's text as plain text, falling back to the activity name
			// when the built text is empty.
			case MENU_ID_SHARE:
				if( shareMenuEnabled ) {
					Intent intent = null;
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem( position );
						if( audioItem != null ) {
							String playing = buildListeningText( audioItem );
							if( playing.length() == 0 ) {
								playing = getString( R.string.listening_to, ActivityIds.getName( this, fallbackTitleId ) );
							}
							intent = new Intent( android.content.Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, playing );
						}
						else {
							String message = getString( R.string.error_could_not_get_selected_item );
							Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
						}
					}
					else {
						String message = getString( R.string.error_no_playlist );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
					}
					if( intent != null ) {
						startActivity( intent );
					}
				}
				break;
			// Stores the item and opens the progress dialog; onPrepareDialog then starts the fetch
			// for trackInfoItem.
			case MENU_ID_TRACKINFO:
				if( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if( audioItem != null ) {
						audioItem.source.isLive();
						trackInfoItem = audioItem;
						showDialog( PROGRESS_DIALOG_ID_1 );
					}
				}
				break;
			// Download and play: a bound cache service downloads directly, otherwise a DOWNLOAD
			// intent with AUTOPLAY starts it. When the DOWNLOADED or ALREADY_IN_CACHE broadcast
			// arrives with AUTOPLAY, AudioCacheServiceReceiver plays the track. Live sources are
			// never downloaded.
			case MENU_ID_CACHE_ASYNC:
				if( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if( audioItem != null && audioItem.isDownloadable() ) {
						if( ! audioItem.source.isLive() ) {
							// Without a bound cache service the request goes through startService,
							// so it still works before the bind completes.
							if( cacheService != null ) {
								cacheService.downloadItem( audioItem.uri, false, true );
							}
							else {
								final Intent intent = new Intent( "com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.valmelio.indo.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "com.valmelio.indo.extra.AUTOPLAY", true );
								startService( intent );
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			// Same as the download-and-play case, but with autoplay off, so the track is only
			// cached.
			case MENU_ID_CACHE_SYNC:
				if( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if( audioItem != null && audioItem.isDownloadable() ) {
						if( ! audioItem.source.isLive() ) {
							if( cacheService != null ) {
								cacheService.downloadItem( audioItem.uri, false, false );
							}
							else {
								final Intent intent = new Intent( "com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.valmelio.indo.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "com.valmelio.indo.extra.AUTOPLAY", false );
								startService( intent );
							}
						}
					}
				}
				break;
			// Cancelling needs the bound service; when it is not bound, nothing happens.
			case MENU_ID_CACHE_DELETE:
				if( playlist != null && cacheService != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if( audioItem != null ) {
						cacheService.cancelDownload( audioItem.uri );
					}
				}
				break;
			// Play and stream both go through playTrack; the service chooses the source.
			case MENU_ID_PLAY_AUDIO:
				playTrack( position );
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_ID_STREAM_AUDIO:
				playTrack( position );
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the position is the current track of the playlist the
			// service holds; otherwise they do nothing.
			case MENU_ID_PAUSE_AUDIO:
				if( audioService != null && playlist != null ) {
					boolean isCurrentTrack = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
					if( isCurrentTrack ) {
						audioService.playerType = 0;
						audioService.setUpdateCacheStatus( false );
						Intent intent = new Intent( audioService.getPauseAction(), null, Audio148726.this, audioService.getClass() );
						startService( intent );
					}
				}
				break;
			case MENU_ID_STOP_AUDIO:
				if( audioService != null && playlist != null ) {
					boolean isCurrentTrack = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
					if( isCurrentTrack ) {
						audioService.playerType = 0;
						audioService.setUpdateCacheStatus( false );
						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}
				break;
			// The rewind entry: the current track seeks to 0, and the stored progress in the cache
			// is reset so the track starts from the beginning next time. The list is redrawn only
			// if something changed.
			case MENU_ID_ENQUEUE_ONLY:
				if( audioService != null && playlist != null ) {
					boolean needNotify = false;
					boolean isCurrentTrack = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
					if( isCurrentTrack ) {
						audioService.playerType = 0;
						audioService.setUpdateCacheStatus( false );
						// Seeking to 0 requires the track to be the one loaded in the player,
						// which the isCurrentTrack test ensures.
						audioService.seekTo( 0 );
						if( cacheService != null ) {
							cacheService.setProgress( playlist.getUri( position ), 0 );
						}
						needNotify = true;
					}
					else if( cacheService != null ) {
						cacheService.setProgress( playlist.getUri( position ), 0 );
						needNotify = true;
					}
					if( needNotify ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// the service is not bound.
			case MENU_ID_STOP_AND_DELETE:
				if( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if( audioItem != null ) {
						if( cacheService != null ) {
							cacheService.deleteItem( audioItem.uri );
						}
						else {
							final Intent intent = new Intent( "com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.valmelio.indo.extra.FROM_URI", audioItem.uri );
							startService( intent );
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected( item );
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected( item );
		}
		return handled;
	}
	
	/**
	 * A value of -1 means the text colour is taken from the toolbar theme; any other value is used
	 * as normalColor. accentColor is the theme's inactive variant of normalColor, or normalColor
	 * itself without a toolbar theme. Main controls are tinted with normalColor and the shuffle
	 * and repeat indicators with accentColor.
	 */
	private void applyThemeColors( int newPrimaryColor )
	{
		// If the value is -1 and no toolbar theme resolves, normalColor keeps its previous value.
		if( newPrimaryColor == -1 ) {
			int toolbarThemeId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
			if( toolbarThemeId != 0 ) {
				normalColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, toolbarThemeId ) );
			}
		}
		else {
			normalColor = newPrimaryColor;
		}
		// accentColor starts equal to normalColor and is replaced only when a toolbar theme
		// exists.
		int primaryColor = normalColor;
		accentColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
		if( toolbarThemeId != 0 ) {
			accentColor = ThemeUtils.getInactiveColor( ThemeUtils.createThemedContext( this, toolbarThemeId ), normalColor );
		}
		// Every view is looked up and null-checked, so layouts without some controls still work.
		ImageView playIcon = ( ImageView ) findViewById( R.id.play );
		if( playIcon != null ) {
			playIcon.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseIcon = ( ImageView ) findViewById( R.id.pause );
		if( pauseIcon != null ) {
			pauseIcon.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
		}
		TextView trackTitle = ( TextView ) findViewById( R.id.track_title );
		if( trackTitle != null ) {
			trackTitle.setTextColor( normalColor );
		}
		TextView currentTime = ( TextView ) findViewById( R.id.time_current );
		if( currentTime != null ) {
			currentTime.setTextColor( normalColor );
		}
		ImageView prevIcon = ( ImageView ) findViewById( R.id.prev );
		if( prevIcon != null ) {
			prevIcon.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView nextIcon = ( ImageView ) findViewById( R.id.next );
		if( nextIcon != null ) {
			nextIcon.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView shuffleIcon = ( ImageView ) findViewById( R.id.indicator_shuffle );
		if( shuffleIcon != null ) {
			shuffleIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView repeatIcon = ( ImageView ) findViewById( R.id.indicator_repeat );
		if( repeatIcon != null ) {
			repeatIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		TextView totalTime = ( TextView ) findViewById( R.id.time_total );
		if( totalTime != null ) {
			totalTime.setTextColor( normalColor );
		}
	}
	
	/**
	 * Inflates the music controls, wires buttons and the list, restores saved dialog and menu
	 * state, and then either builds the playlist directly or asks the playlist manager to load it.
	 */
	public void onCreate( Bundle savedState )
	{
		super.onCreate( savedState );
		setToolbarTitle( R.string.Audio148726_activity_title );
		// The controls live in a ViewStub and are inflated from music_controls here; if inflation
		// returns nothing, the stub is hidden.
		ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
		if( stub != null ) {
			stub.setLayoutResource( R.layout.music_controls );
			// -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout.
			stub.setInflatedId( -1 );
			View controls = stub.inflate();
			if( controls == null ) {
				stub.setVisibility( View.GONE );
			}
		}
		// The play and pause buttons are cached in fields because updateControls toggles their
		// visibility often.
		if( playButton == null ) {
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if( pauseButton == null ) {
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		ImageButton prevButton = ( ImageButton ) findViewById( R.id.prev );
		if( prevButton != null ) {
			prevButton.setOnClickListener( this );
		}
		ImageButton nextButton = ( ImageButton ) findViewById( R.id.next );
		if( nextButton != null ) {
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if( shuffleButton != null ) {
			shuffleButton.setOnClickListener( this );
		}
		ImageButton repeatButton = ( ImageButton ) findViewById( R.id.indicator_repeat );
		if( repeatButton != null ) {
			repeatButton.setOnClickListener( this );
		}
		// The RecyclerView must exist in audio_main; it is used without a null check here and in
		// later methods.
		recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		// Resolved only once, so a value set before onCreate is kept.
		if( fallbackTitleId == -1 ) {
			fallbackTitleId = ActivityIds.getId( this );
		}
		boolean progressNeeded = false;
		// Restores everything onSaveInstanceState wrote, including the track-info fields and menu
		// flags.
		if( savedState != null ) {
			showingTrackInfo = savedState.getBoolean( "ShowingTrackInfo" );
			lastErrorHtml = savedState.getString( "LastBad7Html" );
			trackInfoItem = savedState.getParcelable( "GettingTrackInfo" );
			// A saved trackInfoItem means a track info fetch was in progress when the activity was
			// destroyed.
			if( trackInfoItem != null ) progressNeeded = true;
			trackInfoTitle = savedState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedState.getString( "TrackInfoArtist" );
			trackInfoYear = savedState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedState.getString( "StatusText" );
			if( statusText != null ) {
				setTrackTitle( statusText );
			}
			startProgressWhenReady = savedState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedState.getBoolean( "PlaylistIsExpandable" );
		}
		refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from the saved JSON file.
		// Otherwise the playlist is built here from the resource arrays and shown at once. When
		// the manager is busy, its broadcast delivers the playlist later.
		if( ! Audio148726_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio148726_track_types, R.array.Audio148726_track_files );
			if( playlistExpandable ) {
				needRefreshAction = true;
				// A max age of 0 is passed while a track info dialog or fetch is being restored;
				// otherwise DAY_IN_MILLIS, 86,400,000 ms, is passed.
				long maxAge = ( showingTrackInfo || progressNeeded ) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist( maxAge );
			}
			else {
				// The fixed playlist gets the same id, modes and item class as expandPlaylist
				// uses, so isSamePlaylist can match it against the service's copy.
				PlaylistExpander expander = new PlaylistExpander( this );
				expander.playlistId = "Audio148726/playlist_543692_341420_148726";
				expander = expander.withResources( this, R.array.Audio148726_track_files, R.array.Audio148726_track_titles, R.array.Audio148726_track_descriptions, R.array.Audio148726_track_types );
				expander.advanceMode = AdvanceMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.itemClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// The expandable flag is recomputed only on a first creation; after recreation the
			// restored value stands.
			if( savedState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio148726_track_types, R.array.Audio148726_track_files );
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the refresh spinner; PLAYLIST_EXPANDED or an expansion
			// error hides it again.
			if( Audio148726_PlaylistManager.isExpanding( this ) ) {
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		LinearLayout contentAdLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
		AdLoader.loadBannerAd( this, contentAdLayout );
		// The display rotation is recorded at creation time.
		Display display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if( display != null ) {
			lastRotation = display.getRotation();
		}
		// First colouring from the theme; onToolbarSwatchReady may colour the controls again
		// later.
		applyThemeColors( -1 );
	}
	
	/**
	 * Last track title text; kept so it can be saved and restored even when the title view is
	 * missing.
	 */
	private String statusText;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cache reconciliation task started on the cache LOADED broadcast and cancelled in onStop.
	 */
	private CacheUpdateTask cacheTask;
	
	/**
	 * The text is stored before the view is touched, so it is saved even if the view cannot be
	 * found.
	 */
	private void setTrackTitle( String title )
	{
		statusText = title;
		if( titleView == null ) {
			titleView = ( TextView ) findViewById( R.id.track_title );
		}
		if( titleView != null ) {
			titleView.setText( title );
		}
	}
	
	/**
	 * Requires mounted external storage, a playlist and a valid position. Live streams are refused
	 * for every sound type, and ringtones on devices without a phone radio. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound( int position, int type )
	{
		String state = Environment.getExternalStorageState();
		if( Environment.MEDIA_MOUNTED.equals( state ) ) {
			if( playlist != null ) {
				AudioItem audioItem = null;
				if( playlist.isValidIndex( position ) ) {
					audioItem = playlist.getItem( position );
				}
				if( audioItem != null ) {
					// A live source cannot be stored as a sound file, so the request ends with a
					// toast.
					boolean needsDownload = audioItem.source.isLive();
					if( needsDownload ) {
						String message = getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
					}
					else if( ! isPhone() && type == RingtoneManager.TYPE_RINGTONE ) {
						String message = getString( R.string.unable_to_set_ringtone_on_wifi );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
					}
					else {
						// The service does the work; its outcome arrives as broadcasts registered
						// in onStart.
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", audioItem );
						intent.putExtra( "com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", type );
						startService( intent );
					}
				}
				else {
					String message = getString( R.string.error_could_not_get_selected_item );
					Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
				}
			}
			else {
				String message = getString( R.string.error_no_playlist );
				Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
			}
		}
		else {
			String message = getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; callers pass only the three types chosen
	 * from the request codes.
	 */
	private String getSoundTypeName( int type )
	{
		String soundTypeName = "";
		switch( type ) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString( R.string.ringtone );
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString( R.string.notification_sound );
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString( R.string.alarm_sound );
			break;
		// Any other type throws IllegalArgumentException.
		default:
			throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return soundTypeName;
	}
	
	/**
	 * Builds the dialogs shown with showDialog. The track info view is kept in trackInfoView so
	 * that onPrepareDialog and onSaveInstanceState can reach its fields and scroll position.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		switch( id ) {
		// Closing with OK or by cancelling clears showingTrackInfo, so a later recreation does not
		// reopen the dialog.
		case TRACKINFO_DIALOG_ID:
			LayoutInflater inflater = LayoutInflater.from( this );
			trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
			AlertDialog.Builder adb = new AlertDialog.Builder( this ).setTitle( R.string.audio_context_menu_track_info );
			adb.setView( trackInfoView );
			// This listener only records that the dialog is gone; the dialog dismisses itself.
			adb.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
				public final void onClick( DialogInterface dialog, int which )
				{
					showingTrackInfo = false;
				}
			} );
			adb.setOnCancelListener( new DialogInterface.OnCancelListener() {
				public final void onCancel( DialogInterface dialog )
				{
					showingTrackInfo = false;
				}
			} );
			dialog = adb.create();
			break;
		// Indeterminate progress dialog; onPrepareDialog starts the fetch each time it is shown.
		case PROGRESS_DIALOG_ID_1:
			ProgressDialog pdlg = new ProgressDialog( this );
			dialog = pdlg;
			pdlg.setMessage( getString( R.string.getting_track_info ) );
			pdlg.setIndeterminate( true );
			// Cancelling stops the running task and removes the dialog, so the next showDialog
			// builds and prepares a fresh one.
			pdlg.setOnCancelListener( new DialogInterface.OnCancelListener() {
				public final void onCancel( DialogInterface dialog )
				{
					if( trackInfoTask != null ) {
						trackInfoTask.cancel( true );
						trackInfoTask = null;
						trackInfoItem = null;
						Audio148726.this.removeDialog( PROGRESS_DIALOG_ID_1 );
					}
				}
			} );
			break;
		default:
			dialog = super.onCreateDialog( id );
			break;
		}
		return dialog;
	}
	
	/**
	 * Shows share as an always-visible action with an icon, or removes it. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner requested earlier is applied now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.audio_list_options_menu, menu );
		// findItem returns null when the menu resource has no share item, so both calls are
		// guarded.
		if( shareInMenu ) {
			MenuItem mi = menu.findItem( R.id.share );
			if( mi != null ) {
				mi.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( mi != null ) {
					mi.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					mi.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}
		// refreshMenuItem is cleared when the item is removed, so showRefreshAction then only
		// records the request.
		if( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if( startProgressWhenReady ) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		// Finishes through the superclass's three-argument variant with this inflater.
		return super.onCreateOptionsMenu( menuInflater, menu, false );
	}
	
	/**
	 * Cancels a running track-info task and drops the item and service references once the
	 * activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}
	/**
	 * Share uses the service's now-playing text and downloadable uri when it is prepared, then the
	 * selected playlist item, then the activity name. Stop sends the stop action, refresh
	 * re-expands the playlist, and the mode items set shuffle or repeat directly.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		switch( item.getItemId() ) {
		case R.id.share:
			String playing = "";
			// isPrepared means the service has a loaded track whose now-playing text is
			// meaningful; the no_track placeholder is not shared.
			if( audioService != null && audioService.isPrepared() ) {
				String currentTrack = audioService.getNowPlayingText();
				if( currentTrack != null && currentTrack.length() > 0 && ! currentTrack.equals( getString( R.string.no_track ) ) ) {
					playing = getString( R.string.listening_to, currentTrack );
				}
				AudioItem cache = audioService.getCurrentItem();
				if( cache != null ) {
					if( cache.isDownloadable() ) {
						if( playing.length() > 0 ) {
							playing += " ";
						}
						playing += cache.uri;
					}
				}
			}
			else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
				// buildListeningText also adds artist, album and date, which the service text path
				// does not.
				AudioItem audioItem = playlist.getCurrentItem();
				playing = buildListeningText( audioItem );
			}
			// Falls back to naming the activity, so the share text is never empty.
			if( playing.length() == 0 ) {
				playing = getString( R.string.listening_to, ActivityIds.getName( this, fallbackTitleId ) );
			}
			Intent shareIntent = new Intent( Intent.ACTION_SEND );
			shareIntent.setType( "text/plain" );
			shareIntent.putExtra( Intent.EXTRA_TEXT, playing );
			startActivity( shareIntent );
			handled = true;
			break;
		case R.id.stop:
			if( audioService != null ) {
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position and track are saved before expanding, so refreshList can scroll
			// back afterwards.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The shuffle items pass null text, so no toast is shown.
		case R.id.shuffle_mode_on:
			setShuffleMode( ShuffleMode.SHUFFLE, null );
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode( ShuffleMode.SEQUENTIAL, null );
			break;
		case R.id.repeat_mode_off:
			if( playlist != null ) {
				setRepeatMode( RepeatMode.OFF, null );
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if( playlist != null ) {
				setRepeatMode( RepeatMode.ONE_TRACK, null );
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if( playlist != null ) {
				setRepeatMode( RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
			break;
		// Always shows the no_current_track toast.
		case R.id.goto_current_track:
			String message = getString( R.string.no_current_track );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if( ! handled ) {
			handled = super.onOptionsItemSelected( item );
		}
		return handled;
	}
	
	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * For the track info dialog, fills each row group (heading, divider line and text) and shows
	 * it only when its value is non-empty. For the progress dialog, starts the fetch that suits
	 * the item: a stream status lookup for live sources, asset metadata for bundled files, and a
	 * metadata fetch by uri otherwise.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		if( id == TRACKINFO_DIALOG_ID ) {
			// Runs only while the dialog is meant to be visible and its view has been inflated.
			if( showingTrackInfo && trackInfoView != null ) {
				View v = null;
				TextView tv2 = null;
				v = trackInfoView.findViewById( R.id.title_text );
				if( v != null ) {
					TextView tv = ( TextView ) v;
					if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						tv.setText( trackInfoTitle );
					}
					else {
						tv.setText( getString( R.string.track_has_no_title ) );
					}
				}
				// Artist, album and year come from showTrackInfo as empty strings, so those groups
				// are hidden unless restored state holds values.
				v = trackInfoView.findViewById( R.id.artist_heading );
				View w = trackInfoView.findViewById( R.id.artist_line );
				tv2 = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if( v != null ) v.setVisibility( View.VISIBLE );
					if( w != null ) w.setVisibility( View.VISIBLE );
					if( tv2 != null ) {
						tv2.setText( trackInfoArtist );
						tv2.setVisibility( View.VISIBLE );
					}
				}
				else {
					if( v != null ) v.setVisibility( View.GONE );
					if( w != null ) w.setVisibility( View.GONE );
					if( tv2 != null ) tv2.setVisibility( View.GONE );
				}
				v = trackInfoView.findViewById( R.id.album_heading );
				w = trackInfoView.findViewById( R.id.album_line );
				tv2 = ( TextView ) trackInfoView.findViewById( R.id.album_text );
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if( v != null ) v.setVisibility( View.VISIBLE );
					if( w != null ) w.setVisibility( View.VISIBLE );
					if( tv2 != null ) {
						tv2.setText( trackInfoAlbum );
						tv2.setVisibility( View.VISIBLE );
					}
				}
				else {
					if( v != null ) v.setVisibility( View.GONE );
					if( w != null ) w.setVisibility( View.GONE );
					if( tv2 != null ) tv2.setVisibility( View.GONE );
				}
				v = trackInfoView.findViewById( R.id.year_heading );
				w = trackInfoView.findViewById( R.id.year_line );
				tv2 = ( TextView ) trackInfoView.findViewById( R.id.year_text );
				if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if( v != null ) v.setVisibility( View.VISIBLE );
					if( w != null ) w.setVisibility( View.VISIBLE );
					if( tv2 != null ) {
						tv2.setText( trackInfoYear );
						tv2.setVisibility( View.VISIBLE );
					}
				}
				else {
					if( v != null ) v.setVisibility( View.GONE );
					if( w != null ) w.setVisibility( View.GONE );
					if( tv2 != null ) tv2.setVisibility( View.GONE );
				}
				v = trackInfoView.findViewById( R.id.shoutcast_heading );
				w = trackInfoView.findViewById( R.id.shoutcast_line );
				tv2 = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if( v != null ) v.setVisibility( View.VISIBLE );
					if( w != null ) w.setVisibility( View.VISIBLE );
					if( tv2 != null ) {
						tv2.setText( trackInfoShoutcast );
						tv2.setVisibility( View.VISIBLE );
					}
				}
				else {
					if( v != null ) v.setVisibility( View.GONE );
					if( w != null ) w.setVisibility( View.GONE );
					if( tv2 != null ) tv2.setVisibility( View.GONE );
				}
				v = trackInfoView.findViewById( R.id.description_heading );
				w = trackInfoView.findViewById( R.id.description_line );
				tv2 = ( TextView ) trackInfoView.findViewById( R.id.description_text );
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if( v != null ) v.setVisibility( View.VISIBLE );
					if( w != null ) w.setVisibility( View.VISIBLE );
					if( tv2 != null ) {
						tv2.setText( trackInfoDescription );
						tv2.setVisibility( View.VISIBLE );
						// The scroll view is looked up only when a description is present, since
						// only a long description scrolls.
						final ScrollView scrollview = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
						if( scrollview != null ) {
							// Posted so the scroll runs after the dialog has laid out the
							// description text.
							scrollview.post( new Runnable() {
								public final void run()
								{
									scrollview.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else {
					if( v != null ) v.setVisibility( View.GONE );
					if( w != null ) w.setVisibility( View.GONE );
					if( tv2 != null ) tv2.setVisibility( View.GONE );
				}
			}
		}
		else if( id == PROGRESS_DIALOG_ID_1 ) {
			// Without an item there is nothing to fetch, so the progress dialog is just removed.
			AudioItem item = trackInfoItem;
			if( item != null ) {
				// Live sources get a stream status lookup; other sources get file metadata.
				final boolean needsDownload = item.source.isLive();
				if( needsDownload ) {
					// A uri that already failed skips the lookup and shows plain info at once.
					boolean needNewTask = isNewErrorHtml( item.uri );
					if( needNewTask ) {
						trackInfoItem = item;
						// The callback object takes results and errors for this item.
						final Audio148726TrackListener callback = new Audio148726TrackListener( this, item );
						// The callback remembers a stream whose status failed; the user is told, and
						// the wait ends.
						TrackLoader loader = new TrackLoader( new TrackInfoTask.Listener() {
							public final void onTrackInfo( final DownloadResult result_text )
							{
								callback.onTrackInfo( result_text );
							}
							
							public final void onError( String url, int code )
							{
								callback.onError( url, code );
								// On error, the task state is cleared and the UI thread is told
								// through the posted error task.
								trackInfoTask = null;
								trackInfoItem = null;
								uiHandler.post( new Audio148726TrackInfoErrorTask( Audio148726.this ) );
							}
						} );
						// Stored before execute, so the progress dialog's cancel listener can
						// cancel it.
						trackInfoTask = loader;
						loader.execute( item.uri );
					}
					else {
						// An empty result makes showTrackInfo show the title and description
						// without stream status.
						showTrackInfo( item, DownloadResult.empty() );
					}
				}
				else {
					// Kept so onSaveInstanceState can restore the fetch if the activity is
					// recreated meanwhile.
					trackInfoItem = item;
					final AudioItem targetItem = item;
					// Bundled assets are read through a file descriptor opened from the asset
					// manager.
					if( item.isAsset() ) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask( new Audio148726TrackInfoListener( this, item ) );
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String audioFolder = playlist.folder;
							String path;
							// The path joins the playlist folder and the uri: folder "audio" and
							// uri "a.mp3" give "audio/a.mp3"; an empty or null folder gives
							// "a.mp3".
							if( audioFolder != null && ! "".equals( audioFolder ) ) {
								path = audioFolder + "/" + filename;
							}
							else {
								path = filename;
							}
							AssetFileDescriptor descriptor = getAssets().openFd( path );
							assetTask.execute( descriptor );
						}
						catch( IOException e ) {
							// If the asset cannot be opened, the task is dropped and track info is
							// shown without metadata through a posted task.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if( uiHandler != null ) {
								uiHandler.post( new Audio148726ShowTrackInfoTask( this, targetItem ) );
							}
						}
					}
					else {
						// Non-asset, non-live items have their metadata fetched from the uri.
						MetadataFetchTask fetchTask = new MetadataFetchTask( new Audio148726TrackInfoListener( this, item ) );
						trackInfoTask = fetchTask;
						fetchTask.execute( item.uri );
					}
				}
			}
			else {
				// Removal is posted instead of being done directly while the dialog is still being
				// prepared.
				if( uiHandler != null ) {
					uiHandler.post( new Runnable() {
						public final void run()
						{
							Audio148726.this.removeDialog( PROGRESS_DIALOG_ID_1 );
						}
					} );
				}
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to open.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem item;
		item = menu.findItem( R.id.shuffle_mode );
		if( item != null ) {
			SubMenu shuffleMenu = item.getSubMenu();
			if( shuffleMenu != null ) {
				// SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
				MenuItem shuffleMenuItem = shuffleMenu.findItem( loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if( shuffleMenuItem != null ) {
					shuffleMenuItem.setChecked( true );
				}
			}
		}
		item = menu.findItem( R.id.repeat_mode );
		if( item != null ) {
			SubMenu repeatMenu = item.getSubMenu();
			if( repeatMenu != null ) {
				// repeat_mode_off is the default when the mode matches no case.
				int menuItem = R.id.repeat_mode_off;
				RepeatMode repeatMode = loadRepeatMode();
				switch( repeatMode ) {
				case OFF:
					menuItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItem = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatMenuItem = repeatMenu.findItem( menuItem );
				if( repeatMenuItem != null ) {
					repeatMenuItem.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}
	
	/**
	 * The request code gives the sound type and pendingPermissionType gives the track position; a
	 * refusal or an empty result array sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch( requestCode ) {
		case READ_PERMISSION_REQUEST_1:
			if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
				setAsSound( pendingPermissionType, RingtoneManager.TYPE_RINGTONE );
			}
			break;
		case READ_PERMISSION_REQUEST_2:
			if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
				setAsSound( pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
		case READ_PERMISSION_REQUEST_3:
			if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
				setAsSound( pendingPermissionType, RingtoneManager.TYPE_ALARM );
			}
			break;
		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}
		// The pending pair is cleared for every request code, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}
	/**
	 * On returning to an expandable playlist, the manager's recorded status decides: EXPANDED
	 * expands again, SAVED reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists come from the manager, so fixed playlists need nothing here.
		if( playlistExpandable ) {
			AdLoader.resetInterstitial();
			PlaylistStatus status = Audio148726_PlaylistManager.readStatus( this );
			if( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if( status == PlaylistStatus.SAVED ) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist( maxAge );
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedState )
	{
		super.onRestoreInstanceState( savedState );
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes every field that onCreate restores, under the same keys.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// A fetch in progress is saved as the item itself, so onCreate can detect it and the
		// progress dialog can fetch again.
		if( trackInfoItem != null ) {
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );
		}
		outState.putString( "LastBad7Html", lastErrorHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is written.
		if( showingTrackInfo && trackInfoView != null ) {
			View v = trackInfoView.findViewById( R.id.scrollview );
			if( v != null ) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}
	
	/**
	 * True when the uri is non-null and differs from lastErrorHtml. With lastErrorHtml null and
	 * uri "x" the result is true; with both equal to "x" it is false.
	 */
	private boolean isNewErrorHtml( String uri )
	{
		boolean isNewUri = uri != null && ! uri.equals( lastErrorHtml );
		return isNewUri;
	}
	
	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the service gives for it.
	 */
	private boolean cacheFileExists( String uri )
	{
		return cacheService != null && uri != null && uri.length() > 0 && new File( cacheService.getPath( uri ) ).exists();
	}
	
	/**
	 * Replaces the refresh item with a spinning ProgressBar. If the menu has not been built yet,
	 * only the request is recorded for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if( refreshMenuItem != null ) {
			MenuItemCompat.setActionView( refreshMenuItem, new ProgressBar( this ) );
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Restores the normal refresh icon and clears any recorded spinner request.
	 */
	private void hideRefreshAction()
	{
		if( refreshMenuItem != null ) {
			MenuItemCompat.setActionView( refreshMenuItem, null );
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * The pause button shows only while playing and while the service holds this playlist; in
	 * every other case the play button shows.
	 */
	private void updateControls( boolean playing )
	{
		// A service playing some other playlist still leaves the play button visible here.
		boolean showControls = playing && isPlayingPlaylist();
		if( playButton == null ) {
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if( playButton != null ) {
			if( showControls ) {
				playButton.setVisibility( View.GONE );
			}
			else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if( pauseButton == null ) {
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			if( showControls ) {
				pauseButton.setVisibility( View.VISIBLE );
			}
			else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}
	
	/**
	 * Enables the seek bar only while the service holds this playlist. When the track is prepared
	 * it sets max to the duration, fills both time texts and starts the one-second updater if
	 * playing. A listener forwards the user's drags to the service.
	 */
	private void updateSeekBar()
	{
		// The bar is looked up on every call, because onStop clears the field.
		seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		if( seekBar != null ) {
			// isPlayingPlaylist already requires a non-null service; the explicit check documents
			// that audioService is dereferenced below.
			if( audioService != null && isPlayingPlaylist() ) {
				seekBar.setEnabled( true );
				if( audioService.isPrepared() ) {
					seekBar.setMax( audioService.getDuration() );
					// The title is refreshed only when the view is not cached; playTrack and
					// onStop clear titleView to force this.
					if( titleView == null ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					int position = audioService.getPosition();
					if( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.formatTime( position ) );
					}
					else {
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
					int duration = audioService.getDuration();
					if( duration != -1 ) {
						setTotalTime( TimeFormatter.formatTime( duration ) );
					}
					else {
						setTotalTime( "0:00" );
					}
					// The updater is started only when playing; its own loop stops once playback
					// stops.
					if( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else {
					seekBar.setProgress( 0 );
				}
				// Only user drags seek, and only while the service still holds this playlist; the
				// time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						// Changes made in code (fromUser false) are ignored, so progressUpdater's
						// own setProgress calls do not seek.
						if( fromUser && audioService != null ) {
							if( isPlayingPlaylist() ) {
								audioService.seekTo( progress );
							}
							setCurrentTime( TimeFormatter.formatTime( progress ) );
						}
					}
					
					public final void onStartTrackingTouch( SeekBar seekBar )
					{
					}
					
					public final void onStopTrackingTouch( SeekBar seekBar )
					{
					}
				} );
				// After a refresh the play and pause buttons follow the service's playing state.
				updateControls( audioService.isPlaying() );
			}
			else {
				seekBar.setEnabled( false );
			}
		}
	}
	
	/**
	 * Looks the view up on first use and does nothing if the layout lacks it.
	 */
	private void setTotalTime( String formattedTime )
	{
		if( totalTimeView == null ) {
			totalTimeView = ( TextView ) findViewById( R.id.time_total );
		}
		if( totalTimeView != null ) {
			totalTimeView.setText( formattedTime );
		}
	}
	
	/**
	 * Makes the position current, checks that the adapter's playlist has an item there, then hands
	 * the playlist to the service and starts it with TRACK_INDEX. Nothing is played until the
	 * service is connected.
	 */
	private void playTrack( int position )
	{
		if( playlist != null ) {
			playlist.setCurrentIndex( position );
		}
		EpisodeListAdapter adapter = ( EpisodeListAdapter ) recyclerView.getAdapter();
		// The adapter's playlist, not the activity's, is checked for the item, so a row must be
		// present in the shown list.
		AudioItem cache = adapter != null ? ( adapter.playlist != null ? adapter.playlist.getItem( position ) : null ) : null;
		if( cache != null ) {
			if( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.playerType = 0;
				audioService.setUpdateCacheStatus( false );
				Intent intent = new Intent( audioService.getPlayAction(), null, Audio148726.this, audioService.getClass() );
				intent.putExtra( "com.valmelio.indo.extra.TRACK_INDEX", position );
				startService( intent );
				// Clearing the cached title view makes updateSeekBar fetch the new now-playing
				// text.
				titleView = null;
				// When no connection is live yet, the service is bound with the play intent;
				// otherwise the seek bar is refreshed at once.
				if( ! serviceBound ) {
					serviceBinding = true;
					bindService( intent, playbackConnection, BIND_AUTO_CREATE );
				}
				else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * Negative indexes are ignored; any other row click plays that track.
	 */
	@Override
	public void onItemClick( int index )
	{
		if( index >= 0 ) {
			playTrack( index );
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Builds the per-track menu: each entry's group id names the action and its item id is the row
	 * index. The offered entries depend on whether the row is the service's current track, its
	 * cache state and the menu flags.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int index )
	{
		if( playlist != null && playlist.isValidIndex( index ) ) {
			String text = null;
			AudioItem item = playlist.getItem( index );
			if( item != null ) {
				text = item.title;
				menu.setHeaderTitle( text );
				// Track info is offered only when the item exists; a missing item gets the generic
				// header.
				menu.add( MENU_ID_TRACKINFO, index, 0, R.string.audio_context_menu_track_info );
			}
			else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			// isCurrentTrack implies a connected service holding this playlist, so audioService is
			// only dereferenced below when it is true.
			boolean isCurrentTrack = isPlayingPlaylist() && playlist.isCurrentIndex( index );
			// Pause replaces Play only for the current track while it is playing.
			if( ! isCurrentTrack || ! audioService.isPlaying() ) {
				menu.add( MENU_ID_PLAY_AUDIO, index, 0, R.string.audio_context_menu_play );
			}
			else {
				menu.add( MENU_ID_PAUSE_AUDIO, index, 0, R.string.audio_context_menu_pause );
			}
			// Stop is offered for the current track unless the player is already stopped.
			if( isCurrentTrack && ! audioService.isStopped() ) {
				menu.add( MENU_ID_STOP_AUDIO, index, 0, R.string.audio_context_menu_stop );
			}
			// Download entries need a downloadable item and a bound cache service; a downloaded
			// item offers delete only.
			if( item != null && item.isDownloadable() && cacheService != null ) {
				if( cacheService.isDownloaded( item.uri ) ) {
					menu.add( MENU_ID_STOP_AND_DELETE, index, 0, R.string.audio_context_menu_delete );
				}
				else {
					menu.add( MENU_ID_CACHE_ASYNC, index, 0, R.string.audio_context_menu_download_and_play );
					menu.add( MENU_ID_CACHE_SYNC, index, 0, R.string.audio_context_menu_download );
					// Cancel download appears only while a download is running.
					CacheItem.CacheState state = cacheService.getStatus( item.uri );
					if( state == CacheItem.CacheState.DOWNLOADING ) {
						menu.add( MENU_ID_CACHE_DELETE, index, 0, R.string.audio_context_menu_cancel_download );
					}
					// Streaming is offered unless the track already streams, downloads, is
					// downloaded or plays.
					if( state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING ) {
						menu.add( MENU_ID_STREAM_AUDIO, index, 0, R.string.audio_context_menu_stream );
					}
				}
			}
			// Rewind is offered when there is a position to go back to: the player's for the
			// current track, otherwise the stored one.
			if( isCurrentTrack ? audioService.getPosition() > 0 : item != null && cacheService != null && cacheService.getProgress( item.uri ) > 0 ) {
				// This entry resets the position to zero; see the ENQUEUE_ONLY case of
				// onContextItemSelected.
				menu.add( MENU_ID_ENQUEUE_ONLY, index, 0, R.string.audio_context_menu_rewind );
			}
			// The ringtone entry is also hidden on devices without a phone radio, matching the
			// refusal in setAsSound.
			if( ringtoneMenuEnabled && isPhone() ) {
				menu.add( MENU_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone );
			}
			if( notificationMenuEnabled ) {
				menu.add( MENU_ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound );
			}
			if( alarmMenuEnabled ) {
				menu.add( MENU_ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound );
			}
			if( shareMenuEnabled ) {
				menu.add( MENU_ID_SHARE, index, 0, R.string.audio_context_menu_share );
			}
		}
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
	 * result to the JSON file, then shows the refresh spinner. PLAYLIST_EXPANDED or an expansion
	 * error hides it again.
	 */
	private void expandPlaylist()
	{
		Intent expander = new Intent( "com.valmelio.indo.Audio148726.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio148726_PlaylistManager.class );
		// The template carries the id, modes and item class; it is placed in the manager's static
		// slot before the intent is sent.
		PlaylistExpander exp = new PlaylistExpander( this );
		exp.playlistId = "Audio148726/playlist_543692_341420_148726";
		exp.advanceMode = AdvanceMode.AUTOMATIC;
		exp.shuffleMode = loadShuffleMode();
		exp.repeatMode = loadRepeatMode();
		exp.itemClassName = getClass().getName();
		// The manager reads this template through getCurrentPlaylist.
		Audio148726_PlaylistManager.setCurrentPlaylist( exp.build() );
		expander.putExtra( "com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio148726_track_files );
		expander.putExtra( "com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio148726_track_titles );
		expander.putExtra( "com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio148726_track_descriptions );
		expander.putExtra( "com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio148726_track_types );
		expander.putExtra( "com.valmelio.indo.PlaylistManager.extra.FILENAME", "Audio148726_playlist.json" );
		expander.putExtra( "com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		// SAVE_AFTER_EXPANDING makes the manager write the expanded list, so the next start can
		// load it instead of expanding.
		startService( expander );
		// The spinner shows straight away, or is recorded if the menu does not exist yet.
		showRefreshAction();
	}
	
	/**
	 * Asks the manager to read the saved JSON playlist no older than max_age. It answers with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist( long max_age )
	{
		Intent loader = new Intent( "com.valmelio.indo.Audio148726.PlaylistManager.action.LOAD", null, Audio148726.this, Audio148726_PlaylistManager.class );
		loader.putExtra( "com.valmelio.indo.PlaylistManager.extra.FILENAME", "Audio148726_playlist.json" );
		loader.putExtra( "com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age );
		startService( loader );
	}
	
	
	/**
	 * Binds the playback service unless it is bound or binding, binds the cache service unless
	 * bound, registers each receiver if it is not yet registered, and refreshes the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The default play mode is re-read on each start, so changes made in preferences elsewhere
		// take effect.
		streamType = PodcastPreferences.getDefaultPlayMode( this );
		// The bind intent carries PLAYER_TYPE 0, which the other service intents from this
		// activity also use.
		if( ! serviceBound && ! serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent( "com.valmelio.indo.audio.action.START", null, Audio148726.this, AudioService.class );
			intent.putExtra( "com.valmelio.indo.extra.PLAYER_TYPE", 0 );
			bindService( intent, playbackConnection, BIND_AUTO_CREATE );
		}
		// The cache service is bound here, and cacheConnection switches it to this activity's
		// cache file.
		if( ! cacheBound ) {
			bindService( new Intent( "com.valmelio.indo.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}
		// Each receiver field is null after onStop, so every start registers a fresh receiver and
		// no receiver is registered twice.
		if( cacheReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.valmelio.indo.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.valmelio.indo.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.valmelio.indo.AudioCache.broadcast.LOADED" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver( cacheReceiver, filter );
		}
		if( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.valmelio.indo.broadcast.STATE_CHANGED" );
			filter.addAction( "com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.valmelio.indo.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.valmelio.indo.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.valmelio.indo.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				registerReceiver( audioServiceReceiver, filter );
			}
		}
		if( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.valmelio.indo.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.valmelio.indo.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null ) {
				registerReceiver( ringtoneReceiver, filter );
			}
		}
		if( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null ) {
				registerReceiver( playlistReceiver, filter );
			}
		}
		// Until the playback connection completes, this only disables the bar; onServiceConnected
		// calls updateSeekBar again.
		updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services and unregisters all receivers, so nothing updates the
	 * screen while stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Saving while the manager works on the file is skipped, so the two writes do not overlap.
		if( playlistExpandable ) {
			if( ! Audio148726_PlaylistManager.isSavingOrExpanding( this ) ) {
				savePlaylist();
			}
		}
		// The task reads service fields that become stale once unbound, so it is cancelled first.
		if( cacheTask != null ) {
			cacheTask.cancel( true );
			cacheTask = null;
		}
		// serviceBinding is cleared together with serviceBound, so the next onStart binds again.
		if( serviceBound ) {
			unbindService( playbackConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if( cacheBound ) {
			unbindService( cacheConnection );
			cacheBound = false;
		}
		if( cacheReceiver != null ) {
			unregisterReceiver( cacheReceiver );
			cacheReceiver = null;
		}
		if( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if( ringtoneReceiver != null ) {
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if( playlistReceiver != null ) {
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		// A running spinner is reset; onCreate or onRestart shows it again if the manager is still
		// expanding.
		hideRefreshAction();
	}
	
	/**
	 * Colours the controls bar with the toolbar background when one is given, then recolours the
	 * icons and texts with the toolbar text colour.
	 */
	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int textColor )
	{
		// A background of -1 leaves the controls bar colour unchanged.
		if( backgroundColor != -1 ) {
			toolbarColor = backgroundColor;
			LinearLayout controls = ( LinearLayout ) findViewById( R.id.music_controls );
			if( controls != null ) {
				controls.setBackgroundColor( toolbarColor );
			}
		}
		// A text colour of -1 makes applyThemeColors fall back to the toolbar theme.
		applyThemeColors( textColor );
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Saves the first fully visible row, and the playlist's playback state and current index, in
	 * the activity's own preferences; refreshList reads listIndex back to restore the scroll.
	 */
	private void savePlaybackState()
	{
		if( layoutManager != null ) {
			// With no fully visible row, NO_POSITION is stored as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( listIndex == RecyclerView.NO_POSITION ) listIndex = 0;
			SharedPreferences prefs = getPreferences( 0 );
			if( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null ) {
					editor.putInt( "listIndex", listIndex );
					// Track and state are written only when a playlist exists; the row index is
					// always written.
					if( playlist != null ) {
						PlaybackState state = playlist.playbackState;
						int cacheIndex = playlist.getCurrentIndex();
						editor.putString( "playerState", state.name() );
						editor.putInt( "currentTrack", cacheIndex );
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service is connected, a playlist exists and the service holds the same
	 * playlist. Many callers rely on this to know audioService is non-null.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean isPlayingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
		return isPlayingPlaylist;
	}
	/**
	 * Creates the adapter once and later swaps only its playlist, scrolls to the saved row, and
	 * handles a pending auto-start.
	 */
	private void refreshList()
	{
		if( recyclerView != null ) {
			// The adapter receives cacheService, which may still be null; cacheConnection hands it
			// over once bound.
			if( recyclerView.getAdapter() == null ) {
				recyclerView.setAdapter( new EpisodeListAdapter( this, this, this, playlist, cacheService, R.layout.podcast_list_row_audio148726 ) );
			}
			else {
				EpisodeListAdapter adapter = ( EpisodeListAdapter ) recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.setPlaylist( playlist );
				}
			}
			// The saved row comes from savePlaybackState and defaults to 0.
			SharedPreferences prefs = getPreferences( 0 );
			if( prefs != null ) {
				int listIndex = prefs.getInt( "listIndex", 0 );
				if( layoutManager != null ) {
					layoutManager.scrollToPosition( listIndex );
				}
			}
			// Auto-start plays track 0 only when the service is stopped, or is paused on another
			// playlist, so a paused track of this playlist keeps its place. The flag is cleared
			// either way.
			if( refreshPending && playlist != null && audioService != null ) {
				boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
				// A paused service on this playlist is left paused.
				if( audioService.isStopped() || ( audioService.isPaused() && ! isCurrent ) ) {
					playTrack( 0 );
				}
				refreshPending = false;
			}
		}
	}
	
	/**
	 * Places the current playlist in the manager's static slot and then sends the SAVE intent with
	 * the JSON file name.
	 */
	private void savePlaylist()
	{
		Intent saver = new Intent( "com.valmelio.indo.Audio148726.PlaylistManager.action.SAVE", null, this, Audio148726_PlaylistManager.class );
		saver.putExtra( "com.valmelio.indo.PlaylistManager.extra.FILENAME", "Audio148726_playlist.json" );
		// The slot is filled before the intent is sent.
		Audio148726_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saver );
	}
	/**
	 * Supplies the audio_main layout to the base activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}
	
	/**
	 * Reacts to cache broadcasts: finished or already-cached downloads that asked for autoplay
	 * start playing, and a load of this activity's cache file starts CacheUpdateTask. Every
	 * broadcast it receives redraws the list.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@SuppressWarnings( "deprecation" )
		public AudioCacheServiceReceiver()
		{
			super();
		}
		
		@Override
		public void onReceive( Context context, final Intent intent )
		{
			// Only actions registered in onStart arrive here, and the final redraw applies to all
			// of them.
			String action = intent.getAction();
			if( "com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals( action ) || "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
				// A download asked for with autoplay plays once it is in the cache.
				int index = playlist != null ? playlist.indexOfUri( intent.getStringExtra( "com.valmelio.indo.extra.FROM_URI" ) ) : -1;
				// Plays only tracks found in the current playlist and only when AUTOPLAY was set
				// in the download request.
				if( index != -1 && intent.getBooleanExtra( "com.valmelio.indo.extra.AUTOPLAY", false ) ) {
					playTrack( index );
				}
			}
			else if( "com.valmelio.indo.AudioCache.broadcast.LOADED".equals( action ) && "Audio148726_cache.dat".equals( intent.getStringExtra( "com.valmelio.indo.extra.FILENAME" ) ) ) {
				// Started only for this activity's cache file, so loads of other cache files do
				// not trigger it.
				cacheTask = new CacheUpdateTask();
				cacheTask.execute();
			}
			// Redraws so the rows show the new download or cache state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
		
	};
	
	/**
	 * Reacts to playback broadcasts, but only while the service holds this playlist. State changes
	 * update the title, controls, blinking and seek bar; position, now-playing text and error
	 * broadcasts update the seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@SuppressWarnings( "deprecation" )
		public AudioServiceReceiver()
		{
			super();
		}
		
		@Override
		public void onReceive( Context context, final Intent intent )
		{
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored entirely.
			if( isPlayingPlaylist() ) {
				if( "com.valmelio.indo.broadcast.STATE_CHANGED".equals( action ) ) {
					String newState = intent.getStringExtra( "com.valmelio.indo.extra.STATE" );
					intent.getIntExtra( "com.valmelio.indo.extra.PLAYER_TYPE", 0 );
					// The state arrives as the name of a PlaybackState constant.
					switch( PlaybackState.valueOf( newState ) ) {
					// Preparing shows the new title, switches to pause, stops blinking and resets
					// the time to 0:00.
					case Preparing:
						if( audioService != null ) {
							String title = audioService.getNowPlayingText();
							setTrackTitle( title );
						}
						updateControls( true );
						if( blinker != null && currentTimeView != null ) {
							blinker.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						if( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					// Playing refreshes the seek bar, which restarts the one-second updater, and
					// stops blinking.
					case Playing:
						updateSeekBar();
						updateControls( true );
						if( blinker != null && currentTimeView != null ) {
							blinker.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						break;
					// Paused switches to play and starts blinking the current time.
					case Paused:
						updateControls( false );
						if( blinker != null ) {
							blinker.start();
						}
						break;
					// Stopped resets the seek bar and time, switches to play, stops blinking and
					// blanks the title unless it shows no_track.
					case Stopped:
						if( seekBar == null ) {
							seekBar = ( SeekBar ) findViewById( R.id.seekbar );
						}
						if( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						updateControls( false );
						if( blinker != null && currentTimeView != null ) {
							blinker.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						// The no_track placeholder stays; any other title is cleared.
						if( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else if( "com.valmelio.indo.broadcast.POSITION_CHANGED".equals( action ) ) {
					// Position broadcasts move the bar and time text only when the bar has been
					// found.
					if( seekBar != null ) {
						int position = intent.getIntExtra( "com.valmelio.indo.extra.SEEK_POSITION", 0 );
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.formatTime( position ) );
					}
				}
				else if( "com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
					// Empty text becomes no_track. Non-empty text that arrives while the service
					// is stopped, and while the title shows something other than no_track, becomes
					// blank instead.
					String text = intent.getStringExtra( "com.valmelio.indo.extra.NOW_PLAYING_TEXT" );
					if( text == null || text.length() == 0 ) {
						text = getString( R.string.no_track );
					}
					else if( audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
						text = "";
					}
					setTrackTitle( text );
				}
				else if( ! "com.valmelio.indo.broadcast.TRACK_CHANGED".equals( action ) && "com.valmelio.indo.broadcast.ERROR".equals( action ) ) {
					// Error broadcasts show their message in the title line.
					String message = intent.getStringExtra( "com.valmelio.indo.extra.ERROR_MESSAGE" );
					if( message != null ) {
						setTrackTitle( message );
					}
				}
			}
		}
	};
	
	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@SuppressWarnings( "deprecation" )
		public SetRingtoneReceiver()
		{
			super();
		}
		
		@Override
		public void onReceive( Context context, final Intent intent )
		{
			String action = intent.getAction();
			if( ! "com.valmelio.indo.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"com.valmelio.indo.SetRingtoneService.ERROR".equals( action );
			}
		}
	}
	
	/**
	 * Reconciles cache entries with the playlist and player off the UI thread. Downloaded flags
	 * are cleared when caching is unavailable or the file is gone, queued items are downloaded
	 * when auto-download is on, and play states are corrected so that only the service's current
	 * item shows as playing, streaming or paused.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * The outer activity is reached through this field; the task reads its playlist and
		 * services while it runs.
		 */
		Audio148726 audio = Audio148726.this;
		
		CacheUpdateTask()
		{
		}
		
		@Override
		protected final Object doInBackground( Object[] params )
		{
			// Set whenever a cache entry is changed, so onPostExecute redraws only when needed.
			boolean cacheChanged = false;
			if( audio.playlist != null && audio.cacheService != null ) {
				// Both flags are read once per run, not per item.
				boolean isCachingEnabled = StorageUtils.isExternalStorageAvailable();
				boolean isAutoOffline = StorageUtils.isAutoDownloadEnabled();
				// Without a playback service, only the downloaded flags are checked, in the else
				// branch.
				if( audio.audioService != null ) {
					boolean isPlaylistService = audio.playlist.isSamePlaylist( audio.audioService.getPlaylist() );
					// When the service plays another playlist, AudioItem.empty() stands in for its
					// item; isServiceAudio is only acted on together with isPlaylistService.
					AudioItem serviceAudio = isPlaylistService ? audio.audioService.getCurrentItem() : AudioItem.empty();
					AudioItem audioItem;
					String uri;
					int numItems = audio.playlist.size();
					// The loop checks isCancelled on each item, so the cancel in onStop ends it
					// early.
					for( int i = 0; i < numItems && ! isCancelled(); i += 1 ) {
						audioItem = audio.playlist.getItem( i );
						if( audioItem != null ) {
							uri = audioItem.uri;
							boolean isServiceAudio = audioItem.isSameAs( serviceAudio );
							// Only items the cache knows are checked for downloaded state and play
							// state.
							if( audio.cacheService.contains( uri ) ) {
								CacheItem cacheItem = audio.cacheService.getItem( uri );
								if( cacheItem.downloaded ) {
									// An entry counts as expired when caching is unavailable or
									// the file is missing; with caching disabled it expires even
									// if the file still exists.
									boolean expired = ! ( isCachingEnabled && audio.cacheFileExists( uri ) );
									if( expired ) {
										audio.cacheService.setDownloaded( uri, false );
										cacheChanged = true;
									}
								}
								CacheState state = cacheItem.state;
								// A queued item starts downloading, without autoplay, only when
								// auto-download is on and the source is downloadable and not live.
								if( isAutoOffline && state == CacheState.QUEUED ) {
									if( audioItem.isDownloadable() ) {
										if( ! audioItem.source.isLive() ) {
											audio.cacheService.downloadItem( audioItem.uri, false, false );
										}
									}
								}
								else if( state == CacheState.PLAYING || state == CacheState.STREAMING ) {
									// A PLAYING or STREAMING mark on any item other than the
									// service's current one is reset to STOPPED.
									if( ! isPlaylistService || ! isServiceAudio ) {
										audio.cacheService.setStatus( uri, CacheState.STOPPED );
										cacheChanged = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the live player state, whether or not the cache already knew it.
							if( isPlaylistService && isServiceAudio ) {
								boolean isPlayingOrStreaming = audio.audioService.isPlaying();
								if( isPlayingOrStreaming ) {
									boolean isStream = audio.audioService.isStreaming();
									if( isStream ) {
										audio.cacheService.setStatus( uri, CacheState.STREAMING );
										cacheChanged = true;
									}
									else {
										audio.cacheService.setStatus( uri, CacheState.PLAYING );
										cacheChanged = true;
									}
								}
								else if( audio.audioService.isPaused() ) {
									audio.cacheService.setStatus( uri, CacheState.PAUSED );
									cacheChanged = true;
								}
							}
						}
					}
				}
				else {
					// Same downloaded-flag check as above, without any play-state handling.
					int numItems = audio.playlist.size();
					for( int i = 0; i < numItems && ! isCancelled(); i += 1 ) {
						AudioItem item = audio.playlist.getItem( i );
						if( item != null ) {
							String uri = item.uri;
							if( audio.cacheService.contains( uri ) ) {
								CacheItem cacheItem = audio.cacheService.getItem( uri );
								if( cacheItem.downloaded ) {
									boolean expired = ! ( isCachingEnabled && audio.cacheFileExists( uri ) );
									if( expired ) {
										audio.cacheService.setDownloaded( uri, false );
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}
			// The flag is boxed, because the raw AsyncTask passes its result as an Object.
			Boolean boolCacheChanged = new Boolean( cacheChanged );
			return boolCacheChanged;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * Redraws the list when the run changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute( Object result )
		{
			boolean cacheChanged = ( ( Boolean ) result ).booleanValue();
			// A cancelled task does not touch the list.
			if( ! isCancelled() ) {
				if( audio.recyclerView != null ) {
					if( cacheChanged ) {
						RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	/**
	 * Reacts to playlist manager broadcasts. A loaded or expanded playlist replaces the
	 * activity's, gets the stored modes, is synced with and handed to the service, and is shown. A
	 * missing saved playlist starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@SuppressWarnings( "deprecation" )
		public PlaylistManagerReceiver()
		{
			super();
		}
		
		@Override
		public void onReceive( Context context, final Intent intent )
		{
			String action = intent.getAction();
			// A loaded playlist is also saved again and refreshes the seek bar and blinking.
			if( "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Decided before the playlist is replaced: true when the service has no playlist
				// or holds the same playlist as the current one, and false without a service.
				boolean isPlaylistService = audioService != null;
				if( isPlaylistService && audioService.getPlaylist() != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					isPlaylistService = servicePlaylist.isSamePlaylist( playlist );
				}
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				// The manager publishes its result through this static slot.
				Playlist newPlaylist = Audio148726_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs after the field is replaced, so inside it playlist and
					// newPlaylist are the same object.
					syncPlaylist( playlist );
					refreshList();
					updateShuffleIndicator( loadShuffleMode() );
					updateRepeatIndicator( loadRepeatMode() );
					// Saving the loaded list again writes it with the stored modes and synced
					// index.
					savePlaylist();
					// The service receives the new instance only if it held this playlist, or
					// none, before the replacement.
					if( isPlaylistService ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 0;
					}
					updateSeekBar();
					if( audioService != null && isPlayingPlaylist() ) {
						if( audioService.getPlaybackState() == PlaybackState.Paused ) {
							if( blinker != null ) {
								blinker.start();
							}
						}
					}
				}
			}
			else if( "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// No usable saved copy exists, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if( "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				// Same handling as PLAYLIST_LOADED, without saving (the manager saves after
				// expanding) and without the seek bar refresh; the spinner is hidden at the end.
				boolean isPlaylistService = audioService != null;
				if( isPlaylistService && audioService.getPlaylist() != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					isPlaylistService = servicePlaylist.isSamePlaylist( playlist );
				}
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio148726_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist( playlist );
					refreshList();
					updateShuffleIndicator( loadShuffleMode() );
					updateRepeatIndicator( loadRepeatMode() );
					if( isPlaylistService ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 0;
					}
				}
				// Hidden even when no playlist was delivered, so the spinner never stays on after
				// an expansion finishes.
				hideRefreshAction();
			}
			else if( ! "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) && "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// Only the ERROR_EXPANDING status acts, by hiding the spinner; other statuses are
				// ignored.
				String status = intent.getStringExtra( "com.valmelio.indo.PlaylistManager.extra.STATUS" );
				if( status != null ) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch( playlistStatus ) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
		
		/**
		 * When the service's playlist is the same playlist but not equal to the activity's, the
		 * new playlist's current index is moved to the track the service is playing. The service's
		 * playback state is copied, and the new playlist is handed to the service.
		 */
		private void syncPlaylist( Playlist newPlaylist )
		{
			if( audioService != null ) {
				if( newPlaylist != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if( servicePlaylist != null ) {
						Playlist.isDebugEnabled();
						// An equal playlist needs no index change and goes straight to copying the
						// state.
						if( ! servicePlaylist.isEqualTo( playlist ) ) {
							if( ! servicePlaylist.isSamePlaylist( newPlaylist ) ) {
								return;
							}
							// The service's index is kept if the new playlist has the same item
							// there. Otherwise the playing item is searched for by item, then by
							// uri. For example, a service at index 3 playing "b.mp3", with "b.mp3"
							// at index 5 in the new list, moves the current index to 5.
							int targetIndex = servicePlaylist.getCurrentIndex();
							// targetIndex -1 means the service has no current position, so the
							// search runs instead.
							if( targetIndex == -1 || ! AudioItem.isSameItem( newPlaylist.getItem( targetIndex ), audioService.getCurrentItem() ) ) {
								AudioItem playing = audioService.getCurrentItem();
								if( playing != null ) {
									targetIndex = newPlaylist.indexOf( playing );
									if( targetIndex == - 1 ) {
										targetIndex = newPlaylist.indexOfUri( playing.uri );
									}
								}
								else {
									targetIndex = -1;
								}
							}
							// A track not found in the new list (-1) leaves its current index
							// unchanged.
							if( newPlaylist.isValidIndex( targetIndex ) ) {
								newPlaylist.setCurrentIndex( targetIndex );
							}
						}
						// The service's live state is copied, so savePlaybackState and the list
						// show what is really playing.
						PlaybackState playbackState = audioService.getPlaybackState();
						newPlaylist.playbackState = playbackState;
					}
					// Reached when the playlists are equal, when the index was synced, or when the
					// service had no playlist; a different service playlist returns earlier and is
					// left alone.
					audioService.setPlaylist( newPlaylist );
					audioService.playerType = 0;
				}
			}
		}
		
	}
}
