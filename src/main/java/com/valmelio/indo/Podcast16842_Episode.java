/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, rewind, delete or share it. onStart loads the playlist and track, binds
 * AudioService and AudioCacheService and registers three broadcast receivers; onStop saves the
 * cache, unbinds and unregisters. The playback and cache services hold the real state, and this
 * activity mirrors it through its connection callbacks, the receivers and a one-second seek bar
 * updater. trackIndex is the shared key: getCurrentFilePath turns playlist plus trackIndex into
 * the episode URI, and every receiver ignores broadcasts whose file does not match it.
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

import com.valmelio.indo.AudioService.PlaybackState;
import com.valmelio.indo.CacheItem.CacheState;

import java.util.Date;

/** 
* Activity for playing, pausing and downloading a single podcast episode.
* An AudioService instance is started if one is not already. Control is through a media controller
* UI. State is recorded in the service.
*/
  
public class Podcast16842_Episode extends AndromoActivity
{
	/**
	 * Starts at -1 as a "not yet resolved" marker; onCreate replaces it with the id that
	 * ActivityIds returns for this podcast, and loadTrack later hands it back to
	 * ActivityIds.getName.
	 */
	int themeColor = -1;       // Id of this activity, resolved in onCreate.
    /**
     * Position of the shown episode inside playlist, or -1 while none is loaded. Only loadTrack
     * assigns it from a valid item, except onCreate, which restores it from the saved "Track"
     * value before any item is checked.
     */
    private int trackIndex = -1;
    /**
     * Static, so every instance shares one checker; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker ();

	/**
	 * Static switch that gates the download entries in both the context menu and
	 * onPrepareOptionsMenu; with it false neither menu offers a download.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Read once in onCreateOptionsMenu: true pins the share action to the toolbar with its icon,
	 * false removes the share item entirely.
	 */
	private boolean shareEnabled = true;
	/**
	 * Play, pause and the buttons container are looked up lazily and reused;
	 * updatePlayPauseButtons swaps which of the first two is visible and which listener the
	 * container gets.
	 */
	private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    /**
     * Time and status views are resolved on first use by their setters; statusText is nulled in
     * onStop so it is looked up again after a restart.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
	/**
	 * Download progress bar, found lazily by the receivers, shown only while a download with a
	 * known total size is still below that total.
	 */
	private ProgressBar downloadProgress;
    private TextView statusText;
    /**
     * Shared between syncSeekBar, the updater runnable and several handlers; onStop nulls it so
     * the next syncSeekBar call looks it up again and attaches a fresh listener.
     */
    private SeekBar seekBar;
    /**
     * Drives the blinking of the current time text through the runnable built in the constructor.
     */
    private BlinkTimer blinkController;
    /**
     * Created in the constructor without an explicit looper, so it posts to the thread that built
     * the activity; used only for the delayed status restore after a delete.
     */
    private Handler handler;
    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu exists, so
     * every updater checks them before use.
     */
    private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

    /**
     * Phase of the blink cycle; each timer tick shows or hides the time text according to this
     * flag and then flips it.
     */
    private boolean blinkOn;
    /**
     * Chosen play mode for the Play button and the plain play context item; onStart overwrites it
     * with PodcastPreferences.getDefaultPlayMode.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM; // default until we query the preferences
    /**
     * The episode list this screen walks through; it comes from Podcast16842_PlaylistManager, or
     * is swapped for the service's own instance when isSamePlaylist reports both describe the same
     * list.
     */
    private Playlist playlist;

    /**
     * "Binding" is set when bindService is called and "Bound" when the connection arrives; onStart
     * binds only when both are false, so a pending bind is not issued twice, and onStop clears
     * both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private AudioService audioService;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;

    /**
     * Receivers are non-null exactly while registered: onStart creates and registers each only if
     * null, and onStop unregisters and nulls it.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Background colour received from the toolbar swatch, applied to the controls and header
     * layouts.
     */
    private int toolbarColor;
    /**
     * Colour used for the play and pause icons and the time, status, track and date texts;
     * applyToolbarColor resolves and applies it.
     */
    private int tintColor;

	// ---------------------------------------------------------------------------------------------
    public Podcast16842_Episode ()
    {
        // The handler, listeners and blink timer are built in the constructor so they exist before
        // onCreate registers click listeners on the buttons.
        handler = new Handler ();
        // Placeholder tint; applyToolbarColor(-1) at the end of onCreate replaces it with the
        // toolbar theme's text colour when that attribute resolves.
        tintColor = 0xdfffffff;
        playClickListener = new PlayClickListener ();
        pauseClickListener = new PauseClickListener ();
        // Blink tick: with blinkOn false the time text is hidden and the flag becomes true, so the
        // next tick shows it again, giving alternate hidden and visible phases.
        blinkController = new BlinkTimer (new Runnable ()
        {
            public void run ()
            {
                // Ticks before the time text has been looked up change nothing and leave blinkOn
                // as it is.
                if (currentTimeText != null) {
                    if (blinkOn) {
                        currentTimeText.setVisibility (View.VISIBLE);
                    } else {
                        currentTimeText.setVisibility (View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        }
        );
    }

	// ---------------------------------------------------------------------------------------------

    protected String getActivityTitleForAnalytics ()
    {
        // Title reported to analytics, taken from the podcast's activity title string.
        return getString (R.string.Podcast16842_activity_title);
    }

	// ---------------------------------------------------------------------------------------------

    private final class PlayClickListener implements View.OnClickListener 
	{
        public final void onClick (View v) 
		{
            // Uses the preference-based mode read in onStart, so the button either streams or
            // downloads-then-plays per user settings.
            playEpisode (playbackMode);
			getActivityTitleForAnalytics();
        }
    }
    
	// ---------------------------------------------------------------------------------------------

    private final class PauseClickListener implements View.OnClickListener 
	{
        public final void onClick (View v) 
		{
            // Pauses only when the service is currently on this playlist and track; see
            // pausePlayback.
            pausePlayback ();
        }
    }

	// ---------------------------------------------------------------------------------------------
    
    protected boolean getHandleCustomWindowColor ()
    {
        // Returning false leaves the window colour to the default handling of the base activity.
        return false;
    }

	// ---------------------------------------------------------------------------------------------
	
    protected String getActivityTypeForAnalytics ()
    {
        // Fixed activity type label for analytics.
        return "Podcast Episode";
    }

	// ---------------------------------------------------------------------------------------------

    protected boolean isToolbarEnabled ()
    {
        return true;
    }

	// ---------------------------------------------------------------------------------------------

    public void onBackPressed ()
    {
        // Finishes the activity before delegating the back press to the superclass.
        finish ();
        super.onBackPressed ();
    }
    
	// ---------------------------------------------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection () 
    {
        // Called once the audio service binds; the service object is read from the binder's
        // serviceReference, and a null result leaves the bound flag false so nothing below runs.
        public final void onServiceConnected (ComponentName className, IBinder service) 
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get ();

            if (audioService != null) 
			{
                audioServiceBound = true;
                // Seek bar is synced before the playlists are reconciled, so it shows the service
                // position from the first moment the connection exists.
                syncSeekBar ();
                // Four cases: the service has no or an empty playlist, so ours is installed; same
                // list, so we adopt the service's instance to share its current index and state;
                // different list while Preparing, Playing or Paused, so the service is left alone;
                // different list while idle, so ours replaces it.
                if (playlist != null) 
				{
                    Playlist plist = audioService.getPlaylist ();
                    if ((plist == null) || (plist.size () == 0)) 
					{
                        audioService.setPlaylist (playlist);
                        // Player type 2 is the same value this activity sends in PLAYER_TYPE
                        // extras and requires in STATE_CHANGED and TRACK_CHANGED broadcasts.
                        audioService.playerType = 2;
                    }
                    else if (playlist.isSamePlaylist (plist)) 
					{
                        playlist = plist;
                    }
                    else 
					{
                        if ((plist.playbackState == AudioService.PlaybackState.Preparing) || 
							(plist.playbackState == AudioService.PlaybackState.Playing) || 
							(plist.playbackState == AudioService.PlaybackState.Paused)) 
						{
                            ;       // Do nothing
                        }
                        else 
						{
                            audioService.setPlaylist (playlist);
                            audioService.playerType = 2;
                        }
                    }
                    // Menu visibility depends on whether the service now shares our playlist, so
                    // the options menu is rebuilt.
                    supportInvalidateOptionsMenu ();
                    if (audioService != null) {
                        // If the service is paused on exactly the episode shown here, blinking
                        // stops so the time text is shown steadily instead of flashing.
                        if ((playlist.getCurrentIndex () == trackIndex) && 
							(audioService.playbackState == AudioService.PlaybackState.Paused)) 
						{
                            AudioItem item = playlist.getCurrentItem ();
                            if (item != null) 
							{
                                if (item.isSameAs (audioService.getCurrentItem ())) 
								{
                                    stopBlinking ();
                                }
                            }
                        }
                    }
                }
                else 
				{
                    // Without a playlist of our own, the service's playlist is adopted only when
                    // it is non-empty, uses player type 2 and was created by this class, matched
                    // by full class name or by containing the stored name fragment; the view then
                    // jumps to the service's current track.
                    Playlist plist = audioService.getPlaylist ();
                    if ((plist != null) && (plist.size () > 0) && 
						(audioService.getPlayerType () == 2)) 
					{
                        String clsn = getClass ().getName ();
                        if (clsn.equals (plist.className) || clsn.contains (plist.classNameFragment)) 
						{
                            playlist = plist;
                            loadTrack (playlist.getCurrentIndex ());
                        }
                    }
                }
            }
        }

        public final void onServiceDisconnected (ComponentName className) 
        {
            // The system dropped the service; clearing the reference makes every later call fall
            // back to the intent-based paths.
            audioServiceBound = false;
            audioService = null;
        }
    };

	// ---------------------------------------------------------------------------------------------

    private ServiceConnection audioCacheConnection = new ServiceConnection () 
    {
        public void onServiceConnected (ComponentName class_name, IBinder service) 
        {
            // Cache service bound; the flag is set before the null check, so it stays true even
            // when the reference is empty.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get ();
            audioCacheBound = true;
            if (audioCacheService != null) 
			{
                // Selects this podcast's cache file before any status or progress query; saveCache
                // in onStop and the LOADED filter use the same name.
                audioCacheService.switchCache ("Podcast16842_cache.dat");
                if (playlist != null) 
				{
                    AudioItem item = playlist.getItem (trackIndex);
                    if (item != null) 
					{
                        // Shows the episode's cache status, then restores its saved position only
                        // when the audio service is not on this track, since syncSeekBar already
                        // shows the live position in that case.
                        refreshCacheStatus (item.uri);
                        if (audioService != null) 
						{
                            Playlist plist = audioService.getPlaylist ();
                            boolean playing = false;
                            if (playlist.isSamePlaylist (plist)) 
							{
                                playing = (audioService.currentTrackIndex == trackIndex);
                            }
                            if (!playing) 
							{
                                updateCachedProgress (item.uri);
                            }
                        }
                        else 
						{
                            updateCachedProgress (item.uri);
                        }
                    }               
                    // Download, cancel and delete items depend on cache state, which was not known
                    // until now.
                    updateDownloadMenuItems ();
                }
            }
        }

        public void onServiceDisconnected (ComponentName class_name) 
        {
            // Losing the cache service makes the menus hide their download items on the next
            // update.
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

	// ---------------------------------------------------------------------------------------------

    public void onCreate (Bundle savedInstanceState)
    {
        // Resolves the playback controls, wires their click listeners and registers each for the
        // long-press context menu.
        super.onCreate (savedInstanceState);  
        setToolbarTitle (R.string.Podcast16842_activity_title);
        if (playButton == null) 
		{
            playButton = (ImageButton) this.findViewById (R.id.play);
        }
        if (playButton != null) 
		{
            playButton.setOnClickListener (playClickListener);
            registerForContextMenu (playButton);
        }
        if (pauseButton == null) 
		{
            pauseButton = (ImageButton) this.findViewById (R.id.pause);
        }
        if (pauseButton != null) 
		{
            pauseButton.setOnClickListener (pauseClickListener);
            registerForContextMenu (pauseButton);
        }
        if (buttonsView == null) 
		{
            buttonsView = this.findViewById (R.id.buttons);
        }
        if (buttonsView != null) 
		{
            registerForContextMenu (buttonsView);
        }
        // Resolved only once per instance; -1 marks it as not yet looked up.
        if (themeColor == -1) 
		{
            int id = ActivityIds.getId (this, "com.valmelio.indo.Podcast16842");
            themeColor = id;
        }
        // A restored instance gets its track index back; the track is loaded here only if a
        // playlist is already present, otherwise onStart loads it.
        if (savedInstanceState != null) 
		{
            int index = savedInstanceState.getInt ("Track");
            trackIndex = index;
            if ((playlist != null) && (trackIndex != -1)) 
			{
                loadTrack (trackIndex);
            }
        }
        // Only when a playlist exists but no track was restored does the launching intent's
        // TRACK_INDEX get used, loading the manager's current playlist first.
        if ((playlist != null) && (trackIndex == -1)) 
		{
            Intent intent = getIntent ();
            if (intent != null) 
			{
                int index = intent.getIntExtra ("TRACK_INDEX", -1);
                playlist = Podcast16842_PlaylistManager.getCurrentPlaylist ();
                loadTrack (index);
            }
        }
        // Banner ad goes into the content ad container from the layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, contentAdLayout);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		// Passing -1 asks applyToolbarColor to take the tint from the toolbar theme.
		applyToolbarColor (-1);
    }
    
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) 
	{
        // Nothing extra to restore; trackIndex is already read from the bundle in onCreate.
        super.onRestoreInstanceState (savedInstanceState);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        // Items are offered only when the cache service is bound and a playlist exists. Items that
        // are local, non-downloadable or already downloaded get play, pause and stop; remote items
        // still to download get download, stream, pause and stop choices. Rewind and delete are
        // added in both cases.
        super.onCreateContextMenu (menu, v, menuInfo);
        if (menu != null) 
		{
            menu.setHeaderTitle (R.string.audio_context_menu_title);
            if ((audioCacheService != null) && (playlist != null)) 
			{
                AudioItem item = playlist.getItem (trackIndex);
                if ((item == null) || !item.isDownloadable () || 
					audioCacheService.isDownloaded (getCurrentFilePath ())) 
				{
                    if (audioService != null) 
					{
						// Play is shown unless this track is the one the service is actively
						// playing; 15 is the play id handled in onContextItemSelected.
						if (!isCurrentTrackActive () || 
							!audioService.isPlaying ()) 
						{
                            addMenuItem (menu, 15, R.string.audio_context_menu_play);
                        }
						if (isCurrentTrackActive () && 
							audioService.isPlaying ()) 
                        {
                            addMenuItem (menu, OPTION_PAUSE, R.string.audio_context_menu_pause);
                        }
						// Stop appears when the service is on this track and is either playing or
						// paused.
						if (isCurrentTrackActive () && 
							(audioService.isPlaying () || audioService.isPaused ())) 
                        {
                            addMenuItem (menu, OPTION_STOP, R.string.audio_context_menu_stop);
                        }
					}
					else 
					{
						// With no audio service isCurrentTrackActive is false, so the first clause
						// short-circuits and play is added without touching audioService.
						if (!isCurrentTrackActive () || 
							!audioService.isPlaying ()) 
						{
                            addMenuItem (menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                else 
				{
                    if (downloadsEnabled) 
					{
                        // Download and download-and-play appear only while the item is not queued,
                        // downloading, downloaded or playing, as judged by canDownload.
                        if (canDownload (getCurrentFilePath ())) 
						{
                            addMenuItem (menu, OPTION_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                            addMenuItem (menu, OPTION_DOWNLOAD, R.string.audio_context_menu_download);
                        }
					}
                    if (isDownloading (getCurrentFilePath ())) 
					{
                        addMenuItem (menu, OPTION_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }
					// Streaming is offered only when the cache status is none of STREAMING,
					// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; e.g. a CANCELLED item can be
					// streamed again.
					boolean enabled = false;
					String filePath = getCurrentFilePath ();
					if (audioCacheService != null) 
					{
						CacheItem.CacheState status = audioCacheService.getStatus (filePath);
                        if ((status != CacheItem.CacheState.STREAMING) && 
							(status != CacheItem.CacheState.DOWNLOADING) && 
							(status != CacheItem.CacheState.DOWNLOADED) && 
							(status != CacheItem.CacheState.PLAYING) && 
							(status != CacheItem.CacheState.PAUSED)) 
						{
                            enabled = true;
                        }
                    }
					if (enabled) 
					{
                        addMenuItem (menu, OPTION_STREAM, R.string.audio_context_menu_stream);
                    }
                    if (audioService != null) 
					{
						if (isCurrentTrackActive () && 
							audioService.isPlaying ()) 
						{
                            addMenuItem (menu, OPTION_PAUSE, R.string.audio_context_menu_pause);
                        }
						if (isCurrentTrackActive () && 
							(audioService.isPlaying () || audioService.isPaused ())) 
                        {
                            addMenuItem (menu, OPTION_STOP, R.string.audio_context_menu_stop);
                        }
					}
                }
                // Rewind is worthwhile only when the seek bar is past the start.
                if ((seekBar != null) && (seekBar.getProgress () > 0)) 
				{
                    addMenuItem (menu, OPTION_REWIND, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when a downloaded copy exists in the cache.
                if (audioCacheService.isDownloaded (getCurrentFilePath ())) 
				{
                    addMenuItem (menu, OPTION_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) 
    {
        // Every case returns true except the default, which reports whatever the superclass
        // decides.
        boolean done = true;
        switch (item.getItemId ()) 
		{
            case OPTION_PAUSE:
                {
                    if (isCurrentTrackActive ()) 
					{
                        pausePlayback ();
                    }
                    break;
                }
            case OPTION_STOP:
                {
                    // Stop is sent as an intent to the service, and only when it is running this
                    // playlist, so another player's playback is not interrupted.
                    if (isPlayingPlaylist ()) 
					{
                        Intent service = new Intent ("com.valmelio.indo.audio.action.STOP", null, getApplicationContext (), AudioService.class);
                        startService (service);
                    }
                    break;
                }
            case OPTION_DOWNLOAD:
                {
                    // When the cache service is bound the download is started directly; otherwise
                    // the same request goes as an intent, with FROM_URI naming the episode and
                    // AUTOPLAY false.
                    if (audioCacheService != null) 
					{
                        audioCacheService.downloadItem (getCurrentFilePath (), false, false);
                    }
                    else 
					{
                        Intent service = new Intent ("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                        service.putExtra ("com.valmelio.indo.extra.FROM_URI", getCurrentFilePath ());
                        service.putExtra ("com.valmelio.indo.extra.AUTOPLAY", false);
                        startService (service);
                    }
                    break;
                }
            case OPTION_REWIND:
                {
					// Seeks the service to zero and clears stored progress for the playlist's
					// current item; the visible bar is reset only if that item is the one shown
					// here.
					if (isPlayingPlaylist ()) 
					{
						audioService.seekTo (0);
						if (audioCacheService != null) 
						{
							if (playlist != null) 
							{
								AudioItem currentItem = playlist.getCurrentItem ();
								if (currentItem != null) 
								{
									audioCacheService.setProgress (currentItem.uri, 0);
								}
							}
						}
						if (getSeekBar () != null) 
						{
							if (isCurrentTrackActive ()) 
							{
								seekBar.setProgress (0);
								setCurrentTime ("0:00");
							}
						}
					}
                    break;
                }
            case OPTION_DELETE:
                {
                    if (audioCacheService != null) 
					{
                        audioCacheService.deleteItem (getCurrentFilePath ());
                    }
                    else 
					{
                        Intent service = new Intent ("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
                        service.putExtra ("com.valmelio.indo.extra.FROM_URI", getCurrentFilePath ());
                        startService (service);
                    }
                    break;
                }
            // Same value as OPTION_STREAM: streams the episode regardless of the preferred mode.
            case 14:
                {
                    playEpisode (PlaybackMode.STREAM);
					getActivityTitleForAnalytics();
                    break;
                }
            case 15:
                {
                    // Plain play uses the mode from preferences.
                    playEpisode (playbackMode);
					getActivityTitleForAnalytics();
                    break;
                }
            case OPTION_CANCEL_DOWNLOAD:
                {
                    if (audioCacheService != null) 
					{
                        // Cancel needs the bound cache service; without it the choice does
                        // nothing.
                        audioCacheService.cancelDownload (getCurrentFilePath ());
                    }
                    break;
                }
            case OPTION_DOWNLOAD_AND_PLAY:
                {
                    if (audioCacheService != null) 
					{
                        // AUTOPLAY true here means the DOWNLOADED broadcast handled in
                        // AudioCacheServiceReceiver starts playback once the file is cached.
                        audioCacheService.downloadItem (getCurrentFilePath (), false, true);
                    }
                    else 
					{
                        Intent service = new Intent ("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                        service.putExtra ("com.valmelio.indo.extra.FROM_URI", getCurrentFilePath ());
                        service.putExtra ("com.valmelio.indo.extra.AUTOPLAY", true);
                        startService (service);
                    }
                    getActivityTitleForAnalytics();
                    break;
                }
            default:
                {
                    done = super.onContextItemSelected (item);
                    break;
                }
        }
        return done;
    }

	// ---------------------------------------------------------------------------------------------

    private static void addMenuItem (ContextMenu menu, int option, int text)
    {
        // Adds an item only if its id is not already in the menu, so ids that several branches may
        // add, such as pause or stop, appear once.
        MenuItem optionsMenuItem = menu.findItem (option);
        if (optionsMenuItem == null) 
		{
            menu.add (0, option, 0, text);
        }
    }

	// ---------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu (Menu menu) 
    {
        // Inflates the options menu and keeps references to the items whose visibility later
        // changes with cache and playback state.
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem (R.id.goto_current_track);
        downloadItem = menu.findItem (R.id.download);
        cancelDownloadItem = menu.findItem (R.id.cancel_download);
        deleteItem = menu.findItem (R.id.delete);
        if (shareEnabled) 
		{
            MenuItem menuItem = menu.findItem (R.id.share);
            if (menuItem != null) 
			{
                menuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) 
				{
                    menuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else 
		{
            menu.removeItem (R.id.share);
        }
        return super.onCreateOptionsMenu (inflater, menu, true);
    }

	// ---------------------------------------------------------------------------------------------

    @Override 
    protected void onNewIntent (Intent intent)
    {
        // A new launch intent replaces the current one; the manager's current playlist is adopted
        // if present, and the track changes only when TRACK_INDEX is given.
        if (intent != null) 
		{
            setIntent (intent);
            Playlist plist = Podcast16842_PlaylistManager.getCurrentPlaylist ();
            if (plist != null) 
			{
                playlist = plist;
            }       
            int ndx = intent.getIntExtra ("TRACK_INDEX", -1);
            if (ndx != -1) 
			{
                loadTrack (ndx);
            }
        }
    }
    // ---------------------------------------------------------------------------------------------

    private void setTotalTime (String elapsed)
    {
        // Looks up the total time view on first use; missing views are ignored.
        if (totalTimeText == null) 
		{
            totalTimeText = (TextView) findViewById (R.id.time_total);
        }
        if (totalTimeText != null) 
		{
            totalTimeText.setText (elapsed);
        }       
    }
 
	// ---------------------------------------------------------------------------------------------

    private void loadTrack (int index)
    {
        // Loads the episode at index only if the playlist has an item there; it fills the header
        // texts, then refreshes cache status, seek bar range, saved position and menus, and
        // finally mirrors the service's playback state.
        if (playlist != null) 
		{
            AudioItem item = playlist.getItem (index);
            if (item != null) 
			{
                trackIndex = index;
                String title = item.title;
				String description = item.description;

				// The date shows as a relative phrase when DateParser understands it, as the raw
				// text when it does not, and is hidden when empty.
				String pubDateText = "";
				if (item.pubDate != null && 
					item.pubDate.length () > 0) 
				{
					Date pubDate = DateParser.parse (item.pubDate);
					Date currentDate = new Date ();
					if (pubDate != null) 
					{
						// Relative span measured from now with one-minute resolution, with
						// abbreviated month and relative wording.
						pubDateText = DateUtils.getRelativeTimeSpanString (pubDate.getTime (), currentDate.getTime (), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString ();
					}
					else 
					{
						pubDateText = item.pubDate;
					}
				}
				String artist = "";
                TextView titleTextView = (TextView) findViewById (R.id.title_text);
                if (titleTextView != null) 
				{
                    titleTextView.setText (title);
                }
                
				TextView trackTextView = (TextView) findViewById (R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) 
				{
                    // The track label is one-based: trackIndex 0 in a 12-item playlist renders
                    // with 1 and 12.
                    String text = getString (R.string.x_of_y, trackIndex + 1, playlist.size ());
                    if (trackTextView != null) 
					{
                        trackTextView.setText (text);
						trackTextView.setVisibility (View.VISIBLE);
                    }
                }
                else 
				{
					if (trackTextView != null) {
                        trackTextView.setVisibility (View.GONE);
                    }
                }
                
				TextView dateTextView = (TextView) findViewById (R.id.date_text);
                if (pubDateText != null && pubDateText.length () > 0) 
				{
                    if (dateTextView != null) 
					{
                        dateTextView.setText (pubDateText);
						dateTextView.setVisibility (View.VISIBLE);
                    }
                }
				else 
				{
					if (dateTextView != null) 
					{
						dateTextView.setVisibility (View.GONE);
                    }
                }
                
				TextView descriptionTextView = (TextView) findViewById (R.id.description_text);
                if (descriptionTextView != null) 
				{
                    // A missing description shows the no_description string instead of leaving the
                    // previous episode's text.
                    if (description != null) 
					{
                        descriptionTextView.setText (description);
                    }
                    else 
					{
                        descriptionTextView.setText (getString (R.string.no_description));
                    }
                }
				
                TextView artistLabel = (TextView) findViewById (R.id.artist_heading);
                View line = findViewById (R.id.artist_line);
                TextView artistTextView = (TextView) findViewById (R.id.artist_text);
                // Heading, divider line and artist text are shown or hidden together; artist is
                // empty at this point, so the hide branch runs.
                if (artist.length () > 0) 
				{
                    if (artistLabel != null) 
					{
                        artistLabel.setVisibility (View.VISIBLE);
                    }
                    if (line != null) 
					{
                        line.setVisibility (View.VISIBLE);
                    }
                    if (artistTextView != null) 
					{
                        artistTextView.setText (artist);
                        artistTextView.setVisibility (View.VISIBLE);
                    }
                }
                else 
				{
                    if (artistLabel != null) 
					{
                        artistLabel.setVisibility (View.GONE);
                    }
                    if (line != null) 
					{
                        line.setVisibility (View.GONE);
                    }
                    if (artistTextView != null) 
					{
                        artistTextView.setVisibility (View.GONE);
                    }
                }
                
                // Order matters: the max is raised before any saved progress is applied, because
                // SeekBar clamps progress to its max; e.g. duration 300 gives max 300000, so a
                // saved 120000 is not cut to the default max.
                refreshCacheStatus (item.uri);
                if (item.duration > 0) 
				{
                    setTotalTime (TimeFormatter.formatDuration (item.duration));
                    if (getSeekBar () != null) 
					{
                        seekBar.setMax (item.duration * 1000);
                    }
                }
                // Saved position from the cache, if any, overrides the bar's current position.
                updateCachedProgress (item.uri);
                               
                updateGotoItem ();
				updateDownloadMenuItems ();

                // Mirrors the service state: Playing syncs and blinks; Paused stops blinking;
                // Stopped resets the bar and blinks; Preparing blinks and shows "buffering" for
                // downloadable items not yet cached.
                if (audioService != null) 
				{
                    updatePlayPauseButtons (audioService.isPlaying ());
                    PlaybackState state = audioService.getPlaybackState ();
                    if (state == PlaybackState.Playing) 
					{
                        syncSeekBar ();
                        startBlinking ();
                        CacheState defaultState = CacheState.PLAYING;
                        // Prefers the cache's own status for this file, using the default only
                        // when the cache reports NONE; e.g. a DOWNLOADED file shows DOWNLOADED
                        // even while playing.
                        CacheState status = resolveCacheState (getCurrentFilePath (), defaultState);
                        if (status != CacheState.NONE) 
						{
                            defaultState = status;
                        }
                        showCacheStatus (defaultState);
                    }
                    else 
					{
                        if (state == PlaybackState.Paused) 
						{
                            stopBlinking ();
                            showCacheStatus (CacheItem.CacheState.PAUSED);
                        }
                        else 
						{
                            if (state == PlaybackState.Stopped) 
							{
                                resetSeekBar ();
                                startBlinking ();
                                CacheState defaultState = CacheItem.CacheState.STOPPED;
                                CacheState status = resolveCacheState (getCurrentFilePath (), defaultState);
                                if (status != CacheState.NONE) 
								{
                                    defaultState = status;
                                }
                                showCacheStatus (defaultState);
                            }
                            else 
							{
                                if (state == PlaybackState.Preparing) 
								{
                                    startBlinking ();
                                    if (playlist != null) 
									{
                                        AudioItem curItem = playlist.getItem (trackIndex);
                                        if (curItem != null && 
											curItem.isDownloadable ()) 
										{
                                            if ((audioCacheService == null) || !audioCacheService.isDownloaded (curItem.uri)) 
                                            {
                                                setStatusMessage (getString (R.string.buffering));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
				getActivityTitleForAnalytics();
				new StringBuilder ("Podcast (").append (ActivityIds.getName (this, themeColor)).append (")");
            }
        }
    }

	// ---------------------------------------------------------------------------------------------

    public void onSaveInstanceState (Bundle outState) 
	{
        super.onSaveInstanceState (outState);
        // trackIndex is saved so onCreate can reload the same episode after recreation.
        outState.putInt ("Track", trackIndex);
    }

    /**
     * Returns the cache's status for the path, or currentStatus when the cache is unbound or
     * reports NONE; e.g. cache NONE with PLAYING gives PLAYING, cache DOWNLOADED with PLAYING
     * gives DOWNLOADED.
     */
    private CacheState resolveCacheState (String defaultPath, CacheItem.CacheState currentStatus)
    {
        CacheState cacheStatus;
        if (audioCacheService != null) 
		{
            cacheStatus = audioCacheService.getStatus (defaultPath);
        }
        else 
		{
            cacheStatus = CacheState.NONE;
        }
        if (cacheStatus == CacheState.NONE) 
		{
            if (currentStatus != CacheState.NONE) 
			{
                cacheStatus = currentStatus;
            }
        }
        return cacheStatus;
    }

	// ---------------------------------------------------------------------------------------------

    private boolean isPlayingPlaylist ()
    {
        // True when the service is bound and holds the same playlist as this screen, whatever
        // track it is on.
        boolean playing = (audioService != null) && (playlist != null) && playlist.isSamePlaylist (audioService.getPlaylist ());

        return playing;
    }
    
	// ---------------------------------------------------------------------------------------------

    private boolean isCurrentTrackActive ()
    {
        // Narrower than isPlayingPlaylist: the service must also be positioned on the track shown
        // here.
        boolean outcome = (audioService != null) && (playlist != null) && playlist.isSamePlaylist (audioService.getPlaylist ()) && (audioService.currentTrackIndex == trackIndex);

        return outcome;
    }

	// ---------------------------------------------------------------------------------------------

    private static final int OPTION_PAUSE = 16;
    /**
     * Context menu ids; they must stay distinct, and 15 is used directly for plain play.
     * OPTION_STREAM has the same value as the literal case 14.
     */
    private static final int OPTION_STOP = 17;
    private static final int OPTION_DOWNLOAD_AND_PLAY = 11;
    private static final int OPTION_DOWNLOAD = 12;
    private static final int OPTION_CANCEL_DOWNLOAD = 13;
    private static final int OPTION_REWIND = 18;
    private static final int OPTION_DELETE = 19;
    private static final int OPTION_STREAM = 14;
    
	// ---------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        /**
         * Handles playback broadcasts. STATE_CHANGED updates controls only for player type 2 when
         * the broadcast's item is this screen's track; otherwise the controls fall back to a
         * stopped look.
         */
        public void onReceive (Context context, Intent intent) 
        {
            String action = intent.getAction ();
            if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals (action)) 
			{
                String statestr = intent.getStringExtra ("com.valmelio.indo.extra.STATE");
                int playerType = intent.getIntExtra ("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra ("com.valmelio.indo.extra.CURRENT_ITEM");
                if ((playerType == 2) && 
					(playlist != null) && 
					(currentItem != null) && 
					(playlist.getCurrentIndex () == trackIndex) && 
					currentItem.isSameAs (playlist.getCurrentItem ())) 
				{
                    // statestr must be a PlaybackState constant name; Enum.valueOf throws for any
                    // other value, including null.
                    PlaybackState state = PlaybackState.valueOf (statestr);
                    updatePlayPauseButtons (state == PlaybackState.Playing);
                    // Same state mapping as the end of loadTrack: blink while playing, stopped or
                    // preparing, steady text while paused.
                    if (state == PlaybackState.Playing) 
					{
                        syncSeekBar ();
                        startBlinking ();
                        CacheState cacheStatus = resolveCacheState (getCurrentFilePath (), CacheItem.CacheState.PLAYING);
                        showCacheStatus (cacheStatus);
                    }
                    else 
					{
                        if (state == PlaybackState.Paused) 
						{
                            stopBlinking ();
                            showCacheStatus (CacheItem.CacheState.PAUSED);
                        }
                        else 
						{
                            if (state == PlaybackState.Stopped) 
							{
                                resetSeekBar ();
                                startBlinking ();
                                CacheState cacheStatus = resolveCacheState (getCurrentFilePath (), CacheItem.CacheState.STOPPED);
                                showCacheStatus (cacheStatus);
                            }
                            else 
							{
                                if (state == PlaybackState.Preparing) 
								{
                                    startBlinking ();
                                    if (playlist != null) {
                                        AudioItem curItem = playlist.getItem (trackIndex);
                                        if ((curItem != null) && curItem.isDownloadable ()) 
										{
                                            if ((audioCacheService == null) || !audioCacheService.isDownloaded (curItem.uri)) 
											{
                                                setStatusMessage (getString (R.string.buffering));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The goto item is refreshed only on Playing, when the service's current index
                    // is settled.
                    if (AudioService.PlaybackState.valueOf (statestr) == AudioService.PlaybackState.Playing) 
                    {
                        updateGotoItem ();
                    }
                }
				else 
				{
                    // Broadcasts about another player type, episode or track reset the seek bar
                    // and show the play button.
                    resetSeekBar ();
                    updatePlayPauseButtons (false);
                    startBlinking ();
                }
            }
            else 
			{
                if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals (action)) 
				{
                    // POSITION_CHANGED for this episode moves the bar, the time text and the
                    // stored progress together, so a later play resumes from the same point.
                    String filePath = intent.getStringExtra ("com.valmelio.indo.extra.FILE");
                    if (isCurrentEpisode (filePath)) 
					{
						int seekPosition = intent.getIntExtra ("com.valmelio.indo.extra.SEEK_POSITION", 0);
						if (getSeekBar () != null) 
						{
							seekBar.setProgress (seekPosition);
							setCurrentTime (TimeFormatter.formatTime (seekPosition));
						}
						if (audioCacheService != null) 
						{
							audioCacheService.setProgress (filePath, seekPosition);
						}
					}
                }
                else 
				{
                    if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) 
					{
                        // Nothing to update for the now playing text
                    }
                    else 
					{
                        if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals (action)) 
						{
                            // Follows the service to its new track only when the index differs,
                            // the service runs this playlist and uses player type 2.
                            int ndx = intent.getIntExtra ("com.valmelio.indo.extra.TRACK_INDEX", -1);
                            if ((ndx != trackIndex) && isPlayingPlaylist () && (audioService.getPlayerType () == 2)) 
							{
                                loadTrack (ndx);
                            }
                        }
                        else 
						{
                            if ("com.valmelio.indo.broadcast.ERROR".equals (action)) 
							{
                                // Playback errors are shown only while the audio service is bound.
                                if (audioService != null) 
								{
                                    showCacheStatus (CacheItem.CacheState.ERROR);
                                }
                            }
                        }
                    }
                }
            }
        }           
    }
    
	// ---------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
        public void onReceive (Context context, Intent intent) 
        {
            String action = intent.getAction ();
            // LOADED matters only for this podcast's cache file; other caches loading leave the
            // menus alone.
            if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals (action)) 
			{
                String cacheName = intent.getStringExtra ("com.valmelio.indo.extra.FILENAME");
                if (cacheName != null) 
				{
                    if (cacheName.equals ("Podcast16842_cache.dat")) 
					{
                        updateDownloadMenuItems ();
                    }
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals (action)) 
			{
				String filePath = intent.getStringExtra ("com.valmelio.indo.extra.FROM_URI");
				// Every file-based branch ignores empty paths and paths of other episodes by
				// comparing with getCurrentFilePath.
				if ((filePath != null) && (filePath.length () > 0)) 
				{
					if (filePath.equals (getCurrentFilePath ())) 
					{
                        updateDownloadMenuItems ();
                    }
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals (action) || 
					 "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action)) 
			{
                String filePath = intent.getStringExtra ("com.valmelio.indo.extra.FROM_URI");
				if ((filePath != null) && 
					(filePath.length () > 0)) 
				{
					if (filePath.equals (getCurrentFilePath ())) 
					{
						if (downloadProgress == null) 
						{
							downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
						}
						if (downloadProgress != null) 
						{
                            downloadProgress.setVisibility (View.GONE);
                        }
                        updateDownloadMenuItems ();
                        boolean autoplay = intent.getBooleanExtra ("com.valmelio.indo.extra.AUTOPLAY", false);
                        if (autoplay) 
						{
                            // Autoplay sends PLAY for this track with player type 2; the cache is
                            // marked PLAYING first so the status text matches immediately.
                            Intent service = new Intent ("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
                            showCacheStatus (CacheItem.CacheState.PLAYING);
                            if ((filePath != null) && (audioCacheService != null) && (playlist != null)) 
							{
                                // -1 means there is no service on this track to ask. In that case
                                // only the status is stored, and the saved progress stays as it was.
                                int position = -1;
                                if (isCurrentTrackActive ()) 
								{
                                    position = audioService.getPosition ();
                                }
								if (position != -1) 
                                {
                                    audioCacheService.setProgressStatus (filePath, position, CacheItem.CacheState.PLAYING);
                                }
								else 
                                {
                                    audioCacheService.setStatus (filePath, CacheState.PLAYING);
                                }
                            }
                            service.putExtra ("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                            service.putExtra ("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                            // Starts and binds or resyncs the audio service; see
                            // startAudioService.
                            startAudioService (service);
                        }
						else 
						{
                            showCacheStatus (CacheItem.CacheState.DOWNLOADED);
                            if ((filePath != null) && (audioCacheService != null) && (playlist != null)) 
							{
                                // Same rule as the autoplay branch, except the stored status is
                                // DOWNLOADED.
                                int position = -1;
                                if (isCurrentTrackActive ()) 
								{
                                    position = audioService.getPosition ();
                                }
								if (position != -1) 
                                {
                                    audioCacheService.setProgressStatus (filePath, position, CacheItem.CacheState.DOWNLOADED);
                                }
								else 
                                {
                                    audioCacheService.setStatus (filePath, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals (action)) 
			{
				// After a delete the "deleted" message stays for 4500 ms, then the status is
				// restored from the playback state or the cache and the menu refreshed; a toast
				// confirms the deletion.
				String filePath = intent.getStringExtra ("com.valmelio.indo.extra.FROM_URI");
				if ((filePath != null) && 
					(filePath.length () > 0)) 
				{
					if (filePath.equals (getCurrentFilePath ())) 
					{
                        setStatusMessage (context.getString (R.string.status_deleted));
                        if (handler != null) 
						{
                            handler.postDelayed (new Runnable ()
                            {
                                public void run ()
                                {
                                    // Playback state wins over cache state: playing or paused is
                                    // shown as such, otherwise the cache's status for the current
                                    // file.
                                    if (audioService != null) 
									{
                                        if (audioService.isPlaying ()) 
										{
                                            showCacheStatus (CacheItem.CacheState.PLAYING);
                                        }
										else {
                                            if (audioService.isPaused ()) 
											{
                                                showCacheStatus (CacheItem.CacheState.PAUSED);
                                            }
											else if (audioCacheService != null) 
											{
                                                showCacheStatus (audioCacheService.getStatus (getCurrentFilePath ()));
                                            }
                                        }
                                    }
									else if (audioCacheService != null) 
									{
                                        showCacheStatus (audioCacheService.getStatus (getCurrentFilePath ()));
                                    }
                                    updateDownloadMenuItems ();
                                }
                            }
                            , 4500);
                        }
                        Toast.makeText (Podcast16842_Episode.this, context.getString (R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show ();
                    }
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals (action)) 
			{
				// A cancelled cache download shows CANCELLED and re-offers the download items.
				String filePath = intent.getStringExtra ("com.valmelio.indo.extra.FROM_URI");
				if ((filePath != null) && 
					(filePath.length () > 0)) 
				{
					if (filePath.equals (getCurrentFilePath ())) 
					{
                        showCacheStatus (CacheState.CANCELLED);
                        updateDownloadMenuItems ();
                    }
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals (action)) 
			{
				String filePath = intent.getStringExtra ("com.valmelio.indo.extra.FROM_URI");
				if ((filePath != null) && 
					(filePath.length () > 0)) 
				{
					// A non-empty error message is shown in the status line; otherwise the generic
					// ERROR label.
					if (filePath.equals (getCurrentFilePath ())) 
					{
						String errorMessage = intent.getStringExtra ("com.valmelio.indo.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && 
							(errorMessage.length () > 0)) 
						{
							setStatusMessage (context.getString (R.string.error_message, errorMessage));
						}
						else 
						{
							showCacheStatus (CacheState.ERROR);
                        }
                        updateDownloadMenuItems ();
                    }
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals (action)) 
			{
				// STATUS_CHANGE carries the path in the FILE extra, not FROM_URI.
				String filePath = intent.getStringExtra ("com.valmelio.indo.extra.FILE");
				if ((filePath != null) && 
					(filePath.length () > 0)) 
				{
					if (filePath.equals (getCurrentFilePath ())) 
					{
						String statestr = intent.getStringExtra ("com.valmelio.indo.extra.STATUS");
						if (statestr != null) 
						{
							// statestr must name a CacheState constant; Enum.valueOf throws on any
							// other text.
							CacheState state = CacheItem.CacheState.valueOf (statestr);
                            showCacheStatus (state);
                            updateDownloadMenuItems ();
                        }
                    }
                }
            }
        }
    }

	// ---------------------------------------------------------------------------------------------

    private void setStatusMessage (String text)
    {
        // Free-form status text, used for buffering, deletion, error and download progress
        // messages.
        if (statusText == null) {
            statusText = (TextView) findViewById (R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText (text);
        }
    }
    
	// ---------------------------------------------------------------------------------------------

    private void showCacheStatus (CacheItem.CacheState state)
    {
        // STOPPED and READY clear the status line; every other state shows its label.
        if (statusText == null) {
            statusText = (TextView) findViewById (R.id.status_text);
        }
        if (statusText != null) 
		{
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) 
			{
                statusText.setText ("");
            }
            else {
                statusText.setText (state.getLabel (this));
            }
        }
    }

	// ---------------------------------------------------------------------------------------------

    private SeekBar getSeekBar ()
    {
        // Returns the cached seek bar, looking it up on first use; null when the layout has none.
        if (seekBar == null) 
		{
            seekBar = (SeekBar) findViewById (R.id.seekbar);
        }
        
		return seekBar;
    }

	// ---------------------------------------------------------------------------------------------

    private void resetSeekBar ()
    {
        // Sets the bar to the start and the time text to "0:00" even if the bar is missing.
        if (seekBar == null) 
		{
            seekBar = (SeekBar) findViewById (R.id.seekbar);
        }
        if (seekBar != null) 
		{
            seekBar.setProgress (0);
        }
        setCurrentTime ("0:00");
    }
    
	// ---------------------------------------------------------------------------------------------

    private void syncSeekBar ()
    {
        // Always re-looks up the seek bar. When the prepared service is on this track, range and
        // position come from the service and the updater is scheduled; otherwise the position
        // saved in the cache is shown. A fresh change listener is attached each call.
        seekBar = (SeekBar) findViewById (R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) 
		{
            boolean playing = false;
            if ((playlist != null) && playlist.isSamePlaylist (audioService.getPlaylist ())) 
			{
                playing = (audioService.currentTrackIndex == trackIndex);
            }
            boolean prepared = audioService.isPrepared ();
            if (prepared && playing) 
			{
                // Max is taken from the service before progress is set so the position is not
                // clamped.
                int duration = audioService.getDuration ();
                seekBar.setMax (duration);
                int position = audioService.getPosition ();
                // Positions of zero or below show the start and "0:00".
                if (position > 0) 
				{
                    seekBar.setProgress (position);
                    setCurrentTime (TimeFormatter.formatTime (position));
                }
				else 
				{
                    seekBar.setProgress (0);
                    setCurrentTime ("0:00");
                }
                duration = audioService.getDuration ();
                if (duration > 0) 
				{
                    setTotalTime (TimeFormatter.formatTime (duration));
                }
				else 
				{
                    setTotalTime ("0:00");
                }
                if (audioService.isPlaying ()) 
				{
                    // First tick of seekBarUpdater, which then reschedules itself every second
                    // while playing.
                    seekBar.postDelayed (seekBarUpdater, 1000);
                }
            }
            else 
			{
                AudioItem item = null;
                if (playlist != null) 
				{
                    item = playlist.getItem (trackIndex);
                }
				if ((audioCacheService != null) && (item != null)) 
				{
                    int position = audioCacheService.getProgress (item.uri);
                    if (position > 0) 
					{
                        seekBar.setProgress (position);
                        setCurrentTime (TimeFormatter.formatTime (position));
                    }
					else 
					{
						seekBar.setProgress (0);
                        setCurrentTime ("0:00");
                    }
                }
				else 
				{
                    // Without cache service or item, only the bar is reset; the time text keeps
                    // its value.
                    seekBar.setProgress (0);
                }
            }
            seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
            {
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags act: the service seeks only if it is on this track, while
                    // the time text and stored progress always follow, so the next play starts at
                    // the dragged point via getSeekPosition.
                    if (fromUser && (audioService != null)) 
					{
                        boolean playing = false;
                        if ((audioService != null) && (playlist != null)) 
						{
                            if (playlist.isSamePlaylist (audioService.getPlaylist ())) 
							{
                                playing = (audioService.currentTrackIndex == trackIndex);
                            }
                        }
                        if (playing) 
						{
                            audioService.seekTo (progress);
                        }
                        setCurrentTime (TimeFormatter.formatTime (progress));
                        if (audioCacheService != null) 
						{
                            String filePath = getCurrentFilePath ();
                            audioCacheService.setProgress (filePath, progress);
                        }
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                    
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            }
            );
            // Here playing means the service is on this track, so the pause button shows only when
            // that track is actually playing.
            updatePlayPauseButtons (audioService.isPlaying () && playing);
        }
    }

	// ---------------------------------------------------------------------------------------------

    private void updateDownloadMenuItems ()
    {
        // Recomputes download, cancel and delete visibility, touches an item only when its state
        // must change, and rebuilds the menu only if something changed.
        boolean result = false;
        if ((audioCacheService != null) && (playlist != null)) 
		{
            boolean streamable = false;
            String filePath = getCurrentFilePath ();
            AudioItem item = playlist.getItem (trackIndex);
            // Streamable means downloadable and not yet cached; download and cancel are both
            // limited to such items.
            if ((item != null) && item.isDownloadable () && 
				!audioCacheService.isDownloaded (filePath)) 
			{
                streamable = true;
            }
            if (downloadItem != null) 
			{
                boolean visible = downloadItem.isVisible ();
                boolean show = false;
                if (streamable && canDownload (filePath)) 
				{
                    show = true;
                }
                if (visible != show) 
				{
                    downloadItem.setVisible (show);
                    result = true;
                }
            }
            if (cancelDownloadItem != null) 
			{
                boolean visible = cancelDownloadItem.isVisible ();
                boolean show = false;
                // Cancel appears here only for DOWNLOADING, while onPrepareOptionsMenu also shows
                // it for QUEUED.
                if (streamable && 
					(audioCacheService.getStatus (filePath) == CacheItem.CacheState.DOWNLOADING)) 
				{
                    show = true;
                }
                if (visible != show) 
				{
                    cancelDownloadItem.setVisible (show);
                    result = true;
                }
            }
            if (deleteItem != null) 
			{
                boolean visible = deleteItem.isVisible ();
                boolean show = false;
                if (audioCacheService.isDownloaded (getCurrentFilePath ())) 
				{
                    show = true;
                }
                if (visible != show) 
				{
                    deleteItem.setVisible (show);
                    result = true;
                }
            }
        }
		else 
		{
            // Without the cache service or a playlist, all three items are hidden.
            if (downloadItem != null) 
			{
                if (downloadItem.isVisible ()) 
				{
                    downloadItem.setVisible (false);
                    result = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible ()) {
                    cancelDownloadItem.setVisible (false);
                    result = true;
                }
            }
            if (deleteItem != null) 
			{
                if (deleteItem.isVisible ()) 
				{
                    deleteItem.setVisible (false);
                    result = true;
                }
            }
        }
        if (result) 
		{
            // Invalidation makes onPrepareOptionsMenu run again with the same state.
            supportInvalidateOptionsMenu ();
        }
    }

	// ---------------------------------------------------------------------------------------------

    private void setCurrentTime (String text)
    {
        // Looks up the current time view on first use; missing views are ignored.
        if (currentTimeText == null) 
		{
            currentTimeText = (TextView) findViewById (R.id.time_current);
        }
        if (currentTimeText != null) 
		{
            currentTimeText.setText (text);
        }
    }
    
	// ---------------------------------------------------------------------------------------------

    private final Runnable seekBarUpdater = new Runnable ()
    {
        // Runs every second while the service plays. It reads the position only when the service
        // is on this track, and reschedules only while isPlaying, so a pause gets one last update
        // and then the loop ends.
        public final void run ()
        {
            if ((seekBar != null) && (audioService != null)) 
			{
                if (audioService.isPlaying () || audioService.isPaused ()) 
				{
                    boolean playing = false;
                    if ((playlist != null) && playlist.isSamePlaylist (audioService.getPlaylist ())) 
					{
                        playing = (audioService.currentTrackIndex == trackIndex);
                    }
                    if (playing) 
					{
                        int position = audioService.getPosition ();
                        if (position > 0) 
						{
                            seekBar.setProgress (position);
                            setCurrentTime (TimeFormatter.formatTime (position));
                        }
						else 
                        {
                            seekBar.setProgress (0);
                            setCurrentTime ("0:00");
                        }
                    }
                    if (audioService.isPlaying ()) 
					{
                        seekBar.postDelayed (seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

	// ---------------------------------------------------------------------------------------------

    private void updatePlayPauseButtons (boolean playing)
    {
        // Swaps the controls: playing true shows pause, hides play and makes a tap on the
        // container pause; false does the reverse.
        if (playButton == null) 
		{
            playButton = (ImageButton) this.findViewById (R.id.play);
        }
        if (pauseButton == null) 
		{
            pauseButton = (ImageButton) this.findViewById (R.id.pause);
        }
        if (buttonsView == null) 
		{
            buttonsView = this.findViewById (R.id.buttons);
        }
        if (buttonsView != null) 
		{
            buttonsView.setOnClickListener ((playing ? pauseClickListener : playClickListener));
        }
        if (playButton != null) 
		{
            playButton.setVisibility ((playing ? View.GONE : View.VISIBLE));
        }
        if (pauseButton != null) 
		{
            pauseButton.setVisibility ((playing ? View.VISIBLE : View.GONE));
        }
    }

	// ---------------------------------------------------------------------------------------------

    private void stopBlinking ()
    {
        // Stops the blink timer when one exists.
        if (blinkController != null) 
		{
            blinkController.stop ();
        }
    }

	// ---------------------------------------------------------------------------------------------

    private void startBlinking ()
    {
        // Blinking starts only once the time text has been looked up, and the text is made visible
        // right away.
        if ((blinkController != null) && 
			(currentTimeText != null)) {
            blinkController.start ();
            currentTimeText.setVisibility (View.VISIBLE);
        }
    }
    
	// ---------------------------------------------------------------------------------------------

    private int getSeekPosition ()
    {
        // Returns the bar's progress, or 0 when there is no seek bar, so playback then starts from
        // the beginning.
        int position = 0;
        if (getSeekBar () != null) 
		{
            position = seekBar.getProgress ();
        }       
		
        return position;
    }

	// ---------------------------------------------------------------------------------------------

    private String getCurrentFilePath ()
    {
        // Returns the URI of the shown track, or an empty string when there is no playlist or item
        // there; broadcast paths are compared against this value.
        AudioItem item = (playlist != null) ? playlist.getItem (trackIndex) : null;
        return ((item != null) ? item.uri : "");
    }

	// ---------------------------------------------------------------------------------------------

    private void updateGotoItem ()
    {
        // Goto is needed when the service plays this playlist on another index; e.g. service on
        // index 3 while viewing 5 shows it, and viewing 3 hides it.
        if (goToCurrentTrackItem != null) 
		{
            boolean visible = goToCurrentTrackItem.isVisible ();
            boolean needed = ((audioService != null) && 
							  (trackIndex != -1) && 
							  isPlayingPlaylist () && 
							  !(playlist != null ? playlist.getCurrentIndex () == trackIndex : false));
            if (visible != needed) 
			{
                goToCurrentTrackItem.setVisible (needed);
                supportInvalidateOptionsMenu ();
            }
        }
    }
    
	// ---------------------------------------------------------------------------------------------

    private void updateCachedProgress (String filePath)
    {
        // Only a positive saved position moves the bar; zero or none leaves it as is.
        if (audioCacheService != null) 
		{
            int position = audioCacheService.getProgress (filePath);
            if (position > 0) 
			{
                if (getSeekBar () != null) 
				{
                    seekBar.setProgress (position);
                    setCurrentTime (TimeFormatter.formatTime (position));
                }
            }
        }
    }
    
	// ---------------------------------------------------------------------------------------------

    private void refreshCacheStatus (String filePath)
    {
        // Shows the cache's status for the path when the cache service is bound.
        if (audioCacheService != null) 
		{
            CacheState status = audioCacheService.getStatus (filePath);
            showCacheStatus (status);
        }
    }

	// ---------------------------------------------------------------------------------------------

    @Override 
    protected void onStart ()
    {
        // Loads the playlist and track, reads the preferred play mode, binds both services,
        // registers the receivers and syncs the seek bar; the bindings deliver the service state
        // later through the connections.
        super.onStart ();
        if (playlist == null) 
		{
            playlist = Podcast16842_PlaylistManager.getCurrentPlaylist ();
            playlist = Podcast16842_PlaylistManager.getCurrentPlaylist ();
        }
        if (playlist != null) 
		{
            // A restored or previously loaded index wins over the launch intent's TRACK_INDEX.
            if (trackIndex != -1) 
			{
                loadTrack (trackIndex);
            }
			else 
			{
                Intent intent = getIntent ();
                if (intent != null) 
				{
                    int index = intent.getIntExtra ("TRACK_INDEX", -1);
                    if (index != -1) 
					{
                        loadTrack (index);
                    }
                }
            }
        }
        // Play mode is re-read on each start, so changes made in preferences take effect on
        // return.
        playbackMode = PodcastPreferences.getDefaultPlayMode (this);
        if (!audioServiceBound && !audioServiceBinding) 
		{
            audioServiceBinding = true;
            // BIND_AUTO_CREATE creates the audio service if it is not running; the START intent
            // carries player type 2.
            Intent service = new Intent ("com.valmelio.indo.audio.action.START", null, getApplicationContext (), AudioService.class);
            service.putExtra ("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService (service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) 
		{
            audioCacheBinding = true;
            Intent service = new Intent ("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext (), AudioCacheService.class);
            bindService (service, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
		// Playback broadcasts: state, now-playing text, position, track change and error.
		if (audioServiceReceiver == null) 
		{
            IntentFilter filter = new IntentFilter ("com.valmelio.indo.broadcast.STATE_CHANGED");
            filter.addAction ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.valmelio.indo.broadcast.POSITION_CHANGED");
            filter.addAction ("com.valmelio.indo.broadcast.TRACK_CHANGED");
            filter.addAction ("com.valmelio.indo.broadcast.ERROR");
            // The DEFAULT category is added to all three filters.
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null) 
			{
                registerReceiver (audioServiceReceiver, filter);
            }
        }
		// Download progress, completion, cancellation and error from the file downloader.
		if (fileDownloaderReceiver == null) 
		{
            IntentFilter filter = new IntentFilter ("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
            filter.addAction ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
            filter.addAction ("com.valmelio.indo.FileDownloader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver ();
            if (fileDownloaderReceiver != null) 
			{
                registerReceiver (fileDownloaderReceiver, filter);
            }
        }
		// Cache lifecycle broadcasts, including LOADED and DOWNLOADING.
		if (audioCacheServiceReceiver == null) 
		{
            IntentFilter filter = new IntentFilter ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
            filter.addAction ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction ("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction ("com.valmelio.indo.AudioCache.broadcast.DELETED");
            filter.addAction ("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
            filter.addAction ("com.valmelio.indo.AudioCache.broadcast.ERROR");
            filter.addAction ("com.valmelio.indo.AudioCache.broadcast.LOADED");
            filter.addAction ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver ();
            if (audioCacheServiceReceiver != null) 
			{
                registerReceiver (audioCacheServiceReceiver, filter);
            }
        }
        // Runs before the bindings complete, so it shows the cached view state; the connection
        // callback syncs again with the service.
        syncSeekBar ();
    }

	// ---------------------------------------------------------------------------------------------

    @Override         
    protected void onPause ()
    {
        super.onPause ();
    }

	// ---------------------------------------------------------------------------------------------

    @Override
    protected void onResume ()
    {
        super.onResume ();
    }
    
	// ---------------------------------------------------------------------------------------------

    @Override 
    protected void onStop ()
    {
        super.onStop ();
        // Saves this podcast's cache directly when bound, otherwise asks the cache service to save
        // it through a SAVE_CACHE intent naming the same file.
        if (audioCacheService != null) 
		{
            audioCacheService.saveCache ("Podcast16842_cache.dat");
        }
		else 
		{
            Intent service = new Intent ("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext (), AudioCacheService.class);
            service.putExtra ("com.valmelio.indo.extra.FILENAME", "Podcast16842_cache.dat");
            startService (service);
        }
        // Unbinds only what is bound and resets both flags, so onStart can bind again.
        if (audioServiceBound) 
		{
            unbindService (audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (audioCacheBound) 
		{
            unbindService (audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
		if (audioServiceReceiver != null) 
		{
            unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
		if (fileDownloaderReceiver != null) 
		{
            unregisterReceiver (fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
		if (audioCacheServiceReceiver != null) 
		{
            unregisterReceiver (audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropping these forces a fresh lookup, and a new seek bar listener, on the next start.
        statusText = null;
        seekBar = null;
    }
    
	// ---------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy ()
    {
        super.onDestroy ();
    }
    
	// ---------------------------------------------------------------------------------------------

    @Override
    protected void setContentView ()
    {
        // Layout shared by audio episode screens.
        setContentView (R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        Resources res = getResources ();
		
        // Parent activity class names come from a string array resource.
        return res.getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable ()
    {
        // Parent reachability is decided by the shared navigation checker with the "material" key.
        boolean canNavigate = navigationHelper.isReachable(this, "material");

        return canNavigate;
    }

    @Override
    protected boolean isDetailActivity ()
    {
        // Marks this screen as a detail activity for the base activity.
        return true;
    }

	// ---------------------------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Recomputes visibility whenever the menu is shown. Goto appears when the service runs
        // this playlist with a current index that differs from trackIndex.
        if (goToCurrentTrackItem != null) 
		{
            if ((playlist != null) && (audioService != null)) 
			{
                boolean isPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
                int currentIndex = playlist.getCurrentIndex ();
                boolean visible = (isPlaylist && (currentIndex != -1));
                if (visible) 
				{
                    visible = (currentIndex != trackIndex);
                }
                goToCurrentTrackItem.setVisible (visible);
            }
            else 
			{
                goToCurrentTrackItem.setVisible (false);
            }
        }
        // Unlike updateDownloadMenuItems, this also honours downloadsEnabled.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) 
		{
            boolean streamable = false;
            String filePath = getCurrentFilePath ();
            AudioItem item = playlist.getItem (trackIndex);
            if ((item != null) && item.isDownloadable () && 
				!audioCacheService.isDownloaded (filePath)) 
			{
                streamable = true;
            }
			if (downloadItem != null) 
			{
                downloadItem.setVisible (streamable && canDownload (filePath));
            }
            if (cancelDownloadItem != null) 
			{
                // Cancel covers QUEUED as well as DOWNLOADING through isDownloading.
                cancelDownloadItem.setVisible (streamable && isDownloading (filePath));
            }
            if (deleteItem != null) 
			{
                deleteItem.setVisible (audioCacheService.isDownloaded (getCurrentFilePath ()));
            }
        }
        else 
		{
            if (downloadItem != null) 
			{
                downloadItem.setVisible (false);
            }
            if (cancelDownloadItem != null) 
			{
                cancelDownloadItem.setVisible (false);
            }
            if (deleteItem != null) 
			{
                deleteItem.setVisible (false);
            }
        }
        
		return super.onPrepareOptionsMenu (menu);
	}

	// ---------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean done = true;
        switch (item.getItemId ()) 
		{
            case R.id.preferences:
                {
                    // Opens the podcast preferences screen, where the default play mode is chosen.
                    Intent preferencesActivity = new Intent (this, PodcastPreferences.class);
                    startActivity (preferencesActivity);
                    break;
                }
			case R.id.stop:
                {
                    // Stop only affects the service when it runs this playlist.
                    if (isPlayingPlaylist ()) 
					{
                        Intent service = new Intent ("com.valmelio.indo.audio.action.STOP", null, getApplicationContext (), AudioService.class);
                        startService (service);
                    }
                    break;
                }
			case R.id.delete:
                {
                    if (audioCacheService != null) 
					{
                        audioCacheService.deleteItem (getCurrentFilePath ());
                    }
					else 
					{
                        Intent service = new Intent ("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
                        service.putExtra ("com.valmelio.indo.extra.FROM_URI", getCurrentFilePath ());
                        startService (service);
                    }
                    break;
                }
            case R.id.download:
                {
                    if (audioCacheService != null) 
					{
                        audioCacheService.downloadItem (getCurrentFilePath (), false, false);
                    }
					else 
					{
                        Intent service = new Intent ("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                        service.putExtra ("com.valmelio.indo.extra.FROM_URI", getCurrentFilePath ());
                        service.putExtra ("com.valmelio.indo.extra.AUTOPLAY", false);
                        startService (service);
                    }
                    break;
                }
            case R.id.cancel_download:
                {
                    if (audioCacheService != null) 
					{
                        audioCacheService.cancelDownload (getCurrentFilePath ());
                    }
                    break;
                }
			case R.id.share:
                {
                    // Builds "title (artist, album, date) uri"; e.g. title Ep, no artist, album B
                    // and a parsable date give "Ep (B, date) uri". A date that fails to parse is
                    // left out, and with no playlist the activity title is shared.
                    String message = "";
					String episodeTitle = getTitle ().toString ();
					if (playlist != null) 
					{
						AudioItem episodePlaying = playlist.getItem (trackIndex);
						if (episodePlaying != null) 
						{
							String title = episodePlaying.title;
							String artist = episodePlaying.artist;
							String album = episodePlaying.album;
							String pubDate = episodePlaying.pubDate;
							boolean hasArtist = (artist != null && artist.length () > 0);
							boolean hasAlbum = (album != null && album.length () > 0);
							boolean hasPubDate = (pubDate != null && pubDate.length () > 0);
							if (hasArtist || hasAlbum || hasPubDate) 
							{
								title += " (";
								if (hasArtist) 
								{
									title += artist;
									if (hasAlbum) 
									{
										title += ", " + album;
									}
									if (hasPubDate) 
									{
										Date pDate = DateParser.parse (pubDate);
										if (pDate != null) 
										{
											title += ", " + android.text.format.DateUtils.formatDateTime (this, pDate.getTime (), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else 
								{
									if (hasAlbum) 
									{
										title += album;
										if (hasPubDate) 
										{
											Date pDate = DateParser.parse (pubDate);
											if (pDate != null) 
											{
												title += ", " + android.text.format.DateUtils.formatDateTime (this, pDate.getTime (), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
											}
										}
									}
									else if (hasPubDate) 
									{
										Date pDate = DateParser.parse (pubDate);
										if (pDate != null) 
										{
											title += android.text.format.DateUtils.formatDateTime (this, pDate.getTime (), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								title += ")";
							}
							title += (" " + episodePlaying.uri);
							message = title;
						}
					}
					else 
					{
						message = episodeTitle;
					}
					Intent sendIntent = new Intent ();
					sendIntent.setAction (Intent.ACTION_SEND);
					sendIntent.setType ("text/plain");
					// The built message is wrapped in the listening_to string and sent as plain
					// text.
					sendIntent.putExtra (Intent.EXTRA_TEXT, getString (R.string.listening_to, message));
					startActivity (sendIntent);
                    break;
                }
            case R.id.goto_current_track:
                {
                    if (playlist != null) 
					{
                        // Jumps to the playlist's current index, or toasts when there is none or
                        // no playlist at all.
                        int ndx = playlist.getCurrentIndex ();
                        if (ndx != -1) 
						{
                            loadTrack (ndx);
                        }
						else 
						{
							Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
                        }
                    }
                    else 
					{
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }
                    break;
                }
            case R.id.rewind:
                {
                    // Same rewind behaviour as the context menu option.
                    if (isPlayingPlaylist ()) 
					{
                        audioService.seekTo (0);
                        if (audioCacheService != null) 
						{
                            if (playlist != null) 
							{
                                AudioItem currentItem = playlist.getCurrentItem ();
                                if (currentItem != null) 
								{
                                    audioCacheService.setProgress (currentItem.uri, 0);
                                }
                            }
                        }
                        if (getSeekBar () != null) 
						{
                            if (isCurrentTrackActive ()) 
							{
                                seekBar.setProgress (0);
                                setCurrentTime ("0:00");
                            }
                        }
                    }
                    break;
                }
            default:
                {
                    done = super.onOptionsItemSelected (item);
                    break;
                }
        }
        
        return done;
    }

	// ---------------------------------------------------------------------------------------------

    private void startAudioService (Intent intent)
    {
        // Starting the service first makes it a started service, so it keeps running after this
        // activity unbinds; it binds if not yet bound, otherwise resyncs the bar.
        startService (intent);
        if (!audioServiceBound) 
		{
            audioServiceBinding = true;
            bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		else {
            syncSeekBar ();
        }
    }
    
	// ---------------------------------------------------------------------------------------------

    private boolean isDownloading (String filePath)
    {
        // True only for QUEUED or DOWNLOADING; false without the cache service.
        boolean outcome = false;
        if (audioCacheService != null) 
		{
            CacheState status = audioCacheService.getStatus (filePath);
            if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING)) 
			{
                outcome = true;
            }
        }
		
        return outcome;
    }

	// ---------------------------------------------------------------------------------------------

    private boolean canDownload (String filePath)
    {
        // Downloadable unless QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; false without the cache
        // service.
        boolean outcome = false;
        if (audioCacheService != null) 
		{
            CacheState status = audioCacheService.getStatus (filePath);
            if ((status != CacheState.QUEUED) && 
				(status != CacheState.DOWNLOADING) && 
				(status != CacheState.DOWNLOADED) && 
				(status != CacheState.PLAYING)) 
			{
                outcome = true;
            }
        }
		
        return outcome;
    }

	// ---------------------------------------------------------------------------------------------

    private void playEpisode (PlaybackMode mode)
    {
        // Does nothing for an invalid index. The service receives this playlist, player type 2 and
        // cache-status updates before any PLAY intent is sent.
        if ((playlist != null) && playlist.isValidIndex (trackIndex)) 
		{
            if (audioService != null) 
			{
                audioService.setPlaylist (playlist);
                audioService.playerType = 2;
                audioService.setUpdateCacheStatus (true);
            }
            AudioItem item = playlist.getItem (trackIndex);
            if (item != null) 
			{
                // Local and asset items skip the cache and play directly from the bar's current
                // position.
                if (item.isLocal () || item.isAsset ()) 
				{
                    // PLAY carries the track, player type 2 and the bar's position as SEEK_TO; the
                    // same position is stored as progress.
                    Intent service = new Intent ("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
                    service.putExtra ("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                    service.putExtra ("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                    int sp = getSeekPosition ();
                    service.putExtra ("com.valmelio.indo.extra.SEEK_TO", sp);
                    if (audioCacheService != null) 
					{
                        audioCacheService.setProgress (item.uri, sp);
                    }
                    showCacheStatus (CacheItem.CacheState.PLAYING);
                    startAudioService (service);
                } 
				else 
				{
					// Choose mode for remote audio playback
                    if (!item.source.isLive () && item.isDownloadable ()) 
					{
                        // Live or non-downloadable remote items do nothing.
                        if (audioCacheService != null) 
						{ 
							// Cached copies play from the cache; the status reads STREAMING only
							// if the service is already streaming this episode, otherwise PLAYING.
							if (audioCacheService.isDownloaded (item.uri)) 
							{ 
								// Play from cache
                                Intent service = new Intent ("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
                                service.putExtra ("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                                service.putExtra ("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                                int sp = getSeekPosition ();
                                service.putExtra ("com.valmelio.indo.extra.SEEK_TO", sp);
                                audioCacheService.setProgress (item.uri, sp);
                                
								boolean playing = false;
                                if (audioService != null) 
								{
                                    String filePath = audioService.getCurrentItem ().uri;
                                    boolean isCurrent = isCurrentEpisode (filePath);
                                    if (isCurrent) 
									{
                                        playing = audioService.isStreaming ();
                                    }
                                }
                                // Check if we are streaming the item
                                if (playing) 
								{
                                    showCacheStatus (CacheItem.CacheState.STREAMING);
                                }
								else 
								{
                                    showCacheStatus (CacheItem.CacheState.PLAYING);
                                }
                                startAudioService (service);
                            } 
							else if (mode == PlaybackMode.STREAM) 
							{
								// Stream the item
                                Intent service = new Intent ("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
                                // In stream mode the status reads PLAYING if the service is
                                // already playing this episode from cache, otherwise STREAMING.
                                service.putExtra ("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                                service.putExtra ("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                                int sp = getSeekPosition ();
                                service.putExtra ("com.valmelio.indo.extra.SEEK_TO", sp);
                                audioCacheService.setProgress (item.uri, sp);
                                
								boolean playing = false;
                                if (audioService != null) 
								{
                                    String filePath = audioService.getCurrentItem ().uri;
                                    boolean isCurrent = isCurrentEpisode (filePath);
                                    if (isCurrent) 
									{
                                        playing = audioService.isPlayingFromCache ();
                                    }
                                }
                                if (playing) 
								{
                                    showCacheStatus (CacheItem.CacheState.PLAYING);
                                }
								else 
								{
                                    showCacheStatus (CacheItem.CacheState.STREAMING);
                                }
                                startAudioService (service);
                            } 
							else {
								// In the other mode the file is downloaded with autoplay, after
								// saving the bar position, if canDownload allows it and external
								// storage is available; playback then starts from the DOWNLOADED
								// broadcast.
								if (canDownload (item.uri)) {
									String filePath = item.uri;
									if ((filePath != null) && (filePath.length () > 0)) 
                                    {
										if (StorageUtils.isExternalStorageAvailable ()) 
                                        {
                                            audioCacheService.setProgress (item.uri, getSeekPosition ());
                                            // A false result from downloadItem means the download
                                            // did not start, so only a toast is shown.
                                            if (!audioCacheService.downloadItem (filePath, false, true)) 
                                            {
                                                Toast.makeText (this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show ();
                                            }
                                        }
										else 
										{
                                            Toast.makeText (this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show ();
                                        }
                                    }
                                }
                            }
                        }
                        else 
						{
							// Without the audio cache only an error is shown
							Toast.makeText (this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show ();
                        }
                    }
                }
            }
        }
    }
	
	// ---------------------------------------------------------------------------------------------
	
    private boolean isCurrentEpisode (String filePath)
    {
        // Null or empty paths never match; otherwise the path must equal the shown track's URI.
        boolean isCurrent = false;
        if ((filePath != null) && (filePath.length () > 0)) 
		{
            if (filePath.equals (getCurrentFilePath ())) 
			{
                isCurrent = true;
            }
        }
        
		return isCurrent;
    }
	
	// ---------------------------------------------------------------------------------------------
	
    private void pausePlayback ()
    {
        // Pauses only when the service is on this playlist and track; the cache is marked PAUSED
        // before the PAUSE intent is sent.
        boolean playing = false;
        if ((audioService != null) && (playlist != null)) 
		{
            if (playlist.isSamePlaylist (audioService.getPlaylist ())) 
			{
                playing = (audioService.currentTrackIndex == trackIndex);
            }
        }
        if (playing) 
		{
            if (audioCacheService != null) 
			{
                audioCacheService.setStatus (getCurrentFilePath (), CacheState.PAUSED);
            }
            Intent service = new Intent ("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext (), AudioService.class);
            startService (service);
        }
    }
	
	// ---------------------------------------------------------------------------------------------
	
    public class FileDownloaderReceiver extends BroadcastReceiver 
    {
        /**
         * Download progress for this episode: a known total shows "x of y" text and the progress
         * bar; an unknown total (zero) shows only the byte count.
         */
        public void onReceive (Context context, Intent intent) 
        {
            String action = intent.getAction ();
            if ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals (action)) 
			{
				String filePath = intent.getStringExtra ("com.valmelio.indo.extra.FROM_URI");
				if ((filePath != null) && 
					(filePath.length () > 0)) 
				{
					if (filePath.equals (getCurrentFilePath ())) 
					{
						long progressBytes = intent.getLongExtra ("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra ("com.valmelio.indo.extra.TOTAL_BYTES", 0);
						if (totalBytes > 0) 
						{
							setStatusMessage (TimeFormatter.formatProgress (context, progressBytes, totalBytes, context.getString (R.string.downloading_x_of_y_bytesize)));
							// Byte counts go through TimeFormatter.scaleBytes so the values fit
							// the progress bar's int range.
							int progress = TimeFormatter.scaleBytes (progressBytes);
							int total = TimeFormatter.scaleBytes (totalBytes);
							if (downloadProgress == null) 
							{
								downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
							}
							if (downloadProgress != null) 
							{
								downloadProgress.setMax (total);
								downloadProgress.setProgress (progress);
								// The bar hides itself once progress reaches the total.
								downloadProgress.setVisibility ((progress < total) ? View.VISIBLE : View.GONE);
							}
                        }
						else 
						{
							setStatusMessage (TimeFormatter.formatProgress (context, progressBytes, context.getString (R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems ();
                    }
                }
            }
			else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals (action)) 
			{
				String filePath = intent.getStringExtra ("com.valmelio.indo.extra.FROM_URI");
				if ((filePath != null) && 
					(filePath.length () > 0)) 
				{
					if (filePath.equals (getCurrentFilePath ())) 
					{
						// A cancelled file download shows CANCELLED, hides the bar and refreshes
						// the menu.
						CacheState status = CacheItem.CacheState.CANCELLED;
                        showCacheStatus (status);
						if (downloadProgress == null) 
						{
							downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
						}
						if (downloadProgress != null) 
						{
                            downloadProgress.setVisibility (View.GONE);
                        }
                        updateDownloadMenuItems ();
                    }
                }
            }
			else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals (action)) 
			{
				String filePath = intent.getStringExtra ("com.valmelio.indo.extra.FROM_URI");
				if ((filePath != null) && 
					(filePath.length () > 0)) 
				{
					if (filePath.equals (getCurrentFilePath ())) 
					{
						// Shows the error message when one is given, otherwise the ERROR label,
						// then hides the bar.
						String statusError = intent.getStringExtra ("com.valmelio.indo.extra.ERROR_MESSAGE");
						if ((statusError != null) && 
							(statusError.length () > 0)) 
						{
							setStatusMessage (context.getString (R.string.error_message, statusError));
						}
						else 
						{
							showCacheStatus (CacheState.ERROR);
                        }
						if (downloadProgress == null) 
						{
							downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
						}
						if (downloadProgress != null) 
						{
                            downloadProgress.setVisibility (View.GONE);
                        }
                        updateDownloadMenuItems ();
                    }
                }
            }
        }
    }

	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onToolbarSwatchReady (int color, int tintColor)
	{
        // A colour of -1 leaves the backgrounds unchanged; any other colour paints the controls
        // and header. The tint is applied in either case.
        if (color != -1) 
		{
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById (R.id.music_controls);
            if (linearLayout != null) 
			{
                linearLayout.setBackgroundColor (toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById (R.id.episode_header);
            if (linearLayout != null) 
			{
                linearLayout.setBackgroundColor (toolbarColor);
            }
        }
		applyToolbarColor (tintColor);
	}

	// ---------------------------------------------------------------------------------------------

    private void applyToolbarColor (int color)
    {
        // -1 resolves the tint from the toolbar theme's text colour; if the theme attribute is
        // missing the previous tint stays. The tint then colours the play and pause icons and the
        // time, status, track and date texts.
        if (color == -1)
        {
            int themeAttributeID = ThemeUtils.resolveAttribute (this, R.attr.toolbar_theme);
            if (themeAttributeID != 0) 
			{
                tintColor = ThemeUtils.getTextColor (ThemeUtils.createThemedContext (this, themeAttributeID));
            }
        }
		else 
		{
            tintColor = color;
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null){
            // SRC_IN replaces the icon's colour with the tint while keeping its shape.
            icon.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null){
            icon.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById (R.id.time_current);
        if (textView != null) {
            textView.setTextColor (tintColor);
        }
        textView = (TextView) findViewById (R.id.status_text);
        if (textView != null) {
            textView.setTextColor (tintColor);
        }
        textView = (TextView) findViewById (R.id.time_total);
        if (textView != null) {
            textView.setTextColor (tintColor);
        }
        textView = (TextView) findViewById (R.id.track_text);
        if (textView != null) {
            textView.setTextColor (tintColor);
        }
        textView = (TextView) findViewById (R.id.date_text);
        if (textView != null) {
            textView.setTextColor (tintColor);
        }
    }
}
