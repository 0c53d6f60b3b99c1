/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * broadcast receivers, and onStop unbinds and unregisters them, so service callbacks and
 * broadcasts reach this screen only between those two calls. The episode list is built directly
 * from resource arrays or, when those arrays say it is expandable, obtained from
 * Podcast16823_PlaylistManager, which replies with broadcasts and passes the playlist through its
 * static cached-playlist slot. List clicks, context-menu choices and transport buttons become
 * intents or calls to the two services. CacheCleanupTask then reconciles cache entries with files
 * on disk and with what the audio service is playing.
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
 * The class is its own click, context-menu and action callback, so refreshList passes this for
 * each EpisodeListAdapter listener and the adapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Podcast16823 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ItemContextMenuListener, ActivityCallbacks.ActionCallback, ActivityCallbacks.ActionCallbackExtra {
    /**
     * Static, so every instance shares it; when false, onCreateItemContextMenu adds neither
     * Download nor Download and Play.
     */
    private static boolean canDownload = true;
    /**
     * Static helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static NavigationChecker themeHelper = new NavigationChecker();

    /**
     * The three ringtone groups are context-menu group ids and also permission request codes.
     * setRingtoneWithPermission passes the group to requestPermissions, and
     * onRequestPermissionsResult switches on the same values.
     */
    private static final int RINGTONE_GROUP_RINGTONE = 1;
    private static final int RINGTONE_GROUP_NOTIFICATION = 2;
    private static final int RINGTONE_GROUP_ALARM = 3;
    /**
     * Context-menu group ids. Each menu item also carries the list position as its item id, and
     * onContextItemSelected reads it back with getItemId.
     */
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_FILE_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Managed dialog ids, used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     * They are a separate namespace from the menu groups, so sharing the value 2 with
     * RINGTONE_GROUP_NOTIFICATION causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming a pending ringtone request.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Set in onServiceConnected and cleared only in onDestroy. A reference can therefore remain
     * after onStop unbinds, which is why many paths also check serviceBound or
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound becomes true once the connection arrives. cacheServiceBinding guards
     * against a second bindService call while a bind is still pending. onStop resets both only
     * when the bind had completed.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds only the most recently started cleanup pass, so onStop cancels that pass.
     */
    private CacheCleanupTask cleanupTask;
    private View trackInfoView;
    /**
     * The track-info fields are filled by showTrackInfo and read by onPrepareDialog.
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be redrawn
     * after recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched for the wait dialog; null means no fetch is pending. It
     * is saved under "GettingTrackInfo" and forces a fresh playlist load on recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. The wait dialog's cancel listener, onDestroy and each completion
     * path clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri by hasNewHtml; a match skips the network status query. Saved and
     * restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the episode list comes from the playlist manager rather than straight from
     * resources. It gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Options-menu item whose action view becomes the refresh spinner. It stays null until
     * onCreateOptionsMenu runs with needRefresh set.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu replays it,
     * and onSaveInstanceState carries it across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. While true, onSaveInstanceState
     * records the scroll offset, and onCreate treats the dialog as still open.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced when the playlist manager reports a load or
     * expansion, or by the service's own copy when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheStatusProvider;
    /**
     * Position broadcasts and progressUpdater update the seek bar only while it is non-null;
     * onStop drops it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIds.getId, and share fallbacks use
     * it to look up this screen's name.
     */
    int accentColor = -1;
    /**
     * A ringtone request waiting on a permission: the group and the list position. -1 in both
     * means nothing is pending, and every permission outcome resets them.
     */
    private int pendingGroup = -1;
    private int pendingItem = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created once and reused by setRepeatMode, so repeated taps replace the text of one toast
     * rather than queue several.
     */
    private Toast toast = null;
    private int noValueA = 0xdfffffff;
    private int noValueB = 0xdfffffff;
    /**
     * serviceStarting is set when bindService is called and stops a second bind before the
     * connection arrives; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. Fetch callbacks use it to reach
     * dialogs and views from a background thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the audio service binding completes. The binder must be a ServiceBinder, whose
        // serviceReference yields the service object.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist receives this screen's list. One holding the same
                // playlist has its copy adopted here, so the rows show its current index and
                // state. A different playlist is left untouched, so playback started from another
                // screen carries on.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdateCacheStatus(true);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUpdateCacheStatus(true);

                        // The adapter is pointed at the service's copy, so each row draws from the
                        // object the service is updating.
                        EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();

                        if (episodeAdapter != null) {
                            episodeAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Rerun now that the service's current item is known, so play states in the cache
                // get reconciled.
                startCleanupTask();

                // Starts the first track only after the service exists, because playTrack needs
                // audioService and does nothing without it.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Rebuilds the options menu, so onPrepareOptionsMenu can show the go-to-current-track
            // item now that a service is present.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binding completes, and wires that service into both the
        // audio service and the list adapter.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Selects this podcast's cache file. The same file name is matched when the LOADED
            // broadcast arrives.
            audioCacheService.switchCache("Podcast16823_cache.dat");

            // Only when the audio service plays this same playlist is it told to keep updating
            // cache status.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUpdateCacheStatus(true);
            }

            EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if (episodeAdapter != null) {
                // The cache service doubles as the adapter's CacheSnapshot, so each row reads its
                // download and play status from it.
                episodeAdapter.setCacheSnapshot(audioCacheService);
            }

            startCleanupTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStatusProvider = null;

            EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if (episodeAdapter != null) {
                episodeAdapter.setCacheSnapshot((CacheSnapshot) null);
            }
        }
    };

    // Toggles the current time label on and off.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekMsecs = audioService.getPosition();

                    if (seekMsecs != -1) {
                        seekBar.setProgress(seekMsecs);
                        setCurrentTimeText(TimeFormatter.formatTime(seekMsecs));
                    } else {
                        seekBar.setProgress(seekMsecs);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the ringtone service's success and error broadcasts, registered in onStart.
     */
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
     * Handles the playlist manager's replies to loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it describes the old list. It is
                // also true when the service holds no playlist at all, so an idle service adopts
                // the new list.
                boolean playingCurrentPlaylist = audioService != null &&
                        ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The manager hands its result over through the static cached-playlist slot, not
                // through the intent.
                Playlist cachedPlaylist = Podcast16823_PlaylistManager.getCachedPlaylist();

                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    // Repeat is reset to OFF and shuffle taken from getPlaybackOrder, so modes
                    // stored with the loaded playlist do not carry over.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the refresh, so the new list already carries the
                    // service's current index and state when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded list is written back here. An expanded one is not, because
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that the file did not load, the list is rebuilt from
                // the resource arrays instead.
                expandPlaylist();
            } else if ("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = audioService != null &&
                        ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist cachedPlaylist = Podcast16823_PlaylistManager.getCachedPlaylist();

                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The refresh spinner is hidden on PLAYLIST_EXPANDED even if no cached playlist
                // came back.
                hideRefreshProgress();
            } else if ("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name. valueOf throws IllegalArgumentException for
                // a name PlaylistStatus does not define, and only ERROR_EXPANDING clears the
                // spinner.
                String statusKey = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.STATUS");

                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts about download state, deletions, cache loading and
     * errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change carries no item, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both a finished download and a file already cached carry the source uri. Only
                // uris found in this playlist are acted on.
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    int position = playlist != null ? playlist.indexOfUri(fromUri) : -1;

                    if (position != -1) {
                        // AUTOPLAY is set by the download-and-play path. When it is set, the
                        // downloaded track is played at once.
                        boolean autoPlay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);

                        if (autoPlay) {
                            if (audioService != null) {
                                // The service receives this playlist before the play intent, so
                                // TRACK_INDEX refers to a position in this list.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUpdateCacheStatus(true);
                            }

                            Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, Podcast16823.this, AudioService.class);

                            playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

                            startService(playIntent);
                            // The PLAY intent starts the service; binding then happens too if it
                            // has not yet, so the controls and receivers can reach the service.
                            startAudioService();
                        }
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        // The toast appears only for files belonging to this playlist; deletions
                        // from other screens pass silently.
                        Toast.makeText(Podcast16823.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");

                // LOADED fires for any cache file, and only this podcast's file triggers a cleanup
                // pass and a redraw.
                if (filename != null && filename.equals("Podcast16823_cache.dat")) {
                    startCleanupTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing error message shows no toast.
                String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast16823.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors audio service broadcasts onto the list, seek bar and status label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this screen's playlist, so
            // another list's playback never moves this seek bar or label.
            if (isPlayingCurrentPlaylist()) {
                if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.valmelio.indo.extra.STATE");
                    int receivedPlayerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0, which sets the bar to the start and
                        // the label through TimeFormatter.
                        int seekMsecs = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekMsecs);
                        setCurrentTimeText(TimeFormatter.formatTime(seekMsecs));
                    }
                } else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");

                    if (message != null) {
                        // Errors go to the title label through setStatusText, which also keeps the
                        // text so it survives recreation.
                        setStatusText(message);
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast16823_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes never alter the RecyclerView's own size, which lets the layout skip
        // remeasuring when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ActivityIds.getId(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the info dialog was open or a fetch was pending at save time; in that case
            // the playlist is loaded with a maximum age of 0 below.
            gettingTrackInfo = pendingTrack != null || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // The restored text is pushed straight into the title label.
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        refreshPending = false;

        if (!Podcast16823_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16823_track_types, R.array.Podcast16823_track_files);

            if (playlistExpandable) {

                needRefresh = true;

                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day, passed to the manager as the
                // maximum age of the saved playlist file.
                long preferredMaxAge = 86400000L;

                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : preferredMaxAge);
            } else {
                // A non-expandable list is built at once from the resource arrays. It uses the
                // same playlist id, item class and modes as expandPlaylist, and refreshList then
                // shows it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.playlistId = "Podcast16823/podcast_playlist_543692_341420_16823";

                builder = builder.withResources(this, R.array.Podcast16823_track_files, R.array.Podcast16823_track_titles, R.array.Podcast16823_track_descriptions, R.array.Podcast16823_track_types);
                builder.advanceMode = Playlist.AdvanceMode.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.valmelio.indo.Podcast16823_Episode";
                playlist = builder.build();

                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreated activity keeps the values
            // restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16823_track_types, R.array.Podcast16823_track_files);
                needRefresh = playlistExpandable;
            }

            // A manager expansion still in flight from before recreation shows the spinner; its
            // PLAYLIST_EXPANDED or ERROR broadcast hides it again.
            if (Podcast16823_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this screen is in front, the hardware volume keys control the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadBannerAd(this, adLayout);

        // Stores the current display rotation, or leaves -1 when no display is returned.
        Display display = ( (WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the share text for one item. The title gets a parenthesised list of album, artist and
     * formatted date, each included only when non-empty and separated by ", ", followed by a space
     * and the uri. For example, a title "T", an empty album, artist "A" and a date give "T (A,
     * <short date>) " plus the uri. An item with no title uses only its uri. The result is always
     * wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem track) {
        String trackInfo = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.pubDate;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder(title + " (");

                    if (hasAlbum) {
                        sb.append(album);

                        if (hasArtist) {
                            sb.append(", " + artist);
                        }

                        if (hasYear) {
                            // pubDate is parsed by DateParser and formatted by DateUtils as an
                            // abbreviated date in the device locale.
                            sb.append(", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasArtist) {
                        sb.append(artist);

                        if (hasYear) {
                            sb.append(", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasYear) {
                        sb.append(DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }

                    sb.append(")");

                    title = sb.toString();
                }

                if (title.length() > 0) {
                    trackInfo = title + " ";
                }

                trackInfo += track.uri;
            } else {
                String uri = track.uri;

                if (uri != null && uri.length() > 0) {
                    trackInfo = track.uri;
                }
            }
        }

        // Even a null track yields the listening_to string, filled with an empty value.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing age as the maximum age in
     * milliseconds. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.valmelio.indo.Podcast16823.PlaylistManager.action.LOAD", null, this, Podcast16823_PlaylistManager.class);

        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16823_playlist.json");
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Off the main thread, walks the playlist and brings each cache entry into line with the disk
     * and with the audio service. It returns whether anything changed, so the list is redrawn only
     * when needed.
     */
    final class CacheCleanupTask extends AsyncTask {
        public CacheCleanupTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                // When external storage is unavailable, localFileExists is not consulted. Every
                // entry marked downloaded then counts as missing and is reset to not downloaded.
                boolean cleanupEnabled = StorageUtils.isExternalStorageAvailable();
                boolean autoDownloadEnabled = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // playing item, so no track here is matched as current.
                    AudioItem playingItem = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();

                    for (int i = 0; i < size; ++i) {
                        // Checked once per track, so onStop's cancel ends the loop between tracks
                        // rather than mid-update.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.isSameAs(playingItem);

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean localFileExists = cleanupEnabled && localFileExists(uri);

                                    // A download whose file has vanished loses its downloaded
                                    // flag, so the menu offers Download again.
                                    if (!localFileExists) {
                                        boolean wasDownloaded = false;

                                        audioCacheService.setDownloaded(uri, wasDownloaded);

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued tracks are downloaded in this pass only when
                                // auto-download is on and the track is downloadable and not live;
                                // autoplay is off.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        boolean autoPlay = false;

                                        audioCacheService.downloadItem(track.uri, autoPlay, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;

                                    audioCacheService.setStatus(uri, newState);

                                    changed = true;
                                }
                            }

                            // The current item's status is set from the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. A stopped service leaves the status unchanged.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        CacheItem.CacheState newState = CacheItem.CacheState.STREAMING;

                                        audioCacheService.setStatus(uri, newState);

                                        changed = true;
                                    } else {
                                        CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;

                                        audioCacheService.setStatus(uri, newState);

                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;

                                    audioCacheService.setStatus(uri, newState);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the downloaded flags are checked against
                    // the files.
                    int size = playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean localFileExists = cleanupEnabled && localFileExists(uri);

                                    if (!localFileExists) {
                                        boolean wasDownloaded = false;

                                        audioCacheService.setDownloaded(uri, wasDownloaded);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService audioCacheServiceCopy = audioCacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh pass on each call. AsyncTask.execute runs tasks one at a time on its serial
     * executor, so passes queue rather than overlap.
     */
    private void startCleanupTask() {
        cleanupTask = new CacheCleanupTask();

        if (cleanupTask != null) {
            cleanupTask.execute(new Void[0]);
        }
    }

    /**
     * The file path comes from the cache service's mapping for the uri. A null or empty uri, or no
     * bound cache, gives false.
     */
    private boolean localFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, which means a status query should be
     * tried.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Applies the repeat mode to the service and the playlist, and stores its enum name under
     * REPEAT_MODE. commit writes synchronously. A null or empty toastText shows no toast, which is
     * how the options-menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.valmelio.indo.SoundBoardActivity", 0);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the title label. The view is looked
     * up lazily, and playTrack and onStop null it, so the next call finds it again.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time label on first use and keeps it; a layout without the label ignores the
     * text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the request, then checks the storage permission. If it is granted, the ringtone is
     * set at once and the pending request cleared. If not, permission is requested with the group
     * as request code, after a confirmation dialog when the platform says to show a rationale;
     * onRequestPermissionsResult finishes the job with pendingItem.
     */
    private void setRingtoneWithPermission(int group, int which) {
        pendingGroup = group;
        pendingItem = which;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast16823.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Refusing, or any other button, drops the pending request so a
                                // later permission result cannot act on it.
                                pendingGroup = -1;
                                pendingItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // The group maps to the RingtoneManager type: 1 to ringtone, 2 to notification, 3 to
            // alarm. Other values do nothing.
            switch (group) {
                case RINGTONE_GROUP_RINGTONE:
                    setTrackAsRingtone(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_GROUP_NOTIFICATION:
                    setTrackAsRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_GROUP_ALARM:
                    setTrackAsRingtone(which, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingGroup = -1;
            pendingItem = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; cancelling
     * by back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Called when a fetch ends, possibly from a background thread. It clears the task fields at
     * once and posts the dialog work to the main thread through handler.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult downloadResult) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed rather than dismissed, so the next showDialog
                    // recreates it and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");

                        // A stream song title is added after a blank line, for example "Episode" +
                        // separator + separator + "Song".
                        if (downloadResult.getSongTitle().length() > 0) {
                            trackTitle = track.title + separator + separator + downloadResult.getSongTitle();
                        } else {
                            trackTitle = track.title;
                        }

                        StringBuilder shoutcast = new StringBuilder();

                        // The stream block has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast.append(downloadResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcast.append(separator);
                        shoutcast.append(getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners));
                        shoutcast.append(separator);
                        shoutcast.append(getString(R.string.metadata_peak_listeners, downloadResult.peakListeners));
                        shoutcast.append(separator);
                        shoutcast.append(getString(R.string.metadata_max_listeners, downloadResult.maxListeners));
                        shoutcast.append(separator);
                        shoutcast.append(getString(R.string.metadata_bitrate, downloadResult.bitrate));

                        trackShoutcast = shoutcast.toString();
                    } else {
                        trackTitle = track.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // and shows only the title, stream block and description.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;
                    // The scroll position resets to the top for a new track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service, keeping the service's place in it. If the service holds a
     * different playlist, it returns without handing anything over. When the service's index no
     * longer points at its playing item, the item is searched for by identity and then by uri. For
     * example, if the service plays uri X at index 3 and the new list gained an episode before it,
     * item 3 differs, X is found at 4, and 4 becomes the new current index.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();

                // The check compares with the playlist field, not the argument. An identical
                // object skips the index search and only copies the playback state.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the new list, which the context menu
                // reads as playbackState.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // With no service playlist, the new list is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Validates the request and hands the work to SetRingtoneService with the item, playlist
     * folder and type; its reply goes to SetRingtoneReceiver. External storage must be mounted,
     * the index valid and the source not live. Each failure shows its own toast.
     */
    private void setTrackAsRingtone(int position, int ringtoneType) {
        String sdCardStatus = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
            if (playlist != null) {
                AudioItem playableItem = null;

                if (playlist.isValidIndex(position)) {
                    playableItem = playlist.getItem(position);
                }

                if (playableItem != null) {
                    if (playableItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // Any phone type other than PHONE_TYPE_NONE, or no TelephonyManager at
                        // all, counts as having a phone radio.
                        boolean isGSM = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are allowed on any device.
                        if (isGSM || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", playableItem);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localised name for a RingtoneManager type and throws IllegalArgumentException for
     * any other value. setTrackAsRingtone passes only the three types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16823_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Lowercases the activity type and adds "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Opens the episode screen for the tapped row; negative positions are ignored. The playlist
     * goes through the manager's static slot and the index through TRACK_INDEX. The launch is
     * handed to AdLoader.showInterstitial wrapped in AdActionRunnable.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast16823_Episode.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast16823_PlaylistManager.setCachedPlaylist(playlist);
            AdLoader.showInterstitial(this, new AdActionRunnable(this, intent));
        }
    }

    /**
     * Builds the per-row menu. Each item's id is the row position, which onContextItemSelected
     * reads back. For a remote downloadable item not yet downloaded, it offers download, cancel
     * and stream choices. Otherwise it offers play, pause, stop, rewind and delete. Without a
     * bound cache service, only track info and share can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playableItem = playlist.getItem(position);

            if (playableItem != null) {
                menu.setHeaderTitle(playableItem.title);
                menu.add(CONTEXT_MENU_GROUP_FILE_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (playableItem != null && playableItem.isDownloadable() && !playableItem.isLocal() && !audioCacheService.isDownloaded(playableItem.uri)) {
                    if (canDownload) {
                        String uri = playableItem.uri;
                        CacheItem.CacheState status;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Download and Play is also hidden while the item streams.
                        boolean enabled = audioCacheService != null &&
                                (status = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING;

                        if (enabled) {
                            if (audioCacheService.getStatus(playableItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the cache reports DOWNLOADING.
                    boolean downloadInProgress = audioCacheService != null && audioCacheService.getStatus(playableItem.uri) == CacheItem.CacheState.DOWNLOADING;

                    if (downloadInProgress) {
                        menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String uri = playableItem.uri;
                    CacheItem.CacheState status;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean enabled = audioCacheService != null &&
                            (status = audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING;

                    if (enabled) {
                        menu.add(CONTEXT_MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // True when this row is the current index of the service's playlist. The
                    // service's isPlaying and isPaused calls then decide pause and stop.
                    boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

                        // Rewind needs either a live playback position above 0 or, for a row that
                        // is not current, saved cache progress above 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(playableItem.uri) > 0) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // The state comes from the playlist copy, which syncServicePlaylist fills from
                    // the service.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is current and already Playing.
                    if (!isPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlaying) {
                        // Pause is offered while Playing or Preparing, and Stop in any state but
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(playableItem.uri) > 0) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items whose file the cache reports as downloaded.
                    if (playableItem != null && audioCacheService.isDownloaded(playableItem.uri)) {
                        menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int secondaryColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The manager reads the list from its static cached-playlist slot, so setCachedPlaylist must
     * run before startService. The reply is the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelio.indo.Podcast16823.PlaylistManager.action.SAVE", null, this, Podcast16823_PlaylistManager.class);

        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16823_playlist.json");
        Podcast16823_PlaylistManager.setCachedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. The cached slot receives a playlist built with this screen's id, modes and item
     * class, the intent carries the array resource ids, and the spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast. The intent uses the application context.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelio.indo.Podcast16823.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16823_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.playlistId = "Podcast16823/podcast_playlist_543692_341420_16823";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.valmelio.indo.Podcast16823_Episode";

        Playlist plistToExpand = builder.build();

        Podcast16823_PlaylistManager.setCachedPlaylist(plistToExpand);

        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16823_track_files);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16823_track_titles);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16823_track_descriptions);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16823_track_types);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16823_playlist.json");
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationChecker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * On the first call it installs an EpisodeListAdapter bound to this screen's listeners; later
     * calls point the existing adapter at the current playlist and cache. It then scrolls to the
     * row saveListState stored and, if a start was requested, plays the first track.
     */
    private void refreshList() {
        if (recyclerView != null) {
            boolean isPlayingCurrentPlaylist;

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16823));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);

                    if (audioCacheService != null) {
                        adapter.setCacheSnapshot(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts track 0 only when the service is stopped, or paused on some other
                // playlist; playback already running on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Marks the position current, then plays it through the service. The track is taken from the
     * adapter, so nothing plays without an adapter or a service reference. Cached progress of 0 or
     * more is sent as SEEK_TO to resume there, and a negative value adds no seek. If the service
     * is not bound, the same intent is used to bind it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem track;

        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        } else {
            track = null;
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdateCacheStatus(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(track.uri);

                if (progress >= 0) {
                    intent.putExtra("com.valmelio.indo.extra.SEEK_TO", progress);
                }
            }

            startService(intent);
            // Dropping the cached label forces setStatusText to look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Binds the audio service, creating it if needed, unless a bind is done or pending. The
     * connection arrives later in audioConnection.onServiceConnected, where the playlist is handed
     * over.
     */
    private void startAudioService() {
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.valmelio.indo.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Supplies the shuffle order given to each playlist built or received here and consulted by
     * the shuffle button. The local starts as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * When returning from a stopped state with an expandable list, the interstitial is reset and
     * the list refreshed according to the manager's status. EXPANDED triggers another expansion,
     * SAVED a load accepting files up to one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resetInterstitial();

            PlaylistStatus status = Podcast16823_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs are created once per id and reused, so this only builds them;
     * onPrepareDialog fills them on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_WAIT_FOR_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the wait cancels the fetch and drops the pending track. The
                // dialog is removed so the next request creates it again and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills the views from the track-info fields. Each of the five sections
     * shows its heading, divider and text only when its value is non-empty, and is GONE otherwise.
     * For the wait dialog, starts the fetch for pendingTrack, so each showDialog call begins one
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        // A missing or empty title shows the track_has_no_title text instead.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading1 = trackInfoView.findViewById(R.id.artist_heading);
                View line1 = trackInfoView.findViewById(R.id.artist_line);
                TextView text1 = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading1 != null) {
                        heading1.setVisibility(View.VISIBLE);
                    }

                    if (line1 != null) {
                        line1.setVisibility(View.VISIBLE);
                    }

                    if (text1 != null) {
                        text1.setText(trackArtist);
                        text1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading1 != null) {
                        heading1.setVisibility(View.GONE);
                    }

                    if (line1 != null) {
                        line1.setVisibility(View.GONE);
                    }

                    if (text1 != null) {
                        text1.setVisibility(View.GONE);
                    }
                }

                View heading2 = trackInfoView.findViewById(R.id.album_heading);
                View line2 = trackInfoView.findViewById(R.id.album_line);
                TextView text2 = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }

                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }

                    if (text2 != null) {
                        text2.setText(trackAlbum);
                        text2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }

                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }

                    if (text2 != null) {
                        text2.setVisibility(View.GONE);
                    }
                }

                View heading3 = trackInfoView.findViewById(R.id.year_heading);
                View line3 = trackInfoView.findViewById(R.id.year_line);
                TextView text3 = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (heading3 != null) {
                        heading3.setVisibility(View.VISIBLE);
                    }

                    if (line3 != null) {
                        line3.setVisibility(View.VISIBLE);
                    }

                    if (text3 != null) {
                        text3.setText(trackYear);
                        text3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading3 != null) {
                        heading3.setVisibility(View.GONE);
                    }

                    if (line3 != null) {
                        line3.setVisibility(View.GONE);
                    }

                    if (text3 != null) {
                        text3.setVisibility(View.GONE);
                    }
                }

                View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView text4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading4 != null) {
                        heading4.setVisibility(View.VISIBLE);
                    }

                    if (line4 != null) {
                        line4.setVisibility(View.VISIBLE);
                    }

                    if (text4 != null) {
                        text4.setText(trackShoutcast);
                        text4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading4 != null) {
                        heading4.setVisibility(View.GONE);
                    }

                    if (line4 != null) {
                        line4.setVisibility(View.GONE);
                    }

                    if (text4 != null) {
                        text4.setVisibility(View.GONE);
                    }
                }

                View heading5 = trackInfoView.findViewById(R.id.description_heading);
                View line5 = trackInfoView.findViewById(R.id.description_line);
                TextView text5 = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading5 != null) {
                        heading5.setVisibility(View.VISIBLE);
                    }

                    if (line5 != null) {
                        line5.setVisibility(View.VISIBLE);
                    }

                    if (text5 != null) {
                        text5.setText(trackDescription);
                        text5.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, after the new text has
                        // been laid out; an earlier scroll would be clamped to the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading5 != null) {
                        heading5.setVisibility(View.GONE);
                    }

                    if (line5 != null) {
                        line5.setVisibility(View.GONE);
                    }

                    if (text5 != null) {
                        text5.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT_FOR_TRACK_INFO) {
            // The track is read once into a final local, because fetch callbacks clear
            // pendingTrack.
            final AudioItem selectedTrack = pendingTrack;

            if (selectedTrack != null) {
                if (selectedTrack.source.isLive()) {
                    // A live source whose uri matches lastBadHtml skips the status query and shows
                    // the item's own details with an empty result.
                    boolean hasNewHtml = hasNewHtml(selectedTrack.uri);

                    if (hasNewHtml) {
                        pendingTrack = selectedTrack;
                        final Podcast16823TrackListener callback = new Podcast16823TrackListener(this, selectedTrack);

                        // Podcast16823TrackListener remembers a stream whose status failed; the
                        // user is told, and the wait ends.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(DownloadResult result) {
                                callback.onTrackInfo(result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failed query also clears the task fields, so a later request
                                // can start a new fetch.
                                callback.onError(url, code);
                                trackInfoTask = null;
                                pendingTrack = null;
                                handler.post(new Podcast16823TrackInfoErrorTask(Podcast16823.this));
                            }
                        };

                        TrackLoader streamInfoTask = new TrackLoader(listener);

                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{selectedTrack.uri});
                    } else {
                        showTrackInfo(selectedTrack, DownloadResult.empty());
                    }
                } else {
                    pendingTrack = selectedTrack;

                    Podcast16823TrackInfoListener listener = new Podcast16823TrackInfoListener(this, selectedTrack);

                    // Bundled assets are read through an AssetFileDescriptor, and any other source
                    // is fetched by uri.
                    if (selectedTrack.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);

                        trackInfoTask = assetTask;

                        try {
                            String fileName = selectedTrack.uri;
                            String audioFolder = playlist.folder;

                            // A non-empty playlist folder is prefixed to the asset name; folder
                            // "audio" and uri "ep.mp3" give "audio/ep.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException exception) {
                            // openFd throws IOException when the asset cannot be opened; the fetch
                            // is abandoned and the plain details are shown.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                // The item's own title and description are shown, posted so it
                                // runs after onPrepareDialog returns.
                                handler.post(new Podcast16823ShowTrackInfoTask(this, selectedTrack));
                            }
                        }
                    } else {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);

                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{selectedTrack.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With nothing to fetch, the dialog is removed in a post, after this call
                    // returns.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Back from the system write-settings screen. If writing is now allowed, the pending request
     * resumes, and storage permission may still be asked for next. Otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingItem != -1) {
                    setRingtoneWithPermission(pendingGroup, pendingItem);
                }
            } else {
                pendingGroup = -1;
                pendingItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 the settings permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system screen for this package's
     * write-settings access, and the result comes back to onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS. Cancel clears the request.
     */
    private void requestWriteSettingsPermission(int group, int which) {
        pendingGroup = group;
        pendingItem = which;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.valmelio.indo"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroup = -1;
                        pendingItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingItem = -1;
            }
        });
    }

    /**
     * Removes the spinner from the refresh item and clears the pending flag, so a later
     * onCreateOptionsMenu does not show it again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        progressPending = false;
    }

    /**
     * Shows the spinner now if the refresh item exists; otherwise sets progressPending so
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * True only when a service reference exists and its playlist is the same as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Connects to the audio and cache services and registers the four receivers. Each receiver is
     * created only while its field is null, and onStop nulls the fields after unregistering. This
     * pairing keeps a receiver from being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;

            bindService(new Intent("com.valmelio.indo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.valmelio.indo.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.valmelio.indo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Saves track-info, status and refresh state under the keys onCreate reads. The scroll offset
     * is read from the live view only while the info dialog is showing. The pending track is saved
     * only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cleanup pass, unbinds both services and unregisters every receiver. The adapter
     * loses its cache snapshot before the cache service is unbound. Cached views are dropped, and
     * hiding the spinner also clears progressPending.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast16823_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();

        if (episodeAdapter != null) {
            episodeAdapter.setCacheSnapshot((CacheSnapshot) null);
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
    }

    /**
     * Inflates the list menu. The share item is always shown as an action, or removed when
     * showShareAction is off. The refresh item is kept only when needRefresh is set, and it
     * remembers a spinner requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);

        if (gotoMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();

                gotoMenuItem.setVisible(playingCurrentPlaylist && position != -1);
            } else {
                gotoMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first completely visible row, 0 when none is, in this activity's private
     * preferences. When a playlist exists, its playback state name and current index are stored
     * too. refreshList reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Items handled here return true; the rest, and repeat items with no playlist, fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text comes first from a prepared service: its now-playing text, unless
                // empty or the no_track text, plus a space and the current uri. Without a prepared
                // service, it is built from the playlist's current item. With neither, it names
                // this screen through ActivityIds and accentColor.
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentTrack.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityIds.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);

                startActivity(preferencesIntent);
                break;
            // Shuffle items are marked unhandled and passed on to the superclass.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                handled = false;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;

                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Menu repeat choices pass no toast text, so they change the mode silently, unlike
                // the repeat button.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Opens the episode screen on the playing track, passing the playlist through the
                // manager's static slot. Without a service playing this list, or with no current
                // index, a toast explains there is none.
                if (playlist != null && audioService != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex == -1 || !playingCurrentPlaylist) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        Intent nowPlayingIntent = new Intent(this, Podcast16823_Episode.class);

                        nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        nowPlayingIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast16823_PlaylistManager.setCachedPlaylist(playlist);
                        startActivity(nowPlayingIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id holds the row position; -1 and unknown groups go to the superclass. Ringtone
     * groups run only when their can-set flag is on. With write-settings access they go straight
     * to setRingtoneWithPermission; otherwise they ask for that access first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();
        boolean handled;

        if (position != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_GROUP_RINGTONE:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_GROUP_RINGTONE, position);
                        }
                    }
                    break;
                case RINGTONE_GROUP_NOTIFICATION:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_GROUP_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_GROUP_NOTIFICATION, position);
                        }
                    }
                    break;
                case RINGTONE_GROUP_ALARM:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_GROUP_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_GROUP_ALARM, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);

                            if (track != null) {
                                String label = buildTrackLabel(track);
                                String shareText = label.length() == 0
                                        ? getString(R.string.listening_to, ActivityIds.getName(this, accentColor))
                                        : label;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_FILE_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            track.source.isLive();
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            pendingTrack = track;
                            showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.uri, false, true);
                            } else {
                                // Without a bound cache service, the request goes by intent.
                                // AUTOPLAY true makes the DOWNLOADED broadcast start playback in
                                // AudioCacheServiceReceiver.
                                Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.uri, false, false);
                                // break leaves the switch, so the intent fallback is skipped and
                                // the item still counts as handled.
                                break;
                            }

                            Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STREAM:
                    // Stream and Play both go through playTrack with the row position; the service
                    // is handed the same playlist in both cases.
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and Stop act only when the row is the current item of the service's
                    // playlist; other rows are ignored.
                    if (audioService != null && playlist != null && ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )) {
                        audioService.playerType = 2;
                        audioService.setUpdateCacheStatus(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )) {
                        audioService.playerType = 2;
                        audioService.setUpdateCacheStatus(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean rewound;

                        // For the playing row, the service seeks to 0 and the saved progress is
                        // zeroed. For another row, only the saved progress is zeroed, so playTrack
                        // later sends SEEK_TO 0.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound it deletes directly; otherwise a
                                // DELETE intent goes to the service. The DELETED broadcast then
                                // shows the toast.
                                audioCacheService.deleteItem(track.uri);
                                break;
                            }

                            Intent deleteIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.valmelio.indo.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and starts its
     * current index. Previous and next go to the service only when it plays this list; otherwise
     * they just move this playlist's current index and redraw. The repeat button cycles modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int i = v.getId();

            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    // With no playlist, index 0 is sent.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", position);
                    intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (i == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (i == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (i == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing each step
                // in a toast.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
            }
        }
    }

    /**
     * Request codes are the ringtone groups. A grant sets the item saved in pendingItem as that
     * type, and a denial does nothing. The pending request is cleared afterwards in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RINGTONE_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingGroup = -1;
        pendingItem = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
