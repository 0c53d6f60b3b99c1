/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and per-episode download state through a bound AudioCacheService. The Playlist comes from one of
 * two places. It is either built at once from resource arrays, or loaded or expanded by the
 * Podcast16824_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a new
 * Playlist that is then synced into the audio service. onStart binds both services and registers
 * four broadcast receivers; onStop saves the playlist when it is expandable, then unbinds and
 * unregisters. Each row's context menu adds entries whose group id names an action and whose item
 * id is the row position; onContextItemSelected dispatches on that pair. Track info uses two
 * managed dialogs: id 3 is a progress spinner while metadata is fetched, and id 2 shows the
 * trackInfo fields, which are carried across recreation in the saved-state bundle.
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
 * Serves as the click listener for its own transport buttons and as the row click and row
 * context-menu listener for EpisodeListAdapter, which setupList constructs with this activity
 * passed for those roles.
 */
public class Podcast16824 extends AndromoActivity implements View.OnClickListener,
    EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ItemContextMenuListener, ActivityCallbacks.ActionCallback, ActivityCallbacks.ActionCallbackExtra
{
    /**
     * Returned as the analytics type, and lowercased by buildEventName into "podcast_event".
     */
    private static final String APP_TYPE = "Podcast";
    /**
     * Request code for the system write-settings screen opened by handleWriteSettingsPermission;
     * onActivityResult matches on it. Runtime permission requests use the separate codes 1 to 3 in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final boolean DETAIL_ACTIVITY = false;
    private static final boolean TOOLBAR_ENABLED = true;
    /**
     * File name sent to the playlist manager with every LOAD, SAVE and EXPAND intent, so all three
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_NAME = "Podcast16824_playlist.json";
    /**
     * Identifier set on every Playlist this activity builds, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Podcast16824/podcast_playlist_543692_341420_16824";
    /**
     * Cache file that the cache service is switched to on connect; LOADED broadcasts that name any
     * other file are ignored.
     */
    private static final String CACHE_NAME = "Podcast16824_cache.dat";
    /**
     * Item class name given to every playlist builder here; it names the same Podcast16824_Episode
     * class that row clicks open.
     */
    private static final String EPISODE_CLASS = "com.valmelio.indo.Podcast16824_Episode";
    /**
     * Resource array ids for the track files, titles, descriptions and types; they go to the
     * in-process builder or travel as intent extras to the playlist manager.
     */
    private static final int PLAYLIST_FILES = R.array.Podcast16824_track_files;
    private static final int PLAYLIST_TITLES = R.array.Podcast16824_track_titles;
    private static final int PLAYLIST_DESCS = R.array.Podcast16824_track_descriptions;
    private static final int PLAYLIST_TYPES = R.array.Podcast16824_track_types;

    /**
     * Static switch that gates the Download and Download-and-play context entries; nothing in this
     * class changes it.
     */
    private static boolean downloadEnabled = true;
    /**
     * Set once in onCreate from ActivityIds.getId, then passed to ActivityIds.getName to build the
     * fallback share text.
     */
    int themeIndex = -1;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex (row position) carry a
     * Set-as-sound request across permission dialogs and activity results; -1 means nothing is
     * pending, and every outcome path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed in each onStart from PodcastPreferences.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int unsetValue = -536870913;
    @SuppressWarnings("unused") private int unsetValueAlt = -536870913;
    /**
     * audioBindRequested is set before bindService, so repeated onStart calls do not bind twice
     * while the connection is still pending. audioBound becomes true in onServiceConnected. onStop
     * clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Same two-flag pattern as the audio binding: cacheBindStarted stops a second bindService
     * call, and cacheBound marks a live connection that onStop must unbind.
     */
    private boolean cacheBound;
    private boolean cacheBindStarted;
    /**
     * Static, so one checker is shared by every instance; it is used only by isParentReachable.
     */
    private static NavigationChecker parentChecker = new NavigationChecker();

    /**
     * Each flag gates the matching Set-as-sound group (1, 2, 3) in onContextItemSelected.
     * onCreateItemContextMenu adds no entries for these groups, and nothing in this class assigns
     * these fields after initialisation.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    /**
     * shareEnabled gates the per-row Share entry and its handler. shareOptionVisible decides
     * whether the toolbar share item is kept and pinned, or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * Flipped on each blinkTimer tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main looper; fetch callbacks
     * use it to run dialog and view work on the UI thread.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;

    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2); onSaveInstanceState also
     * reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info sheet. It is saved only while the sheet is showing, restored in
     * onCreate (default 0), and reapplied in a posted runnable once the sheet is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the sheet's content; a null or empty value hides that field's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null, progress dialog 3 belongs to a live
     * fetch. It is saved as a Parcelable, so onCreate knows a fetch was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result or error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last URI recorded as failing; isNewHtml compares against it, so a live stream with this URI
     * skips the network fetch. It is volatile because fetch callbacks may reach it off the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource playlist must go through the playlist manager. It decides between
     * load and direct build in onCreate, saving in onStop, and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of the audio connection or setupList to run with a service available
     * plays track 0, then clears it; onCreate resets it to false.
     */
    private boolean pendingPlayback;
    @SuppressWarnings( "unused" )
    private int displayRotation = -1;
    /**
     * Keeps the toolbar colour unless the swatch reports -1.
     */
    private int toolbarColor;

    // Views that are updated often (more than once per second)
    private SeekBar seekBar;
    /**
     * Looked up lazily by showStatus; onStop and playTrack null it so the next status triggers a
     * fresh lookup.
     */
    private TextView trackTitleView;
    /**
     * Whether the refresh menu item is kept; it is true for expandable playlists and survives
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Records a spinner request that arrived before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressPending;
    /**
     * Null whenever the menu has not been built yet or the refresh entry was removed, which is the
     * case showRefreshProgress defers on.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last status shown in the track title view; saved and re-shown after recreation.
     */
    private String statusText;
    /**
     * True while dialog 2 is up; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * May be swapped for the service's own instance on connect, or for the manager's reloaded
     * list, so do not cache references to it.
     */
    private Playlist playlist;

    private CacheSnapshot adapterListener;
    /**
     * Latest cache reconciliation task. A new one is started on each service connect and each
     * LOADED broadcast; onStop cancels the current one.
     */
    private Podcast16824.CacheUpdateTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sets up the list, restores the track-info and refresh state, and then chooses how the
     * playlist is obtained.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast16824_activity_title);

        // setHasFixedSize tells RecyclerView that adapter changes never resize the view itself, so
        // notifyDataSetChanged does not trigger a full relayout of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Resolved only once; the -1 initial value marks it as not yet set.
        if ( themeIndex == -1 )
        {
            themeIndex = ActivityIds.getId( this );
        }

        // Records whether a fetch was in progress before recreation; a true value forces a fresh
        // playlist load below.
        boolean showDialog = false;

        // These keys mirror onSaveInstanceState exactly; rename both sides together.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                showDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last error or status back into the title view after rotation.
            if (statusText != null)
            {
                showStatus( statusText );
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlayback = false;
        // If the manager is already loading or expanding, a previous instance started the work and
        // its broadcast will deliver the playlist, so no second request is made.
        if (!Podcast16824_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES, PLAYLIST_FILES);
            if (playlistExpandable)
            {
                // Load the list via the playlist manager service
                needRefreshAction = true;
                // 86,400,000 ms is 24 h (24 × 60 × 60 × 1000), passed as MAX_AGE_MILLISECS. When
                // track info was showing or pending it drops to 0.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || showDialog)
                {
                    maxAgeMillis = 0L;
                }

                loadPlaylist( maxAgeMillis );
            }
            else
            {
                // Non-expandable lists are built synchronously from the resource arrays, with
                // manual advance, repeat off and the shuffle mode from getShuffleMode, then
                // attached to the list at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = PLAYLIST_ID;
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, PLAYLIST_FILES, PLAYLIST_TITLES, PLAYLIST_DESCS, PLAYLIST_TYPES);
                tracksBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.itemClassName = EPISODE_CLASS;
                playlist = tracksBuilder.build();
                setupList();
            }
        }
        else
        {
            // Only a fresh start recomputes these flags; after recreation the restored values
            // stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES, PLAYLIST_FILES);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its spinner back. If the menu is not built yet,
            // showRefreshProgress only sets progressPending.
            if (Podcast16824_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            displayRotation = d.getRotation();
        }
    }

    /**
     * Binds both services and registers the four receivers; each step is guarded so that calling
     * it twice without an onStop in between does nothing extra.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start, so a change made in PodcastPreferences takes effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // The cache service is bound with BIND_AUTO_CREATE; cacheConnection then switches its
        // cache file and starts reconciliation.
        if (!cacheBound && !cacheBindStarted)
        {
            cacheBindStarted = true;
            Intent cacheIntent = new Intent( "com.valmelio.indo.AudioCache.action.START", null, this, AudioCacheService.class );
            bindService( cacheIntent /* service intent */, cacheConnection /* ServiceConnection object */, Context.BIND_AUTO_CREATE /* flags */ );
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, keeping registrations paired.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.valmelio.indo.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "com.valmelio.indo.AudioCache.broadcast.DELETED" );
            filter.addAction( "com.valmelio.indo.AudioCache.broadcast.LOADED" );
            filter.addAction( "com.valmelio.indo.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "com.valmelio.indo.AudioCache.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                registerReceiver( cacheReceiver, filter );
            }
        }

        // Playback broadcasts: state, now-playing text, position, track change and error;
        // AudioServiceReceiver acts only while the service has this playlist.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.valmelio.indo.broadcast.STATE_CHANGED" );
            filter.addAction( "com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.valmelio.indo.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.valmelio.indo.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.valmelio.indo.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver( audioReceiver, filter );
            }
        }

        // Results from SetRingtoneService, which setAsSound starts.
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter( "com.valmelio.indo.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "com.valmelio.indo.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver( ringtoneReceiver, ringtoneFilter );
            }
        }

        // Playlist manager broadcasts for load, not-loaded, save, expand and error;
        // PlaylistManagerReceiver turns them into playlist swaps and spinner changes.
        if (playlistReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter( "com.valmelio.indo.Podcast16824.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            ringtoneFilter.addAction( "com.valmelio.indo.Podcast16824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            ringtoneFilter.addAction( "com.valmelio.indo.Podcast16824.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            ringtoneFilter.addAction( "com.valmelio.indo.Podcast16824.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            ringtoneFilter.addAction( "com.valmelio.indo.Podcast16824.PlaylistManager.broadcast.ERROR" );
            ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver( playlistReceiver, ringtoneFilter );
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Reverses onStart: it saves the playlist when needed, cancels reconciliation, unbinds both
     * services and unregisters all receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expansion in progress saves on its own, because expandPlaylist sends
        // SAVE_AFTER_EXPANDING, so a second save is skipped.
        if (playlistExpandable && !Podcast16824_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only the binding is released; audioService keeps its reference until onDestroy, so code
        // running between stop and destroy can still see it.
        if (audioBound)
        {
            unbindService( audioConnection );
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter drops the cache snapshot before the cache service is unbound, so rows stop
        // querying it.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSnapshot((CacheSnapshot)null);
        }

        if (cacheBound)
        {
            unbindService( cacheConnection );
            cacheBound = false;
            cacheBindStarted = false;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Used when updating the display of the currently playing position
        trackTitleView = null;
        seekBar = null;
        // The playlist receiver is gone, so no EXPANDED broadcast would hide the spinner; it is
        // hidden here, which also clears progressPending.
        hideRefreshProgress();

    }

    /**
     * Writes every key onCreate reads back. Fields that are null are stored as null, and onCreate
     * treats a null StatusText as no status.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only when a fetch is pending; an absent key comes back as null in onCreate, which
        // means no progress dialog is restored.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the sheet is visible; otherwise the key is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View sv = trackInfoView.findViewById( R.id.scrollview );
                if (sv != null)
                {
                    trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The key name differs from the field name; onCreate reads the same key into
        // progressPending.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int titleTextColor)
    {
        // -1 means the swatch has no colour, and the previous toolbarColor is kept.
        if (actionBarColor != -1)
        {
            toolbarColor = actionBarColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return APP_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast16824_activity_title);
    }

    /**
     * Builds the toolbar menu and then delegates to the base overload that also takes the
     * inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is visible, the share item is always shown in the bar with its icon;
        // otherwise it is removed entirely.
        if (shareOptionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if (shareItem != null)
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is applied now that the item is available.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputed on every menu preparation, which supportInvalidateOptionsMenu triggers after
     * connects and playlist swaps.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Go-to-current is visible only when the service holds this playlist and it has a current
        // index. For example, a service playing another playlist, or an index of -1, hides it.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null)
        {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (samePlaylist && index != -1)
                {
                    enabled = true;
                }
            }

            currentTrackItem.setVisible( enabled );
        }


        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Items not handled here, including both shuffle entries, fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            // Refresh first stores the scroll and playback state, then asks the manager to
            // re-expand; the spinner shows until EXPANDED or ERROR_EXPANDING arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                // The text is built in priority order. The service's now-playing text (unless
                // empty or the no-track string) comes first, plus a space and the item URI.
                // Failing that, describeTrack of the playlist's current item is used. If still
                // empty, it becomes "listening to" the activity name.
                String shareString = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals( getString(R.string.no_track) ))
                    {
                        shareString = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (shareString.length() > 0)
                        {
                            shareString += " ";
                        }

                        shareString += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used when the service is absent or not prepared but the playlist has a
                    // current index.
                    shareString = describeTrack( playlist.getCurrentItem() );
                }

                if (shareString.length() == 0)
                {
                    shareString = getString(R.string.listening_to, ActivityIds.getName( this, themeIndex ));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, shareString );
                startActivity( shareIntent );

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }

                handled = true;
                break;

            // Shuffle entries are deliberately left unhandled, so the base class receives them.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            {
                handled = false;
                break;
            }

            // The repeat items pass a null message, so setRepeatMode shows no toast; the toolbar
            // button path passes one.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Opens the episode screen at the service's current index after handing the playlist
            // to the manager, the same handoff onItemClick uses; otherwise it shows a toast.
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (samePlaylist && index != -1)
                    {
                        Intent detailsIntent = new Intent(this, Podcast16824_Episode.class);
                        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailsIntent.putExtra("TRACK_INDEX", index);
                        Podcast16824_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(detailsIntent);
                    }
                    else
                    {
                        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The group id picks the action and the item id is the row position, both as added in
     * onCreateItemContextMenu. For example, menu.add(15, 4, ...) arrives here as group 15, id 4,
     * and plays row 4.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;

        int id = item.getItemId();
        if (id != -1)
        {
            handled = true;
            if (id != -1)
            {
                switch (item.getGroupId())
                {
                    // Groups 1 to 3 share one flow. If the system allows writing settings, it goes
                    // straight to the storage-permission step; otherwise the user is asked first,
                    // and onActivityResult resumes the flow.
                    case 1: // Set as Ringtone
                        if (ringtonePermitted)
                        {
                            if (canWriteSettings())
                            {
                                handleStoragePermission( 1, id );
                            }
                            else
                            {
                                handleWriteSettingsPermission( 1, id );
                            }
                        }
                        break;

                    case 2: // Set as Notification sound
                        if (notificationPermitted)
                        {
                            if (canWriteSettings())
                            {
                                handleStoragePermission( 2, id );
                            }
                            else
                            {
                                handleWriteSettingsPermission( 2, id );
                            }
                        }
                        break;

                    case 3: // Set as Alarm sound
                        if (alarmPermitted)
                        {
                            if (canWriteSettings())
                            {
                                handleStoragePermission( 3, id );
                            }
                            else
                            {
                                handleWriteSettingsPermission( 3, id );
                            }
                        }
                        break;

                    case 4: // Share
                    {
                        // Share looks the item up by the row position in id; the toasts cover a
                        // missing item or a missing playlist.
                        Intent shareIntent = null;
                        if (shareEnabled)
                        {
                            if (playlist != null)
                            {
                                AudioItem ai = playlist.getItem( id );
                                if (ai != null)
                                {
                                    String description = describeTrack( ai );
                                    if (description.length() == 0)
                                    {
                                        description = getString(R.string.listening_to, ActivityIds.getName( this, themeIndex ));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType( "text/plain" );
                                    shareIntent.putExtra( Intent.EXTRA_TEXT, description );
                                }
                                else
                                {
                                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                                }
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                            }

                            if (shareIntent != null)
                            {
                                startActivity( shareIntent );
                            }
                        }
                    }
                    break;

                    // Only records the item and opens progress dialog 3; the fetch itself starts
                    // in onPrepareDialog(3), so a dialog restored after rotation re-runs it.
                    case 6: // Track info
                        if (playlist != null)
                        {
                            AudioItem ai = playlist.getItem( id );
                            if (ai != null)
                            {
                                ai.source.isLive();
                                pendingTrackItem = ai;

                                showDialog( 3 );
                            }
                        }

                        break;

                    // Live sources and non-downloadable items are ignored. With the cache service
                    // bound the download starts directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY true starts it. AudioCacheServiceReceiver begins playback when
                    // DOWNLOADED or ALREADY_IN_CACHE arrives.
                    case 11:    // Download and play
                    {
                        if (playlist != null)
                        {
                            AudioItem ai = playlist.getItem( id );
                            if (ai != null && ai.isDownloadable() && !ai.source.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadItem( ai.uri, false, true );
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", ai.uri);
                                    downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
                                    startService( downloadIntent );
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    }

                    // Same as group 11, but with autoplay false, so completion only updates the
                    // row.
                    case 12:    // Download only
                    {
                        if (playlist != null)
                        {
                            AudioItem ai = playlist.getItem( id );
                            if (ai != null && ai.isDownloadable() && !ai.source.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadItem(ai.uri, false, false);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", ai.uri);
                                    downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                                    startService( downloadIntent );
                                }
                            }
                        }

                        break;
                    }

                    // Cancelling requires a bound cache service; unlike download and delete, there
                    // is no intent fallback.
                    case 13:    // Cancel download
                    {
                        if (playlist != null && cacheService != null)
                    {
                        AudioItem ai = playlist.getItem( id );
                        if (ai != null)
                        {
                            cacheService.cancelDownload( ai.uri );
                        }
                    }

                    break;
                    }

                    // Groups 15 and 14 take the same path; playTrack resumes from any stored cache
                    // progress.
                    case 15:    // Play track
                        playTrack(id);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 14:    // Stream item
                        playTrack(id);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 16:    // Pause
                    {
                        // Pause is sent only when this row is the service's current item of this
                        // same playlist. playerType and the cache-status flag are set on the
                        // service before the intent goes out.
                        boolean isStreamingPausable = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (isStreamingPausable)
                        {
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus( true );
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }

                        break;
                    }

                    case 17:    // Stop
                    {
                        boolean isStreamingStoppable = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (isStreamingStoppable)
                        {
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus( true );
                            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }

                        break;
                    }

                    case 18:    // Rewind
                    {
                        // For the playing row, the player seeks to 0 and the stored progress is
                        // reset. For any other row, only the stored progress is reset, and that
                        // needs a bound cache service. The list is then redrawn so progress
                        // indicators update.
                        if (audioService != null && playlist != null)
                    {
                        boolean isPlayingThisOne = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean rewound = false;
                        if (isPlayingThisOne)
                        {
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus( true );
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }

                            rewound = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                rewound = true;
                            }
                        }

                        if (rewound)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                    }

                    // Deletion goes directly to the service or via a DELETE intent; the resulting
                    // DELETED broadcast shows the toast.
                    case 19: // Delete
                        if (playlist != null)
                        {
                            AudioItem ai = playlist.getItem( id );
                            if (ai != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.deleteItem( ai.uri );
                                }
                                else
                                {
                                    Intent deleteIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.valmelio.indo.extra.FROM_URI", ai.uri);

                                    startService( deleteIntent );
                                }
                            }
                        }
                        break;

                    // Unknown groups go to the base class, which decides the handled result.
                    default:
                        handled = super.onContextItemSelected( item );
                        break;
                }
            }
        }
        else
        {
            // An item id of -1 never comes from this activity's row menus, so it is left to the
            // base class.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored. The detail intent is wrapped in AdActionRunnable and
        // given to AdLoader.showInterstitial rather than started directly, after the playlist has
        // been handed to the manager.
        if (position >= 0)
        {
            Intent detailsIntent = new Intent(this, Podcast16824_Episode.class);
            detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailsIntent.putExtra("TRACK_INDEX", position);
            Podcast16824_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new AdActionRunnable(this, detailsIntent));
        }
    }

    /**
     * With no bound cache service only Track info and Share are offered. Remote items that are not
     * local and not yet downloaded get download and stream entries, driven by the cache state.
     * Every other item gets play, pause and stop entries, driven by the playlist's playbackState.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position leaves the menu empty, with no header and no entries.
        if (playlist != null && playlist.isValidIndex( position ))
        {
            AudioItem ai = playlist.getItem(position);
            if (ai != null)
            {
                menu.setHeaderTitle(ai.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // With no bound cache service, only Track info and Share are added at the end.
            if (cacheService != null)
            {
                // This branch is for remote items not yet downloaded; entries depend on the cache
                // state. Downloaded or local items take the else branch, where entries depend on
                // playback state.
                if (ai != null && ai.isDownloadable() && !ai.isLocal() && !cacheService.isDownloaded( ai.uri ))
                {
                    if (downloadEnabled)
                    {
                        String csTmp1 = ai.uri;
                        CacheItem.CacheState state;
                        // Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING. For example, STOPPED yields both Download-and-play and
                        // Download, while STREAMING yields only Download.
                        boolean downloadable = (cacheService != null) &&
                            (((state = cacheService.getStatus( csTmp1 )) != CacheItem.CacheState.QUEUED) &&
                                (state != CacheItem.CacheState.DOWNLOADING) &&
                                (state != CacheItem.CacheState.DOWNLOADED) &&
                                (state != CacheItem.CacheState.PLAYING));

                        if (downloadable)
                        {
                            if (cacheService.getStatus(ai.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play); // item 11: Download and play
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download); // item 12: Download
                        }
                    }

                    String csTmp1 = ai.uri;
                    // Cancel appears only while the state is exactly DOWNLOADING.
                    boolean isDownloading = (cacheService != null) && (cacheService.getStatus( csTmp1 ) == CacheItem.CacheState.DOWNLOADING);
                    if (isDownloading)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download); // item 13: Cancel download
                    }

                    String csTmp2 = ai.uri;
                    CacheItem.CacheState state;
                    // Stream is offered unless the state is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING, so a QUEUED item can still be streamed.
                    boolean streamable = (cacheService != null) &&
                        (((state = cacheService.getStatus( csTmp2 )) != CacheItem.CacheState.STREAMING) &&
                            (state != CacheItem.CacheState.DOWNLOADING) &&
                            (state != CacheItem.CacheState.DOWNLOADED) &&
                            (state != CacheItem.CacheState.PLAYING));

                    if (streamable)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream); // item 14: Stream
                    }

                    // Pause, Stop and Rewind for remote items come from the live service flags,
                    // and only for the service's current item of this playlist.
                    boolean isPlayingThisOne = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isPlayingThisOne && audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause); // item 16: Pause
                    }

                    // Rewind needs a position above 0. For a row that is not current, the stored
                    // cache progress decides instead. For example, an episode paused earlier at 90
                    // s shows Rewind.
                    if (isPlayingThisOne && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop); // item 17: Stop
                        if (audioService != null)
                        {
                            if (audioService.getPosition() > 0)
                            {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind); // item 18: Rewind
                            }
                        }
                    }
                    else
                    {
                        if (cacheService.getProgress( ai.uri ) > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind); // item 18: Rewind
                        }
                    }
                }
                else
                {
                    // Downloaded or local items use the playlist's own playbackState, which
                    // syncServicePlaylist copies from the service.
                    boolean isPlayingThisOne = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play shows unless this row is current and Playing. For example, current and
                    // Paused gives Play and Stop but no Pause, since Pause needs Playing or
                    // Preparing and Stop needs any state but Stopped.
                    if (!isPlayingThisOne || (state != AudioService.PlaybackState.Playing))
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play); // item 15: Play track
                    }

                    if (isPlayingThisOne)
                    {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause); // item 16: Pause
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop); // item 17: Stop
                        }

                        if (audioService != null)
                        {
                            if (audioService.getPosition() > 0)
                            {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind); // item 18: Rewind
                            }
                        }
                    }
                    else
                    {
                        if (cacheService.getProgress( ai.uri ) > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind); // item 18: Rewind
                        }
                    }

                    // Delete appears only when the cache reports a downloaded copy.
                    if (ai != null && cacheService.isDownloaded( ai.uri ))
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete); // item 19: Delete
                    }
                }
            }

            // Track info is added for every valid row; Share is added only when shareEnabled is
            // true.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info); // item 6: Track info
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share); // item 4: Share
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the first fully visible row and the playback state on every pause, so setupList
        // can restore the scroll later.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause resets it to false.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh on return. EXPANDED re-expands and SAVED reloads with
        // the 24 h age limit; any other manager status leaves the list as it is.
        if (playlistExpandable)
        {
            AdLoader.resetInterstitial();
            PlaylistStatus pms = Podcast16824_PlaylistManager.getStatus(this);
            if (pms == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (pms == PlaylistStatus.SAVED)
            {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields on every show. The title always shows,
        // with a fallback string when empty. Each other field shows its heading, divider and text
        // only when non-empty, and otherwise all three are GONE.
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText( getString(R.string.track_has_no_title) );
                    }
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.GONE);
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

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descHeader = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descHeader != null)
                    {
                        descHeader.setVisibility(View.VISIBLE);
                    }

                    if (descLine != null)
                    {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    if (descTextView != null)
                    {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable, so it runs after the
                        // description has been laid out; scrolling earlier would be clamped by the
                        // not-yet-measured content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descHeader != null)
                    {
                        descHeader.setVisibility(View.GONE);
                    }

                    if (descLine != null)
                    {
                        descLine.setVisibility(View.GONE);
                    }

                    if (descTextView != null)
                    {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for pendingTrackItem. Every path here ends by posting
            // either the sheet or an error, which also removes this dialog.
            if (pendingTrackItem != null)
            {
                final AudioItem ai = pendingTrackItem;
                // A live stream is fetched over the network only when its URI differs from
                // lastBadHtml; a repeat of the failed URI shows the sheet at once with an empty
                // result.
                if (ai.source.isLive())
                {
                    boolean isNew = isNewHtml(ai.uri);
                    if (isNew)
                    {
                        pendingTrackItem = ai;
                        final Podcast16824TrackListener callback = new Podcast16824TrackListener(this, ai);
                        // Podcast16824TrackListener remembers a stream whose status failed; the
                        // user is told, and the wait ends.
                        TrackInfoResult listener = new TrackInfoResult()
                        {
                            @Override
                            public void onResult(int state, DownloadResult dr)
                            {
                                callback.onTrackInfo(dr);
                            }

                            // On error the pending state is cleared before the error task is
                            // posted, so a cancel arriving later finds no task and does nothing.
                            @Override
                            public void onError(String url, int code)
                            {
                                callback.onError(url, code);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                handler.post(new Podcast16824TrackInfoErrorTask(Podcast16824.this));
                            }
                        };

                        // The result path goes through Podcast16824TrackListener.onTrackInfo;
                        // trackInfoTask keeps the loader so that cancelling the dialog can stop
                        // it.
                        TrackLoader loader = new TrackLoader( listener );
                        trackInfoTask = loader;
                        loader.execute( new String[] { ai.uri } );
                    }
                    else
                    {
                        showTrackInfo( ai, DownloadResult.empty() );
                    }
                }
                else
                {
                    // Non-live items read metadata from a packaged asset or a remote URI,
                    // reporting through Podcast16824TrackInfoListener.
                    pendingTrackItem = ai;
                    Podcast16824TrackInfoListener listener = new Podcast16824TrackInfoListener(this, ai);

                    if (ai.isAsset())
                    {
                        AssetTrackInfoTask atTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = atTask;
                        try
                        {
                            // An asset path is prefixed with the playlist folder when one is set.
                            // For example, folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3";
                            // an empty folder leaves the URI unchanged.
                            String actualTrack = ai.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                actualTrack = folder + "/" + actualTrack;
                            }

                            atTask.execute(new AssetFileDescriptor[] { getAssets().openFd(actualTrack) });
                        }
                        catch (IOException ioe)
                        {
                            // openFd throws for a missing or compressed asset; the sheet then
                            // shows the item's own title and description.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Podcast16824ShowTrackInfoTask(this, ai));
                            }
                        }
                    }
                    else
                    {
                        // Remote, non-live items go to MetadataFetchTask with the item URI.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { ai.uri });
                    }
                }
            }
            else
            {
                // With nothing pending (for example, the fetch finished or was cancelled before
                // recreation), the restored progress dialog is removed in a posted runnable, after
                // preparation returns.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        public void run()
                        {
                            removeDialog( 3 );
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates dialog 2 (the info sheet) and dialog 3 (the fetch progress); any other id goes to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept in trackInfoView for onPrepareDialog and for the
                // scroll capture in onSaveInstanceState.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate( R.layout.audio_track_info, null );
                // Both OK and cancel clear showingTrackInfo, so a dismissed sheet is not restored
                // after rotation.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancel acts only while a task exists. It stops the task, clears the pending
                // item, and removes the dialog so the next showDialog(3) builds a fresh one.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog( 3 );
                        }
                    }
                });

                dialog = progressDlg;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegated to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void startAudioService()
    {
        // Binds at most once per start; the PLAYER_TYPE extra carries the same value 2 that this
        // activity writes to audioService.playerType everywhere.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;

            Intent audioIntent = new Intent("com.valmelio.indo.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService( audioIntent, audioConnection, Context.BIND_AUTO_CREATE );
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first completely visible row is stored as listIndex; -1 (no row fully visible)
            // is stored as 0. setupList scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    // Playback state name and current index are added only when a playlist exists;
                    // listIndex is always written.
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean configRetained;

    /**
     * A null string is never new; any other value is new unless it equals lastBadHtml. For
     * example, with lastBadHtml null, every non-null URI counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals( lastBadHtml );
    }

    /**
     * Clears the pending fetch at once, then builds and shows the sheet on the main thread; also
     * called from the live path with DownloadResult.empty().
     */
    void showTrackInfo( final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog( 3 );
                    // An identity test against DownloadResult.empty() separates real results from
                    // the empty one. With a song title, the title becomes the item title, two line
                    // breaks, then the song, e.g. "Episode 5", "", "Track A".
                    if ((result != null) && (result != DownloadResult.empty()))
                    {
                        String linefeed = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + linefeed + linefeed +  result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Builds a five-line status block: online or offline, current and unique
                        // listeners, peak, max, and bitrate, joined by the platform line
                        // separator.
                        trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                            linefeed + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                            linefeed + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            linefeed + getString(R.string.metadata_max_listeners, result.maxListeners) +
                            linefeed + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows; the
                    // description comes from the item itself, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNewHtml( item.uri );
                }
            });
        }
    }

    /**
     * Applies the mode in three places: the service, the local playlist, and preferences. A
     * non-empty message is shown in a single reused toast, so rapid toggles replace its text
     * instead of stacking toasts.
     */
    private void setRepeatMode( Playlist.RepeatMode newMode, String repeatMessage)
    {
        // Update repeat mode in the audio service
        if (audioService != null)
        {
            audioService.setRepeatMode( newMode );
        }

        // Update repeat mode in local playlist
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        // Update repeat mode in persistent store
        SharedPreferences settings = getSharedPreferences("com.valmelio.indo.SoundBoardActivity", MODE_PRIVATE);
        // The mode is stored by enum name under REPEAT_MODE in the preferences file named
        // "com.valmelio.indo.SoundBoardActivity".
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString( "REPEAT_MODE", newMode.name() );
                editor.commit();
            }
        }

        if (((repeatMessage != null) && (repeatMessage.length() > 0)) )
        {
            if (repeatMessage != null && repeatMessage.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
                }

                if (toast != null)
                {
                    toast.setText( repeatMessage );
                    toast.show();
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
    };

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance comes from the binder's serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. If the service already holds the same
                // playlist, the activity adopts the service's instance and gives it to the
                // adapter, so rows and service share one current index and state. A different
                // playlist is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                    audioService.setUpdateCacheStatus( true );
                }
                else
                {
                    // Make sure activity playlist and service playlist are the same
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUpdateCacheStatus( true );

                        // Ensure the list adapter has the correct playlist instance
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }

                // Each audio connect starts a new reconciliation of cache status against the
                // player.
                cacheTask = new Podcast16824.CacheUpdateTask();
                if (cacheTask != null)
                {
                    cacheTask.execute();
                }

                // Plays the first track if onCreate requested it before the service was available.
                if (pendingPlayback)
                {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }

            // Rebuilds the menu so go-to-current reflects the newly known service playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService still points at the old instance.
            audioBound = false;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only handle events while the service is playing this playlist
            if (Podcast16824.this.isPlayingThisPlaylist())
            {
                // Only playlist-matching broadcasts reach these branches; STATE_CHANGED just
                // redraws the rows so each row's playing state is current.
                if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.valmelio.indo.extra.STATE");
                    intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);

                    // Update state of currently "playing" track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update elapsed time on progress bar
                    if (seekBar != null)
                    {
                        // Position updates move the seek bar and time text only when a seek bar is
                        // present.
                        int pos = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(pos);
                        setCurrentTimeText( TimeFormatter.formatTime(pos) );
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
                    // Errors replace the title text through showStatus, so they are also saved
                    // across rotation.
                    String errorMessage = intent.getStringExtra( "com.valmelio.indo.extra.ERROR_MESSAGE" );
                    if (errorMessage != null)
                    {
                        showStatus( errorMessage );
                    }
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache file is switched first, so the snapshot given to the adapter and the
            // reconciliation below both read this activity's cache.
            cacheService.switchCache( CACHE_NAME );
            // When the player holds this playlist, it is asked to report cache status again, so
            // the playing row's state is refreshed against the newly bound cache.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    // Force service to re-report the currently playing item
                    audioService.setUpdateCacheStatus( true );
                }
            }

            // The service itself is handed to the adapter as its CacheSnapshot.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSnapshot( cacheService );
            }

            // The cacheTask field is replaced by a new task, and the adapter redraws only if it
            // finds a stale status.
            cacheTask = new Podcast16824.CacheUpdateTask();
            if (cacheTask != null)
            {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // On an unexpected disconnect the adapter loses its snapshot, but cacheService keeps
            // its last reference.
            cacheBound = false;
            adapterListener = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSnapshot( (CacheSnapshot)null );
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Any cache status change redraws the whole list.
            if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Finished or already-cached downloads are matched to a row by URI; URIs from
                // other playlists give -1 and are ignored.
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    int index = -1;
                    if (playlist != null)
                    {
                        index = playlist.indexOfUri( fromUri );
                    }

                    if (index != -1)
                    {
                        // AUTOPLAY true comes from the Download-and-play path. The service gets
                        // this playlist, a PLAY intent for the matched index is sent, and
                        // startAudioService makes sure a binding exists.
                        if (intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false))
                        {
                            if (audioService != null)
                            {
                                audioService.setPlaylist( playlist );
                                audioService.playerType = 2;
                                audioService.setUpdateCacheStatus( true );
                            }

                            Intent audioIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, Podcast16824.this, AudioService.class);
                            audioIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
                            audioIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                            startService( audioIntent );

                            startAudioService();
                        }
                    }
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action))
            {
                // The toast appears only when the deleted URI belongs to this playlist.
                String fromUri = intent.getStringExtra( "com.valmelio.indo.extra.FROM_URI" );
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        if (playlist.indexOfUri( fromUri ) != -1)
                        {
                            Toast.makeText( Podcast16824.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action))
            {
                // A LOADED broadcast for this cache file reruns reconciliation and redraws, so
                // rows read the freshly loaded entries.
                String fileName = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
                if (fileName != null && fileName.equals( CACHE_NAME ))
                {
                    cacheTask = new Podcast16824.CacheUpdateTask();
                    if (cacheTask != null)
                    {
                        cacheTask.execute();
                    }

                    // Reset the adapter so it calls now-updated methods to get the details for each track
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
                // Cache errors with a non-empty message surface as a long toast.
                String error = intent.getStringExtra( "com.valmelio.indo.extra.ERROR_MESSAGE" );
                if (error != null && error.length() > 0)
                {
                    Toast.makeText( Podcast16824.this, error, Toast.LENGTH_LONG ).show();
                }
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valmelio.indo.Podcast16824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when a service exists and either
                // has no playlist or has the same one as the outgoing activity playlist.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                // The manager's static current playlist is the result. Repeat is forced to OFF and
                // shuffle comes from getShuffleMode; a null result changes nothing.
                Playlist newList = Podcast16824_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Order matters. The service is synced before setupList so that any
                    // pendingPlayback check sees the new list, and the list is saved afterwards;
                    // only LOADED saves here, since expansion already saves on its own.
                    syncServicePlaylist( playlist );

                    setupList();

                    savePlaylist();

                    // Run this again since we have a new audio service playlist instance
                    if (isPlaying)
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.valmelio.indo.Podcast16824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing was stored to load, so a full expansion starts, with its spinner.
                expandPlaylist();
            }
            else if ("com.valmelio.indo.Podcast16824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist newList = Podcast16824_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist( playlist );

                    setupList();

                    // Run this again since we have a new audio service playlist instance
                    if (isPlaying)
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even if the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.valmelio.indo.Podcast16824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.valmelio.indo.Podcast16824.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is parsed with valueOf, which throws IllegalArgumentException
                // for an unknown name. Only ERROR_EXPANDING has an effect: it stops the spinner.
                String statusName = intent.getStringExtra( "com.valmelio.indo.PlaylistManager.extra.STATUS" );
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    };

    // If the service is playing a matching playlist, hand it the reloaded copy and keep its current track
    private void syncServicePlaylist(Playlist newList)
    {
        // Callers assign playlist = newList first, so the isEqualTo test below compares the
        // service's list with the new one.
        if (audioService != null && newList != null)
        {
            Playlist sp1 = audioService.getPlaylist();
            if (sp1 != null)
            {
                Playlist.isDebugEnabled();

                // Equal lists skip index mapping. Lists that differ but share the same identity
                // get the player's current item re-located. Lists with another identity return
                // early and leave the service untouched.
                if (!sp1.isEqualTo( playlist ))
                {
                    if (!sp1.isSamePlaylist(newList))
                    {
                        return;
                    }

                    // Keeps the player's index if the new list has the same item there. Otherwise
                    // it searches by item, then by URI. For example, a new episode inserted at the
                    // top moves the playing one from 3 to 4, and indexOf finds 4.
                    int playerIndex = sp1.getCurrentIndex();
                    boolean playerTrack = (playerIndex != -1) && (AudioItem.isSameItem(newList.getItem(playerIndex), audioService.getCurrentItem()));
                    if (!playerTrack)
                    {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null)
                        {
                            playerIndex = newList.indexOf( ai );
                            if (playerIndex == -1)
                            {
                                // Try to match using url
                                playerIndex = newList.indexOfUri( ai.uri );
                            }
                        }
                        else
                        {
                            playerIndex = -1;
                        }
                    }

                    // An unmatched item (index -1) leaves the new list's current index as it was.
                    if (newList.isValidIndex( playerIndex ))
                    {
                        newList.setCurrentIndex( playerIndex );
                    }
                }

                // Copies the live playback state, so rows that use playlist.playbackState show the
                // right buttons.
                newList.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, which hands it the new one directly.
            audioService.setPlaylist( newList );
            audioService.playerType = 2;
        }
    }

    /**
     * Runs off the main thread and reads the activity's playlist and service fields directly. It
     * returns true when any cache entry was rewritten, and only then does onPostExecute redraw the
     * list.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        public CacheUpdateTask()
        {

        }

        @Override
        protected final Object doInBackground( Object[] params )
        {
            boolean rv = false;
            if ((playlist != null) && (cacheService != null))
            {
                // Both flags are sampled once, so the whole pass uses one consistent view of
                // storage and auto-download.
                boolean openStorageExists = StorageUtils.isExternalStorageAvailable();
                boolean downloadQueued = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    // isPlaying here only means the service holds this playlist. The player item
                    // comes from the service only in that case; otherwise it is AudioItem.empty().
                    boolean isPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
                    AudioItem playerItem = (isPlaying ? audioService.getCurrentItem() : AudioItem.empty());

                    int max = playlist.size();
                    // The loop re-checks isCancelled on every item, so onStop's cancel stops a
                    // long pass early.
                    for (int i = 0; i < max && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem( i );
                        if (item != null)
                        {
                            String fullPath = item.uri;
                            boolean matchesPlayer = item.isSameAs( playerItem );

                            if (cacheService.contains(fullPath))
                            {
                                CacheItem ci = cacheService.getItem( fullPath );
                                if (ci.downloaded)
                                {
                                    // A downloaded flag is trusted only if storage is available
                                    // and the file exists. For example, a file removed outside the
                                    // app, or unmounted storage, clears the flag so the row offers
                                    // downloading again.
                                    if (openStorageExists && cacheService != null && fullPath != null && fullPath.length() > 0 && new File( cacheService.getPath( fullPath ) ).exists())
                                    {
                                        // Leave it.
                                    }
                                    else
                                    {
                                        // No file. Mark is unresolved.
                                        cacheService.setDownloaded(fullPath, false);
                                        rv = true;
                                    }
                                }

                                CacheItem.CacheState cs = ci.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live start downloading without autoplay.
                                if (downloadQueued && (cs == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        cacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                else if ((cs == CacheItem.CacheState.PLAYING) || (cs == CacheItem.CacheState.STREAMING))
                                {
                                    // If this item is marked as playing/streaming but the player is not playing this item anymore, update its state
                                    if (!isPlaying || !matchesPlayer)
                                    {
                                        // A PLAYING or STREAMING mark left on an item the player
                                        // is no longer on is reset to STOPPED.
                                        cacheService.setStatus(fullPath, CacheItem.CacheState.STOPPED);
                                        rv = true;
                                    }
                                }
                            }

                            // The player's current item takes its state from the live service
                            // flags: STREAMING or PLAYING while playing, and PAUSED when paused.
                            if (isPlaying && matchesPlayer)
                            {
                                // If this item matches the player's state but not our local cache status, update it
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus( fullPath, CacheItem.CacheState.STREAMING );
                                        rv = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus( fullPath, CacheItem.CacheState.PLAYING );
                                        rv = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus( fullPath, CacheItem.CacheState.PAUSED );
                                    rv = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only file existence is checked; play states are
                    // left as they are.
                    int max = playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem( i );
                        if (item != null)
                        {
                            String fullPath = item.uri;

                            if (cacheService.contains(fullPath))
                            {
                                CacheItem ci = cacheService.getItem(fullPath);
                                if (ci.downloaded)
                                {
                                    if (openStorageExists && cacheService != null && fullPath != null && fullPath.length() > 0 && new File( cacheService.getPath( fullPath ) ).exists())
                                    {
                                        // Leave it.
                                    }
                                    else
                                    {
                                        // No file. Mark is unresolved.
                                        cacheService.setDownloaded(fullPath, false);
                                        rv = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask result type is Object; onPostExecute unboxes it.
            return new Boolean( rv );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            // A cancelled task, or one that changed nothing, skips the redraw.
            boolean rv = ((Boolean) result).booleanValue();
            if (!isCancelled() && rv)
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

    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null && Podcast16824.this.seekBar != null)
            {
                // Refreshes the seek bar and time text from the service. A position of -1 shows
                // "0:00". It reposts itself every 1000 ms only while playing, so after a pause it
                // must be posted again to resume.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText( TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying)
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * On each tick the time view is set to the current blinkVisible value and then the flag flips;
     * since the flag starts false, the first tick hides the view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private void setCurrentTimeText(String text)
    {
        // The view is looked up once and cached; if the layout has no time view, the text is
        // dropped.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText( text );
        }
    }

    private void setAsSound(int index, int ringtoneType)
    {
        // Requires mounted external storage, a playlist, a valid row and a non-live source; each
        // failure shows its own toast naming the sound type.
        String state = Environment.getExternalStorageState();
        boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (extStorageAvailable)
        {
            if (playlist != null)
            {
                AudioItem ai = null;
                boolean valid = playlist.isValidIndex( index );
                if (valid)
                {
                    ai = playlist.getItem( index );
                }

                if (ai != null)
                {
                    if (ai.source.isLive())
                    {
                        Toast.makeText( Podcast16824.this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        boolean canUseMobile = false;
                        // Ringtones need a device with a phone radio; PHONE_TYPE_NONE blocks only
                        // TYPE_RINGTONE, and a null TelephonyManager counts as capable. For
                        // example, a tablet can still set notification and alarm sounds.
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                        {
                            canUseMobile = false;
                        }
                        else
                        {
                            canUseMobile = true;
                        }

                        if (canUseMobile || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type; its result comes back as a RINGTONE_SET or ERROR broadcast.
                            Intent ringtoneIntent = new Intent(Podcast16824.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", ai);
                            ringtoneIntent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                        else
                        {
                            Toast.makeText( Podcast16824.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText( Podcast16824.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( Podcast16824.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText(Podcast16824.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void handleStoragePermission(int type, int index)
    {
        // The request is remembered first, because the grant or rationale path finishes in another
        // callback.
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission( Podcast16824.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
        {
            // Without storage permission, either a rationale dialog or a direct request is shown;
            // the request code is the sound type, so onRequestPermissionsResult can map 1, 2 or 3
            // back to a RingtoneManager type.
            if (ActivityCompat.shouldShowRequestPermissionRationale( Podcast16824.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ))
            {
                // Need to explain to the user why we need this permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        switch (buttonId)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Podcast16824.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( Podcast16824.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
            }
        }
        else
        {
            // Already granted: applied at once, then the pending pair is cleared.
            switch (type)
            {
                case 1:
                    setAsSound( index, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    setAsSound( index, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:
                    setAsSound( index, RingtoneManager.TYPE_ALARM );
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        switch (requestCode)
        {
            case 1:     // Set as ringtone
                {
                    // The row comes from pendingIndex, since the permission result carries only
                    // the request code and grants.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound( pendingIndex, RingtoneManager.TYPE_RINGTONE );
                    }

                    break;
                }

            case 2:     // Set as Notification sound
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound( pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
                    }

                    break;
                }

            case 3:     // Set as Alarm sound
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound( pendingIndex, RingtoneManager.TYPE_ALARM );
                    }

                    break;
                }

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        // Cleared after every result, including codes handled by the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 no runtime write-settings permission exists, so it always reports true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite( this );
        }
        else
        {
            return true;
        }
    }

    private void handleWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        // After the user agrees, the system write-settings screen for this package is opened;
        // declining or cancelling clears the pending request.
        showConfirmDialog( getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int buttonId)
                {
                    switch (buttonId)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Ask the user to grant WRITE_SETTINGS permission.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData( Uri.parse("package:" + "com.valmelio.indo") );
                            startActivityForResult( intent, Podcast16824.REQUEST_CODE_WRITE_SETTINGS );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent returnIntent)
    {
        switch (requestCode)
        {
            case Podcast16824.REQUEST_CODE_WRITE_SETTINGS:
                // The screen's result code is not used; canWriteSettings is checked again instead.
                // If it is now allowed and a request is pending, the storage step runs; otherwise
                // the request is dropped.
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingIndex != -1)
                    {
                        handleStoragePermission( pendingType, pendingIndex );
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }

                break;
        }

        super.onActivityResult( requestCode, resultCode, returnIntent );
    }

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds this playlist, whether or not it is actually playing.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    private void setupList()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is created once. It may start with a null cache service, in which case
            // cacheConnection supplies the snapshot later. Later calls swap in the playlist and
            // the current snapshot.
            if (adapter == null)
            {
                recyclerView.setAdapter(new EpisodeListAdapter(
                    this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast16824
                ));
            }
            else
            {
                EpisodeListAdapter audioAdapter = (EpisodeListAdapter) adapter;
                if (audioAdapter != null)
                {
                    audioAdapter.setPlaylist( playlist );
                    if (cacheService != null)
                    {
                        audioAdapter.setCacheSnapshot( cacheService );
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Scrolls back to the row saved by savePlaybackState, or 0 if none was saved.
                int selection = prefs.getInt( "listIndex", 0 );
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition( selection );
                }
            }

            if (pendingPlayback && (playlist != null) && (audioService != null))
            {
                boolean toChange = false;
                boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                boolean playerIdle = audioService.isStopped();
                // A pending playback starts track 0 only if the player is stopped, or paused on a
                // different playlist, so an active session on this list is not restarted.
                if (playerIdle)
                {
                    toChange = true;
                }
                else
                {
                    boolean isPaused = audioService.isPaused();
                    if (isPaused && !isSamePlaylist)
                    {
                        toChange = true;
                    }
                }

                if (toChange)
                {
                    playTrack(0);
                }

                pendingPlayback = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Always returns SEQUENTIAL, because the starting value is not null and the fallback chain
        // is never reached.
        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (newShuffleMode == null)
        {
            if (playlist != null)
            {
                newShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                newShuffleMode = audioService.getShuffleMode();
            }
            else
            {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newShuffleMode;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return TOOLBAR_ENABLED;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return DETAIL_ACTIVITY;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The fetch is cancelled and the pending item dropped so that no callback reopens a dialog
        // on a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands this playlist to the service and plays the playlist's current index, or 0
            // when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra( "com.valmelio.indo.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0) );
                    audioIntent.putExtra( "com.valmelio.indo.extra.PLAYER_TYPE", 2 );
                    startService(audioIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, previous goes to the service. Otherwise
                // only the local cursor moves and the rows redraw.
                if (isPlayingThisPlaylist())
                {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService( audioIntent );
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService( audioIntent );
                }
                else
                {
                    if (playlist != null)
                    {
                        // Same split for next: the service when it holds this playlist, otherwise
                        // a manual advance of the local list.
                        playlist.advance( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;

                String shuffleMessage = "";
                boolean shuffleOn = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                if (shuffleOn)
                {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleMessage = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleMessage = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode newMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Toggle repeat modes
                String repeatMessage = "";
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist or mode
                // as OFF; the new mode is applied everywhere, with a toast.
                switch (newMode)
                {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatMessage = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatMessage = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        repeatMessage = getString(R.string.repeat_is_off);
                        break;
                }

                setRepeatMode(newMode, repeatMessage);
            }
        }
    }

    private void expandPlaylist()
    {
        // The manager receives a template playlist carrying the id and modes through its static
        // setter, and the resource ids plus file name through extras; the result arrives as
        // PLAYLIST_EXPANDED.
        Intent i = new Intent("com.valmelio.indo.Podcast16824.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16824_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = PLAYLIST_ID;
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = EPISODE_CLASS;
        Podcast16824_PlaylistManager.setCurrentPlaylist( builder.build() );
        i.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES);
        i.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES);
        i.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCS);
        i.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES);
        i.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        // Asks the manager to save after expanding, which is why onStop and the EXPANDED handler
        // skip their own save.
        i.putExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshProgress();
    }

    private void loadPlaylist( long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
        // receiver turns into an expansion.
        Intent i = new Intent("com.valmelio.indo.Podcast16824.PlaylistManager.action.LOAD", null, this, Podcast16824_PlaylistManager.class);
        i.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        i.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    private void savePlaylist()
    {
        Intent i = new Intent("com.valmelio.indo.Podcast16824.PlaylistManager.action.SAVE", null, this, Podcast16824_PlaylistManager.class);
        i.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        // The playlist travels through the manager's static setter; the intent carries only the
        // file name.
        Podcast16824_PlaylistManager.setCurrentPlaylist( playlist );
        startService(i);
    }

    private void showRefreshProgress()
    {
        // Shows the spinner as the refresh item's action view; before the menu exists, the request
        // is deferred through progressPending.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView( refreshMenuItem, null );
        }

        progressPending = false;
    }

    private String soundTypeName(int ringtoneType)
    {
        String soundType = "";
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException, and the callers pass only the three handled types.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundType;
    }

    private static String buildEventName()
    {
        return APP_TYPE.toLowerCase() + "_event";
    }

    private String describeTrack(AudioItem item)
    {
        // Builds "title (album, artist, date) uri" from the non-empty parts, wrapped in the
        // listening-to string. For example, title "Ep 1", album "Show", artist "Host" and no date
        // give "Ep 1 (Show, Host) " followed by the URI. With no title only the URI is used, and a
        // null item yields an empty description.
        String description = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                description = item.title;
                String albumTitle = item.album;
                String artistName = item.artist;
                String releaseDate = item.pubDate;
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasDate = (releaseDate != null && releaseDate.length() > 0);
                if (hasAlbum || hasArtist || hasDate)
                {
                    description += " (";
                    if (hasAlbum)
                    {
                        description += albumTitle;
                        if (hasArtist)
                        {
                            description += ", " + artistName;
                        }

                        if (hasDate)
                        {
                            // pubDate is parsed by DateParser and shown as an abbreviated date in
                            // the device locale.
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(releaseDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artistName;
                        if (hasDate)
                        {
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(releaseDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        description += DateUtils.formatDateTime(this, DateParser.parse(releaseDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    description += ")";
                }

                if (description.length() > 0)
                {
                    description += " ";
                }

                description += item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    private void showStatus(String status)
    {
        // Stored so that onSaveInstanceState can carry it across rotation, even when the title
        // view is missing.
        statusText = status;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText( status );
        }
    }

    private void playTrack(int index)
    {
        // The playlist index is set even when nothing can play. The item comes from the adapter at
        // the same index.
        if (playlist != null)
        {
            playlist.setCurrentIndex( index );
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem ai = null;
        if (adapter != null)
        {
            ai = (AudioItem) adapter.getItem( index );
        }

        if (ai != null && audioService != null)
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 2;
            audioService.setUpdateCacheStatus( true );

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
            // Includes SEEK_TO from the stored cache progress when it is 0 or more, so playback
            // resumes where it stopped; a rewound episode resumes at 0.
            if (cacheService != null)
            {
                int position = cacheService.getProgress( ai.uri );
                if (position >= 0)
                {
                    intent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
                }
            }

            startService( intent );

            trackTitleView = null;
            // If no binding exists yet, the same play intent is reused to bind, so the service is
            // both started and bound.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
            }
        }
    }

    /**
     * Positive and negative buttons share one click listener that switches on the button id;
     * dismissing with back or by touching outside calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, clickListener)
            .setNegativeButton( android.R.string.cancel, clickListener )
            .setOnCancelListener( cancelListener )
            .create().show();
    }
}
