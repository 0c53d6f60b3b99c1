/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * assignment through two bound services: AudioService plays tracks, and AudioCacheService keeps
 * download, play state and saved progress per URI. The playlist is either built straight from
 * resource arrays or loaded and expanded by Podcast16835_PlaylistManager, which answers through
 * broadcasts. onStart binds both services and registers four receivers, and onStop undoes all of
 * them. When the audio service already holds the same playlist, the activity adopts the service's
 * instance so both share one current index and playback state. CacheSyncTask reconciles cache
 * entries with files on disk and with the player, and the list adapter is redrawn whenever that
 * state changes.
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
 * The adapter calls back into this activity through onItemClick and onCreateItemContextMenu. The
 * transport buttons call back through onClick, so the list, the menus and the buttons all act on
 * the same playlist and service fields.
 */
public class Podcast16835 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ItemContextMenuListener, ActivityCallbacks.ActionCallback, ActivityCallbacks.ActionCallbackExtra {

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIds.getId. It is passed to
     * ActivityIds.getName to build the fallback "listening to" share text when no track text is
     * available.
     */
    int themeColor = -1;

    /**
     * Ids for the managed-dialog API. DIALOG_GETTING_TRACK_INFO is a progress dialog whose
     * onPrepareDialog starts the metadata fetch. showTrackInfo later removes it and shows
     * DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu items carry the action in their group id and the playlist position in their
     * item id. onContextItemSelected therefore reads what to do from getGroupId and which track
     * from getItemId.
     */
    private static final int MENU_GROUP_CONTEXT_RINGTONE = 1;
    private static final int MENU_GROUP_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_CONTEXT_ALARM_SOUND = 3;
    private static final int MENU_GROUP_CONTEXT_VIEW_TRACK_INFO = 6;
    private static final int MENU_GROUP_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_CONTEXT_STREAM = 14;
    private static final int MENU_GROUP_CONTEXT_PLAY = 15;
    private static final int MENU_GROUP_CONTEXT_PAUSE = 16;
    private static final int MENU_GROUP_CONTEXT_STOP = 17;
    private static final int MENU_GROUP_CONTEXT_REWIND = 18;
    private static final int MENU_GROUP_CONTEXT_DELETE = 19;
    private static final int MENU_GROUP_CONTEXT_SHARE = 4;

    /**
     * Together these hold a permission round trip in progress: the PERMISSION_REQUEST_* type and
     * the playlist index it applies to. -1 in both means nothing is pending. Every path that
     * completes, denies or cancels the request resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionGroup = -1;
    /**
     * Replaced in onStart with the user's default play mode from PodcastPreferences.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    private Toast toast = null;
    private int seekTargetMs = -536870913;
    private int seekDurationMs = -536870913;
    /**
     * serviceBound is set once the audio service connects. serviceStarting is set as soon as a
     * bind is issued, so bindAudioService does not bind a second time while the first bind is
     * still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each ringtone-type context action does its work only when the matching flag is true. While a
     * flag is false, the action is consumed and nothing happens.
     */
    private boolean ringtonePermissionAllowed = false;
    private boolean alarmPermissionAllowed = false;
    private boolean notificationPermissionAllowed = false;
    /**
     * shareEnabled controls whether the context menu offers Share and whether selecting it does
     * anything. shareAsAction pins the toolbar share item as an always-visible icon, or removes it
     * from the menu.
     */
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Used as request codes for ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult. The same values select the RingtoneManager type in
     * requestRingtonePermission, so the code alone identifies which kind of sound to set.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Both file names are scoped to this screen. The playlist file goes to every PlaylistManager
     * load, save and expand intent. The cache file is passed to AudioCacheService.switchCache and
     * is checked against the LOADED broadcast.
     */
    private static final String PLAYLIST_FILENAME = "Podcast16835_playlist.json";
    private static final String AUDIO_CACHE_FILENAME = "Podcast16835_cache.dat";
    /**
     * Returned as the analytics activity type, and lowercased with "_event" appended to form the
     * event name "podcast_event".
     */
    private static final String EVENT_NAMESPACE = "Podcast";
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is available.
     */
    private boolean progressWanted;
    /**
     * When true, track 0 starts playing as soon as the service connects or the adapter is
     * refreshed, and the flag is then cleared. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Inflated once in onCreateDialog and filled on each onPrepareDialog. The fields below hold
     * the text it shows, so the dialog can be rebuilt after recreation.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the description in the track-info dialog. onSaveInstanceState captures it
     * and onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. A non-null value when the progress dialog is prepared
     * triggers the fetch, and it is saved as a Parcelable so a recreated activity resumes the
     * fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result or error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI compared in isNewTrackStatus. A live item whose URI equals it skips the network fetch
     * and shows its info with an empty result. volatile makes a write from one thread visible to
     * reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    /**
     * True when the track resources must be expanded by PlaylistManager rather than built
     * directly. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean needRefreshAction; // needs to be saved/restored
    boolean showingTrackInfo; // needs to be saved/restored
    /**
     * The list shown on screen. The service's instance replaces it when the two match, and the
     * manager's instance replaces it when a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * Only the most recently started sync task is kept; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSnapshot cacheSnapshot;
    /**
     * Null until the options menu is built, and also null when the refresh item is removed. The
     * refresh animation methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private int toolbarColor; // set by onToolbarSwatchReady()
    /**
     * Constructed with the activity, so it posts to the Looper of the thread that creates the
     * activity. It is used to move dialog changes out of onPrepareDialog and to run listener
     * results as separate messages.
     */
    private final Handler handler = new Handler();

    /**
     * Binds without starting, using the START action and player type 2. BIND_AUTO_CREATE creates
     * the service if it isn't running. The binder arrives in audioServiceConnection, which sets
     * serviceBound.
     */
    private void bindAudioService() {
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.valmelio.indo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * On connect, the AudioService comes from the reference held in the ServiceBinder. If the
     * service has no playlist, it takes this one. If it holds the same playlist, the activity
     * adopts the service's instance and gives it to the adapter, so the current index and state
     * match what is playing. A different non-empty playlist in the service is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binderService) {
            ServiceBinder binder = (ServiceBinder)binderService;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none: the service is handed this
                // screen's playlist and told to keep cache status updated.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdateCacheStatus(true);
                }
                else {
                    // Adopting the service's instance means later index changes from the service
                    // are visible here without copying.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUpdateCacheStatus(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A new task is created for each run, because an AsyncTask instance can execute
                // only once.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A first-track play requested before the service existed runs now that the
                // service can receive it.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Rebuilding the menu lets onPrepareOptionsMenu show or hide "go to current track"
            // against the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is first switched to this screen's cache file, so the status
     * queries that follow and the adapter read this screen's entries. It is then handed to the
     * adapter as its cache snapshot, and a cache sync runs.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binderService) {
            ServiceBinder binder = (ServiceBinder)binderService;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache(AUDIO_CACHE_FILENAME);
            if ((audioService != null) && (playlist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Cache status updates are re-enabled only when the service is playing this same
                // playlist.
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setUpdateCacheStatus(true);
                }
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the adapter's snapshot stops it from querying a cache service that is no
            // longer bound.
            cacheBound = false;
            cacheSnapshot = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot((CacheSnapshot) null);
            }
        }
    };
    /**
     * Gates the Download and "Download and play" context entries for every instance of this
     * screen.
     */
    private static boolean downloadEnabled = true;
    /**
     * The same guard pair as serviceBound and serviceStarting, for the cache service. Both are set
     * in onStart and cleared in onStop.
     */
    private boolean cacheBound, cacheBinding;

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Prev and next go to the service only while it plays this playlist.
     * Otherwise they move the local playlist's index and redraw the list without starting
     * playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent = null;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // 0 is used when there is no playlist.
                    final int index = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
                    intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    final String eventName = analyticsEventName();
                    final String currentActivityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaybackActive is true only when the service holds this same playlist, so
                // commands never skip tracks in a different playlist.
                if (isPlaybackActive()) {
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
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode = null;
                String message = "";
                Playlist.ShuffleMode currentMode = currentShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // A null playlist or a null repeat mode counts as OFF. Each tap then cycles OFF,
                // then ONE_TRACK, then ALL_TRACKS, then back to OFF, and a toast names the new
                // mode.
                Playlist.RepeatMode currentRepeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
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
     * Each run flips the current-time view between visible and invisible. Repeated runs make the
     * time blink.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Set when the activity is about to be recreated for a configuration change, and reset in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * An item id of -1 carries no playlist position and goes to super. Otherwise the group picks
     * the action. The ringtone groups first need WRITE_SETTINGS; without it the user is sent to
     * the system settings screen, and onActivityResult resumes with the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            Intent shareIntent = null;
            switch (groupId) {
                case MENU_GROUP_CONTEXT_RINGTONE:
                    handled = true;
                    if (ringtonePermissionAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, id);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                        }
                    }
                    break;
                case MENU_GROUP_CONTEXT_NOTIFICATION_SOUND:
                    handled = true;
                    if (notificationPermissionAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION, id);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                        }
                    }
                    break;
                case MENU_GROUP_CONTEXT_ALARM_SOUND:
                    handled = true;
                    if (alarmPermissionAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_ALARM, id);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, id);
                        }
                    }
                    break;
                case MENU_GROUP_CONTEXT_SHARE: {
                    handled = true;
                    if (shareEnabled) {
                        // The share text comes from buildTitle. The activity-name text is used
                        // only when that comes back empty.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String allText = buildTitle(audioItem);
                                if (allText.length() == 0) {
                                    allText = getString(R.string.listening_to, ActivityIds.getName(this, themeColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", allText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // The fetch itself starts in onPrepareDialog, which reads pendingTrackItem when
                // the progress dialog is shown.
                case MENU_GROUP_CONTEXT_VIEW_TRACK_INFO: {
                    handled = true;
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.source.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    break;
                }
                case MENU_GROUP_CONTEXT_PLAY:
                    handled = true;
                    playTrack(id);
                    final String context_play_eventName = analyticsEventName();
                    final String context_play_currentActivityTitle = getActivityTitleForAnalytics();
                    break;
                // Pause and Stop act only when the service plays this playlist and the chosen
                // position is its current track. For any other row they do nothing.
                case MENU_GROUP_CONTEXT_PAUSE:
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrent = isPlaylistPlaying && playlist.isCurrentIndex(id);
                            if (isCurrent) {
                                audioService.playerType = 2;
                                audioService.setUpdateCacheStatus(true);
                                shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(shareIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CONTEXT_STOP:
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrent = isPlaylistPlaying && playlist.isCurrentIndex(id);
                            if (isCurrent) {
                                audioService.playerType = 2;
                                audioService.setUpdateCacheStatus(true);
                                shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(shareIntent);
                            }
                        }
                    }
                    break;
                // For the current track, the player seeks to 0 and the saved progress is reset.
                // For another track, only the saved progress is reset, so the next playTrack
                // passes a SEEK_TO of 0. The list is redrawn only if something was rewound.
                case MENU_GROUP_CONTEXT_REWIND:
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean rewound = false;
                            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrent = isPlaylistPlaying && playlist.isCurrentIndex(id);
                            if (isCurrent) {
                                audioService.playerType = 2;
                                audioService.setUpdateCacheStatus(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(id), 0);
                                }
                                rewound = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // When the cache service is bound it is called directly. Otherwise a DELETE intent
                // starts it, and the resulting DELETED broadcast shows a toast through
                // AudioCacheServiceReceiver.
                case MENU_GROUP_CONTEXT_DELETE:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                shareIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
                                startService(shareIntent);
                            }
                        }
                    }
                    break;
                // Live streams and non-downloadable items are skipped. The unbound path sends the
                // request as an intent with AUTOPLAY true. When DOWNLOADED or ALREADY_IN_CACHE
                // arrives with that extra, AudioCacheServiceReceiver starts playback.
                case MENU_GROUP_CONTEXT_DOWNLOAD_AND_PLAY:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true);
                                } else {
                                    shareIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    shareIntent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
                                    shareIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
                                    startService(shareIntent);
                                }
                                final String eventName = analyticsEventName();
                                final String currentActivityTitle = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as "Download and play", but AUTOPLAY is false, so a finished download does
                // not start playback.
                case MENU_GROUP_CONTEXT_DOWNLOAD:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, false);
                                } else {
                                    shareIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    shareIntent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
                                    shareIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                                    startService(shareIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the action is consumed and
                // does nothing.
                case MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD:
                    handled = true;
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Streaming uses the same playTrack path as Play; the service decides how the item
                // is played.
                case MENU_GROUP_CONTEXT_STREAM:
                    handled = true;
                    playTrack(id);
                    final String stream_eventName = analyticsEventName();
                    final String stream_currentActivityTitle = getActivityTitleForAnalytics();
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16835_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_NAMESPACE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screens' class names come from a string-array resource used by the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
	public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * A negative position is ignored. The episode screen receives only the index, so the playlist
     * itself is handed over through PlaylistManager's static setter. The launch runs through
     * AdActionRunnable after the interstitial, and CLEAR_TOP reuses an existing instance of that
     * screen in the back stack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast16835_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast16835_PlaylistManager.setPlaylist(playlist);
            AdActionRunnable actionRunnable = new AdActionRunnable(this, intent);
            AdLoader.showInterstitial(this, actionRunnable);
        }
    }

    /**
     * Entries depend on cache state. A bound cache service with a remote, downloadable,
     * not-yet-downloaded item gets download, cancel, stream, pause, stop and rewind entries from
     * its cache status. Any other item under a bound cache service gets play, pause, stop, rewind
     * and delete entries from the playlist's playback state. Without the cache service, only Track
     * info and Share are added. Each item id is the row position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        final int notUsed = 0;
        if ((playlist == null) || (playlist.isValidIndex(position) == false)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            if ((audioItem != null) && audioItem.isDownloadable() && (audioItem.isLocal() == false) && (audioCacheService.isDownloaded(audioItem.uri) == false)) {
                if (downloadEnabled) {
                    String uri = audioItem.uri;
                    boolean downloadAndPlay = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState fromStatus = audioCacheService.getStatus(uri);
                        // Download entries need a status other than QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. For example, STOPPED gets both download entries,
                        // while STREAMING gets only Download because of the check that follows.
                        downloadAndPlay = (fromStatus != CacheItem.CacheState.QUEUED) && (fromStatus != CacheItem.CacheState.DOWNLOADING) && (fromStatus != CacheItem.CacheState.DOWNLOADED) && (fromStatus != CacheItem.CacheState.PLAYING);
                    }
                    if (downloadAndPlay) {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(MENU_GROUP_CONTEXT_DOWNLOAD_AND_PLAY, position, notUsed, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_CONTEXT_DOWNLOAD, position, notUsed, R.string.audio_context_menu_download);
                    }
                }

                boolean cancelDownload = false;
                String uri = audioItem.uri;
                if (audioCacheService != null) {
                    CacheItem.CacheState fromStatus = audioCacheService.getStatus(uri);
                    // Cancel appears only while the item is actually DOWNLOADING.
                    cancelDownload = (fromStatus == CacheItem.CacheState.DOWNLOADING);
                }
                if (cancelDownload) {
                    menu.add(MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD, position, notUsed, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered only while the item isn't already streaming, downloading or downloaded.
                if (audioCacheService != null) {
                    CacheItem.CacheState fromStatus = audioCacheService.getStatus(uri);
                    // cancelDownload is reused here as the flag for offering Stream; PLAYING also
                    // excludes it.
                    cancelDownload = (fromStatus != CacheItem.CacheState.STREAMING) && (fromStatus != CacheItem.CacheState.DOWNLOADING) && (fromStatus != CacheItem.CacheState.DOWNLOADED) && (fromStatus != CacheItem.CacheState.PLAYING);
                } else {
                    cancelDownload = false;
                }
                if (cancelDownload) {
                    menu.add(MENU_GROUP_CONTEXT_STREAM, position, notUsed, R.string.audio_context_menu_stream);
                }
                // showPause ends up true only for the current track of the playlist the service is
                // playing.
                boolean showPause = false;
                if (audioService != null) {
                    showPause = playlist.isSamePlaylist(audioService.getPlaylist());
                }
                if (showPause) {
                    showPause = playlist.isCurrentIndex(position);
                }
                if (showPause && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_CONTEXT_PAUSE, position, notUsed, R.string.audio_context_menu_pause);
                }
                // Stop is offered while playing or paused, and Rewind is offered when the player
                // position is past 0. For other rows, Rewind appears only when the cache holds
                // saved progress above 0.
                if (showPause && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_CONTEXT_STOP, position, notUsed, R.string.audio_context_menu_stop);

                    if (audioService != null) {
                        if (audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_CONTEXT_REWIND, position, notUsed, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(MENU_GROUP_CONTEXT_REWIND, position, notUsed, R.string.audio_context_menu_rewind);
                }
            } else {
                // For downloaded, local or non-downloadable items, state comes from the playlist's
                // playbackState, which syncServicePlaylist copies from the service.
                boolean showPlay = false;
                if (audioService != null) {
                    showPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                }
                if (showPlay) {
                    showPlay = playlist.isCurrentIndex(position);
                }
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is offered for every row except the current track while it is Playing.
                if (!showPlay || (playbackState != AudioService.PlaybackState.Playing)) {
                    menu.add(MENU_GROUP_CONTEXT_PLAY, position, notUsed, R.string.audio_context_menu_play);
                }
                if (showPlay) {
                    // Pause is offered while Playing or Preparing, and Stop for any state except
                    // Stopped.
                    if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                        menu.add(MENU_GROUP_CONTEXT_PAUSE, position, notUsed, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_CONTEXT_STOP, position, notUsed, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null) {
                        if (audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_CONTEXT_REWIND, position, notUsed, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(MENU_GROUP_CONTEXT_REWIND, position, notUsed, R.string.audio_context_menu_rewind);
                }

                if (audioItem != null) {
                    // Delete is offered only for items whose file the cache reports as downloaded.
                    if (audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(MENU_GROUP_CONTEXT_DELETE, position, notUsed, R.string.audio_context_menu_delete);
                    }
                }
            }
        }
        // Track info is added for every valid row, whatever the cache state.
        menu.add(MENU_GROUP_CONTEXT_VIEW_TRACK_INFO, position, notUsed, R.string.audio_context_menu_track_info);
        if (shareEnabled) {
            menu.add(MENU_GROUP_CONTEXT_SHARE, position, notUsed, R.string.audio_context_menu_share);
        }
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted, the pending ringtone
     * request continues to the storage permission step; otherwise the pending state is dropped.
     * Every result is still forwarded to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Permission granted
                if ((pendingPermissionRequest != -1) && (pendingPermissionGroup != -1)) {
                    this.requestRingtonePermission(pendingPermissionRequest, pendingPermissionGroup);
                }
            } else {
                // Permission not granted
                pendingPermissionRequest = -1;
                pendingPermissionGroup = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the shared NavigationChecker, for the "material" flavor, whether the parent screen can
     * be reached.
     */
    @Override
    protected boolean isParentReachable() {
        final String appFlavor = "material";
        return navigationChecker.isReachable(this, appFlavor);
    }

    /**
     * Builds "title (artist, album, date) uri" and leaves out the parts that are empty. For
     * example, title "Ep 1", artist "A", no album and a parseable pubDate give "Ep 1 (A,
     * <abbreviated date>) <uri>". With no title, the URI alone is used, and with neither the inner
     * text is empty. The result is always wrapped in the listening_to string.
     */
    private String buildTitle(AudioItem audioItem) {
        String text = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            text = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.pubDate;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        // pubDate is parsed and shown as an abbreviated month and day, not as a
                        // plain year.
                        text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (hasYear) {
                    text += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                }
                text += ")";
            }
            if (text.length() > 0) {
                text += " ";
            }
            text += audioItem.uri;
        } else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            text = audioItem.uri;
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * The pending pair is stored first, so the dialog and permission callbacks can pick it up
     * later. There are three outcomes. If the permission is already granted, the ringtone is set
     * at once and the pending state is cleared. If it was denied before, a rationale dialog asks
     * again. Otherwise the system prompt appears directly, with ringtoneType as the request code.
     */
    private void requestRingtonePermission(int ringtoneType, int index) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionGroup = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The user has denied the permission before, so explain and ask again.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored pending type, so
                                // onRequestPermissionsResult maps it back to a ringtone type.
                                ActivityCompat.requestPermissions(Podcast16835.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionGroup = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionGroup = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
            } else {
                // The result arrives in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already granted
            switch (ringtoneType) {
                // Maps the request type to the matching RingtoneManager type. An unknown type does
                // nothing and still clears the pending state.
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionGroup = -1;
        }
    }

    /**
     * Records the pending pair, explains why, then on OK opens the system screen for changing this
     * package's write-settings permission. The negative button and a cancel both clear the pending
     * state, because showPermissionDialog wires the same click listener to both buttons and it
     * switches on which button was pressed.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionGroup = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The result arrives in onActivityResult().
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.valmelio.indo"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionGroup = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionGroup = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Sets up the list and restores dialog and refresh state, then picks where the playlist comes
     * from. If PlaylistManager is idle, an expandable playlist is loaded from its saved file,
     * while a non-expandable one is built straight from resource arrays and shown. If the manager
     * is already loading or expanding, the screen waits for its broadcast and shows the spinner
     * only while expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast16835_activity_title);

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ActivityIds.getId(this);
        }
        boolean isDialogShowing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SI_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SI_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SI_GETTING_TRACK_INFO);
            // True when either the progress dialog or the track-info dialog was up when state was
            // saved.
            isDialogShowing = (pendingTrackItem != null) || showingTrackInfo;
            trackTitle = savedInstanceState.getString(SI_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SI_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SI_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SI_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SI_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SI_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SI_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SI_STATUS_TEXT);
            // A restored status message is put back into the track title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWanted = savedInstanceState.getBoolean(SI_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SI_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SI_PLAYLIST_IS_EXPANDABLE);
        }
        refreshPending = false;
        if (!Podcast16835_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16835_track_types, R.array.Podcast16835_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final int msPerDay = 86400000;
                // 86400000 ms is one day (24 × 60 × 60 × 1000). While a track-info dialog is being
                // restored, 0 is passed instead.
                final long maxAge = ((showingTrackInfo == false) && (isDialogShowing == false)) ? msPerDay : 0;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable tracks become a playlist at once. Advance mode is MANUAL, repeat
                // is OFF, and items open the episode screen class.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast16835/podcast_playlist_543692_341420_16835";
                expander = expander.withResources(this, R.array.Podcast16835_track_files, R.array.Podcast16835_track_titles, R.array.Podcast16835_track_descriptions, R.array.Podcast16835_track_types);
                expander.advanceMode = Playlist.AdvanceMode.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.valmelio.indo.Podcast16835_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // Only a first creation recomputes expandability; a recreated activity keeps the flags
            // restored from the bundle. The playlist will arrive through PlaylistManagerReceiver
            // once onStart registers it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16835_track_types, R.array.Podcast16835_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast16835_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once the layout exists.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The track-info dialog is built around trackInfoView. OK and cancel clear showingTrackInfo,
     * so it isn't restored after recreation. Cancelling the progress dialog cancels a running
     * fetch and removes the dialog, so the next showDialog builds it again in onCreateDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                   .setView(trackInfoView)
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
                    }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is either pinned to the toolbar with its icon or removed. Refresh is kept only when
     * needRefreshAction is set, and a spinner requested earlier starts now that its item exists.
     * The base overload receives the inflater and true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Only the fetch and the object references are dropped here; the service connections were
     * already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share text comes from the prepared service's now-playing text, skipped when it equals the
     * no_track string, followed by the current item's URI. Without a prepared service it comes
     * from the playlist's current item through buildTitle, and the activity name is the last
     * fallback. For example, now-playing "Ep 3" gives the listening_to text for "Ep 3", then a
     * space and the URI.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            default:
                break;
            case R.id.share:
                handled = true;
                String allText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (nowPlayingText.equals(getString(R.string.no_track)) == false)) {
                        allText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (allText.length() > 0) {
                            allText += " ";
                        }
                        allText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    allText = buildTitle(playlist.getCurrentItem());
                }
                if (allText.length() == 0) {
                    allText = getString(R.string.listening_to, ActivityIds.getName(this, themeColor));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", allText);
                startActivity(sendIntent);
                break;
            case R.id.preferences:
                handled = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Scroll position and playback state are saved before the expand request.
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops the spinner.
            case R.id.refresh:
                handled = true;
                savePlaybackPosition();
                expandPlaylist();
                final String eventName = analyticsEventName();
                final String currentActivityTitle = getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                handled = true;
                // Opens the episode screen only when the service plays this playlist and a current
                // index is set. This matches the visibility rule in onPrepareOptionsMenu.
                if ((playlist != null) && (audioService != null)) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isPlaylistPlaying && (index != -1)) {
                        intent = new Intent(this, Podcast16835_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast16835_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
                case R.id.shuffle_mode_on: {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    break;
                }
                case R.id.shuffle_mode_off: {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    break;
                }
            // Repeat items pass null text, so no toast is shown. Without a playlist they stay
            // unhandled and fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the screen leaves the foreground, so the scroll index and the playback state
     * saved in preferences stay current.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Runs each time showDialog is called. For track info, each section shows its heading, rule
     * and text only when its field is non-empty, so the empty artist, album and year from
     * showTrackInfo are hidden. For the progress dialog, it starts the fetch for pendingTrackItem,
     * or removes the dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        titleText.setText(trackTitle);
                    } else {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams use TrackLoader unless their URI equals lastBadHtml.
                if (audioItem.source.isLive()) {
                    if (isNewTrackStatus(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        final Podcast16835TrackCallback callback = new Podcast16835TrackCallback(this, audioItem);
                        // The callback remembers a stream whose status failed; the user is told,
                        // and the wait ends.
                        TrackLoader task = new TrackLoader(new TrackInfoTask.Listener() {
                            // Both listener methods forward to the callback. onError additionally
                            // clears the fetch state and posts Podcast16835FailureTask, so the
                            // failure handling runs as a separate message.
                            @Override
                            public void onTrackInfo(DownloadResult metadata) {
                                callback.onTrackInfo(metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                callback.onError(url, code);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                handler.post(new Podcast16835FailureTask(Podcast16835.this));
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    Podcast16835InfoListener callback = new Podcast16835InfoListener(this, audioItem);
                    // Bundled assets are read through a file descriptor; anything else is fetched
                    // by URI with MetadataFetchTask.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist.folder;
                            // The folder is prefixed only when set. For example, folder "audio"
                            // with uri "ep1.mp3" opens "audio/ep1.mp3", and an empty folder opens
                            // "ep1.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The fallback is posted instead of run inline, because this code is
                            // inside onPrepareDialog for the very progress dialog that
                            // Podcast16835ShowInfoTask removes.
                            if (handler != null) {
                                handler.post(new Podcast16835ShowInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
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
     * "Go to current track" is visible only while the service plays this playlist and a current
     * index exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                item.setVisible(isPlaylistPlaying && (index != -1));
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type. An empty grantResults array, which the system returns
     * for an interrupted request, counts as denied. The pending pair is cleared after every
     * result, including unknown codes forwarded to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionGroup = -1;
    }

    /**
     * Receives PlaylistManager results. LOADED and EXPANDED both adopt the manager's playlist,
     * reset repeat to OFF and apply the current shuffle mode, sync it with the service and redraw.
     * LOADED also saves it back, while EXPANDED stops the spinner. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelio.indo.Podcast16835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the previous list. A service with no playlist also counts as playing it.
                boolean isPlayingPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist servicePlaylist = Podcast16835_PlaylistManager.getPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The merged list is written back to the playlist file through
                    // PlaylistManager.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.valmelio.indo.Podcast16835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.valmelio.indo.Podcast16835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist servicePlaylist = Podcast16835_PlaylistManager.getPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is stopped even when the manager supplied no playlist.
                stopRefreshAnimation();
            } else if ("com.valmelio.indo.Podcast16835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valmelio.indo.Podcast16835.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Receives cache broadcasts. STATUS_CHANGE redraws the list. DOWNLOADED and ALREADY_IN_CACHE
     * with AUTOPLAY start playback of that URI when it belongs to this playlist. DELETED shows a
     * toast for items in this playlist. LOADED for this screen's cache file re-runs the sync.
     * ERROR shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    // URIs not found in this playlist stay at -1 and are ignored, so another
                    // screen's downloads never start playback here.
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(uri);
                    }
                    if (index != -1) {
                        boolean autoplay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUpdateCacheStatus(true);
                            }
                            // The PLAY intent is started even when no service is bound.
                            // bindAudioService then connects this screen to the service that
                            // intent starts.
                            final Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, Podcast16835.this, AudioService.class);
                            playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                    if ((uri != null) && (uri.length() > 0)) {
                        if (playlist != null) {
                            if (playlist.indexOfUri(uri) != -1) {
                                Toast.makeText(Podcast16835.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            } else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
                // LOADED broadcasts for other cache files are ignored.
                if ((filename != null) && (filename.equals(AUDIO_CACHE_FILENAME))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast16835.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every action is ignored unless the service is playing this playlist. STATE_CHANGED redraws
     * the rows. POSITION_CHANGED moves the seek bar and time text when a seek bar exists. ERROR
     * shows its message through setStatusText, which also keeps it for recreation.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.valmelio.indo.extra.STATE");
                    int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String time = formatTime(position);
                        setTimeText(time);
                    }
                } else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                    if (status != null) {
                        setStatusText(status);
                    }
                }
            }
        }
    }

    /**
     * doInBackground walks every playlist item on a worker thread and returns whether any cache
     * entry changed. onPostExecute then redraws on the main thread. With the audio service it also
     * resumes queued downloads and brings PLAYING, STREAMING and PAUSED states in line with the
     * player. Without the service it only checks downloaded files. The walk stops early once the
     * task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((playlist == null) || (audioCacheService == null)) {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
                return new Boolean(changed);
            }

            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();
            if (audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // isCurrent is used only together with isPlaylistPlaying, so no item counts as
                // current while a different playlist plays.
                AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = playlist.size();
                for (int index = 0; (index < playlistSize) && !isCancelled(); index++) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    boolean isCurrent = audioItem.isSameAs(currentItem);
                    boolean isInCache = audioCacheService.contains(uri);
                    if (isInCache) {
                        CacheItem audioCacheItem = audioCacheService.getItem(uri);
                        boolean wasDownloaded = audioCacheItem.downloaded;
                        // A downloaded flag is kept only when external storage is available and
                        // the file at the cache path exists.
                        boolean canKeepDownloaded = storageAvailable && downloadedFileExists(uri);
                        // A track marked as downloaded whose file is missing is no longer downloaded.
                        if (wasDownloaded) {
                            if (canKeepDownloaded == false) {
                                audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }

                        CacheItem.CacheState fromStatus = audioCacheItem.state;
                        // Queued entries start downloading when auto-download is enabled. Live or
                        // non-downloadable items stay queued.
                        if (downloadAllowed && (fromStatus == CacheItem.CacheState.QUEUED)) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                audioCacheService.downloadItem(audioItem.uri, false, false);
                            }
                        } else if ((fromStatus == CacheItem.CacheState.PLAYING) || (fromStatus == CacheItem.CacheState.STREAMING)) {
                            if (isPlaylistPlaying && isCurrent) {
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current track's status is written from the player every pass: STREAMING
                    // or PLAYING while playing, PAUSED while paused, and left unchanged otherwise.
                    if (isPlaylistPlaying && isCurrent) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (audioService.isPaused()) {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                int playlistSize = playlist.size();
                for (int index = 0; (index < playlistSize) && !isCancelled(); index++) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    boolean isInCache = audioCacheService.contains(uri);
                    if (isInCache) {
                        CacheItem audioCacheItem = audioCacheService.getItem(uri);
                        boolean wasDownloaded = audioCacheItem.downloaded;
                        boolean canKeepDownloaded = storageAvailable && downloadedFileExists(uri);
                        if (wasDownloaded) {
                            if (canKeepDownloaded == false) {
                                audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // Nothing is redrawn when the task was cancelled or no entry changed.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected void onCancelled() {
        }

        public CacheSyncTask() {
            super();
        }
    }
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SI_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SI_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SI_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SI_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SI_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SI_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SI_BAD_7_HTML = "LastBad7Html";
    private static final String SI_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SI_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SI_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SI_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SI_STATUS_TEXT = "StatusText";
    private static final String SI_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SI_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
     * the named preferences file. commit writes synchronously. One toast is reused, so rapid taps
     * replace its text instead of queueing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences settings = getSharedPreferences("com.valmelio.indo.SoundBoardActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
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
     * Holds the visibility that blinkRunnable applies on its next run.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Each receiver is null while unregistered. onStart registers only the null ones, and onStop
     * unregisters them and nulls them again.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Runs when a stopped screen returns. For expandable playlists the interstitial is reset. An
     * EXPANDED manager status triggers a fresh expand, a SAVED status reloads with a one-day
     * maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
            PlaylistStatus status = Podcast16835_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final int msPerDay = 86400000;
                loadPlaylist(msPerDay);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingTrackItem is written only when non-null. The description scroll is read live from the
     * showing dialog so it survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(SI_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(SI_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SI_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SI_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SI_TRACK_INFO_TITLE, trackTitle);
        outState.putString(SI_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(SI_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(SI_TRACK_INFO_YEAR, trackYear);
        outState.putString(SI_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(SI_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(SI_START_PROGRESS_WHEN_ACTION_READY, progressWanted);
        outState.putBoolean(SI_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SI_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SI_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four receivers, each guarded so a repeated onStart
     * does not bind or register twice. The play mode is re-read each time because the preferences
     * screen may have changed it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if ((cacheBound == false) && (cacheBinding == false)) {
            cacheBinding = true;
            Intent intent = new Intent("com.valmelio.indo.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.valmelio.indo.Podcast16835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelio.indo.Podcast16835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelio.indo.Podcast16835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelio.indo.Podcast16835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelio.indo.Podcast16835.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding; an expand requested
     * here saves afterwards. Then the sync is cancelled, the audio service is unbound with both
     * flags cleared so the next onStart binds again, and the cache snapshot is detached before the
     * cache service is unbound. Finally the receivers are unregistered, cached views are dropped
     * and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean alreadySavingOrExpanding = Podcast16835_PlaylistManager.isSavingOrExpanding(this);
            if (alreadySavingOrExpanding == false) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot((CacheSnapshot) null);
            }
            if (cacheBound) {
                unbindService(cacheServiceConnection);
                cacheBound = false;
                cacheBinding = false;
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
        stopRefreshAnimation();
    }

    /**
     * -1 is treated as no color, and the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String analyticsEventName() {
        return EVENT_NAMESPACE.toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a configured but not yet filled playlist (id, modes, item class)
     * through its static setter. It then asks for expansion from the resource arrays, with a
     * request to save afterwards. PLAYLIST_EXPANDED or ERROR reports the outcome to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.valmelio.indo.Podcast16835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16835_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast16835/podcast_playlist_543692_341420_16835";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.valmelio.indo.Podcast16835_Episode";
        Podcast16835_PlaylistManager.setPlaylist(expander.build());
        expandIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16835_track_files);
        expandIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16835_track_titles);
        expandIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16835_track_descriptions);
        expandIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16835_track_types);
        expandIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * maxAge is in milliseconds. The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter leads to an expand.
     */
    private void loadPlaylist(final long maxAge) {
        Intent loadIntent = new Intent("com.valmelio.indo.Podcast16835.PlaylistManager.action.LOAD", null, this, Podcast16835_PlaylistManager.class);
        loadIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The adapter is created once and updated after that. The scroll position saved by
     * savePlaybackPosition is then restored. A pending first-track play runs here only if the
     * service is stopped, or paused on another playlist; either way the flag is cleared.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16835));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheSnapshot(audioCacheService);
                    }
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                // getPreferences(0) is this activity's private preferences file, the same one
                // savePlaybackPosition writes to.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // Saves the list scroll position and the playlist's playback state.
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example a single row taller than the screen,
            // and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (index != -1) ? index : 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        // The current index may be -1 when no track is selected.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Means the service holds this same playlist, not that it is playing.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) && (playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache path
     * for that URI.
     */
    private boolean downloadedFileExists(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getPath(uri)).exists();
    }

    // Brings the audio service's playlist in line with a newly loaded playlist, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist equals the screen's, only the playback state is copied. If it
        // is the same playlist with changed contents, the current track is located in the new list
        // and set as current. A different playlist returns without touching the service. A service
        // with no playlist simply receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.isDebugEnabled();
                // Both callers assign playlist to newPlaylist before calling, so comparing against
                // the field compares against the new list.
                if (audioPlaylist.isEqualTo(playlist) == false) {
                    if (audioPlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    // The index is kept when the same item still sits there. Otherwise the item is
                    // searched by identity, then by URI. For example, if two new episodes are
                    // added at the top, the track at old index 4 is found at 6, and 6 becomes
                    // current.
                    if ((index == -1) || (AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem()) == false)) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Fetch state is cleared at once, and the dialog work runs as a posted message. A non-empty
     * result gives a title of the item title, two line breaks and the stream's song title, plus a
     * status block with online or offline, listeners, peak, maximum and bitrate. Artist, album and
     * year are set empty so their sections hide, and the scroll starts at the top.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackTitle = "";
                    trackShoutcast = "";
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = audioItem.title + newline + newline + result.getSongTitle();
                        }
                        else {
                            trackTitle = audioItem.title;
                        }
                        trackShoutcast = ((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    boolean isNewTrackStatus = isNewTrackStatus(audioItem.uri);
                }
            });
        }
    }

    /**
     * The same click listener is wired to OK and Cancel, so callers must switch on the button
     * pressed.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A null URI returns false. Any non-null URI is new while lastBadHtml is null.
     */
    private boolean isNewTrackStatus(String uri) {
        boolean isNew = false;
        if (uri != null) {
            isNew = uri.equals(lastBadHtml) == false;
        }
        return isNew;
    }

    static String formatTime(int milliseconds) {
        return TimeFormatter.formatTime(milliseconds);
    }

    /**
     * The view is looked up once and reused.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The text is also kept in statusText, so onSaveInstanceState can restore it. The view is
     * looked up again whenever onStop or playTrack has dropped it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The refresh item's action view becomes a ProgressBar. If the menu isn't built yet, only the
     * request is recorded.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressWanted = false;
        } else {
            // The menu isn't ready yet; start once it is created.
            progressWanted = true;
        }
    }

    /**
     * Removing the action view brings back the item's normal icon, and clearing progressWanted
     * prevents a later menu build from restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWanted = false;
    }

    /**
     * Reads the player position and shows it. It reschedules itself on the seek bar every 1000 ms
     * while the service is playing. A position of -1 shows "0:00", and polling stops once playback
     * stops, the seek bar is gone or the service is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = formatTime(position);
                        setTimeText(time);
                    } else {
                        seekBar.setProgress(position);
                        String time = "0:00";
                        setTimeText(time);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist is passed through the manager's static setter, and the SAVE intent names the
     * file to write.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.valmelio.indo.Podcast16835.PlaylistManager.action.SAVE", null, this, Podcast16835_PlaylistManager.class);
        saveIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast16835_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The current index is set first. The item is read from the adapter, so nothing more happens
     * without an adapter item or a service. The play intent carries the index and, when the cache
     * has progress of 0 or more, a SEEK_TO that resumes from it; Rewind sets that progress to 0.
     * When unbound, the same play intent is used to bind.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioItem audioItem = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(i);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdateCacheStatus(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", i);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(audioItem.uri);
                if (position >= 0) {
                    intent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;
            if (serviceBound == false) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so external storage must be present.
     * Live streams are rejected. A ringtone needs telephony, while notification and alarm sounds
     * don't. The item, its folder and the type go to SetRingtoneService; an invalid index shows
     * the could-not-get-item toast.
     */
    private void setAsRingtone(int i, int ringtoneType) {
        boolean external = "mounted".equals(Environment.getExternalStorageState());
        if (external) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive() == false) {
                        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        boolean hasTelephony = true;
                        // Without a TelephonyManager the device is assumed to have telephony.
                        if (tm != null) {
                            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        }
                        if (!hasTelephony && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
     * Accepts only the ringtone, notification and alarm types; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
        }
        return name;
    }

    /**
     * Supplies the shuffle mode used when building, expanding and reloading playlists, and when
     * the shuffle indicator is tapped.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
}
