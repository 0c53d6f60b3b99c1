/*
 * Runs a podcast episode list screen: it binds to a playback service and a download-cache service,
 * shows the playlist in a RecyclerView, and turns row taps, context-menu choices and toolbar items
 * into intents for those services. The playlist is built from string-array resources, or, when
 * those arrays mark it expandable, a playlist manager service loads, expands and saves it and
 * reports back by broadcast. onStart binds both services and registers four receivers, and onStop
 * undoes all of that. A background task keeps cache entry states in line with the playlist and
 * player, and track details are fetched behind a progress dialog.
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
 * Základní aktivita s funkcí přehrávače.
 */
public class Podcast16842 extends AndromoActivity
        implements View.OnClickListener, EpisodeListAdapter.ItemClickListener,
        EpisodeListAdapter.ItemContextMenuListener, ActivityCallbacks.ActionCallback, ActivityCallbacks.ActionCallbackExtra {

    // Příznak povolení stahování:
    private static boolean downloadEnabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable is the only code here that reads
     * it, asking whether the parent can be reached with the "material" argument.
     */
    private static AndromoActivity.NavigationChecker themeHelper = new AndromoActivity.NavigationChecker();

    // Objekt služby s přehráváčem:
    private AudioService audioService;
    // Příznak připojení objektu služby:
    private boolean serviceBound;
    // Příznak pro hlášení, zda bylo zažádáno o připojení objektu služby:
    private boolean serviceBindPending;

    // Objekt služby se správou mezipaměti:
    private AudioCacheService audioCacheService;
    // Příznak připojení služby správy mezipaměti:
    private boolean cacheServiceBound;
    // Příznak, zda bylo zažádáno o připojení služby správy mezipaměti:
    private boolean cacheBindPending;

    // Posluchač hlášení o přehrávání:
    private AudioServiceReceiver audioServiceReceiver;
    // Posluchač hlášení na správu mezipaměti:
    private AudioCacheServiceReceiver audioCacheReceiver;
    // Posluchač hlášení na ukládání melodie jako vyzváněcí:
    private SetRingtoneReceiver setRingtoneReceiver;
    // Posluchač hlášení správce seznamu skladeb:
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Úloha sladění stavů položek mezipaměti se seznamem:
    private CacheCleanupTask cacheCleanupTask;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view, and both skip their work while it is still null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description scroll view in dialog 2. It is saved from the live
     * view while the dialog shows, restored in onCreate (default 0), reset to 0 by showTrackInfo
     * and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Title text for dialog 2; with the album, artist, year, stream status and description strings
     * below it is written by showTrackInfo, saved and restored across recreation, and read by
     * onPrepareDialog. A null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Context group 6 sets it before showing dialog 3,
     * onPrepareDialog starts the fetch from it, and completion, error, cancel and onDestroy clear
     * it. It is saved as a parcelable so a recreated screen knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running detail fetch; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption, and showTrackInfo and the error paths drop it once the result is in.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URI whose metadata counted as seen; isNewMetadata compares against it and it is
     * saved under the key "LastBad7Html". It stays null unless a saved state restores it.
     */
    volatile String lastMetadataHtml;
    /**
     * True when the resource arrays say the playlist must be expanded by the manager service; it
     * decides whether onRestart reloads or re-expands and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as both a playlist and the service are available,
     * either in onServiceConnected or refreshList, and the flag is then cleared. onCreate sets it
     * to false.
     */
    private boolean needsAutoStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs while the screen is being
     * recreated for a configuration change, and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh toolbar item, or null before the menu is created or when refresh was removed
     * from it; start and stop of the refresh spinner act on this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that came before refreshMenuItem existed;
     * onCreateOptionsMenu replays it. It is saved across recreation so a spinner for an ongoing
     * expansion comes back.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel listener clear it. A
     * restored true value makes onCreate load the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the adapter. When the service already holds the same playlist this field
     * adopts the service's instance, so index and state changes are seen by both.
     */
    private Playlist playlist;
    private CacheSnapshot cacheListener;
    /**
     * The seek bar and the two text views below are looked up lazily and null-checked before each
     * use; onStop and playTrack drop them so the next use queries the current layout.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last status or error text written to the track title view, kept so onSaveInstanceState can
     * store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Activity id resolved in onCreate through ActivityIds.getId; share text falls back to the
     * name it maps to when no track text is available.
     */
    int headerResId = -1;
    /**
     * A pending ringtone request: the type (1 ringtone, 2 notification sound, 3 alarm) and the
     * playlist index it applies to. -1 means no request; the type also serves as the permission
     * request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Default play mode read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * One Toast reused by setRepeatMode so repeated taps update a single message instead of
     * creating a new one each time.
     */
    private Toast toast = null;

    private int minFlags = -536870913;
    private int maxFlags = -536870913;

    // Povolení nastavení položky jako vyzvánění, zvuku upozornění a budíku:
    private boolean ringtoneAllowed = false;
    /**
     * With these three left false, context groups 1 to 3 do nothing in onContextItemSelected, and
     * onCreateItemContextMenu does not add those groups.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareEnabled adds the share entry to each row's context menu and lets group 4 run;
     * shareMenuEnabled keeps the share item in the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility phase of the current-time label, flipped on every run of titleBlinker.
     */
    private boolean blinkState = false;

    // Handler prvků uživatelského rozhraní:
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int displayRotation = -1;

    // Posluchač změny stavu připojení k přehráváči:
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on each bind. Only a non-null playlist and service go through the hand-over below;
        // the menu is invalidated in every case so the go-to-current-track item can reappear.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's serviceReference; the null check
            // below covers a binder that yields no instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Three cases: an empty service gets this list; a service already holding the same
            // playlist makes this screen adopt the service's object and point the adapter at it; a
            // service playing a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every hand-over in this class also sets playerType to 2, the same value sent
                    // as the PLAYER_TYPE intent extra.
                    audioService.playerType = 2;
                    audioService.setUpdateCacheStatus(true);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setUpdateCacheStatus(true);
                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // The cache entries are re-synced now that the player's state can be read; the
                // task does nothing until the cache service is also bound.
                cacheCleanupTask = new CacheCleanupTask();
                if (cacheCleanupTask != null) {
                    cacheCleanupTask.execute();
                }
                // The deferred auto-start runs only once, on whichever of this callback and
                // refreshList sees both a playlist and the service first.
                if (needsAutoStart) {
                    playTrack(0);
                    needsAutoStart = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference, and the next onStop
            // sees serviceBound false and skips unbindService.
            serviceBound = false;
        }
    };

    // Posluchač změny připojení ke správci mezipaměti:
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Selects this screen's own cache file in the cache service, tells a player already on
        // this list to report cache status, gives the adapter the service as its cache snapshot
        // and re-syncs entries.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The same file name is matched in the LOADED broadcast, so a load of another screen's
            // cache does not trigger a re-sync here.
            audioCacheService.switchCache("Podcast16842_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUpdateCacheStatus(true);
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }
            cacheCleanupTask = new CacheCleanupTask();
            if (cacheCleanupTask != null) {
                cacheCleanupTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter is detached from the cache so rows stop reading cache state from a
            // disconnected service.
            cacheServiceBound = false;
            cacheListener = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, using blinkState as the
     * phase; nothing happens while the label is not yet found.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and label, then posts itself again after 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seek = audioService.getPosition();
                    // A position of -1 is still written to the bar, but the label shows "0:00"
                    // instead of a formatted time.
                    if (seek != -1) {
                        progressBar.setProgress(seek);
                        // Looked up lazily because the view may have been dropped, or not found
                        // yet when the updater first ran.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) Podcast16842.this.findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seek));
                        }
                    } else {
                        progressBar.setProgress(seek);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) Podcast16842.this.findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives player broadcasts and acts only while the service holds this screen's playlist, so
     * events about another list do not move this seek bar or redraw these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                // A state change may affect any row's icon or label, so the whole list is redrawn.
                if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.valmelio.indo.extra.STATE");
                    int player = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // Position in the broadcast's SEEK_POSITION extra, 0 when missing,
                        // formatted by TimeFormatter for the label.
                        int seek = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seek);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) Podcast16842.this.findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seek));
                        }
                    }
                } else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
                    // Player errors end up in the track title view through setStatusText, which
                    // also keeps them for saved state.
                    String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts; status changes redraw the list, finished downloads may
     * start playback, deletions and errors raise toasts, and a loaded cache file triggers a
     * re-sync.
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
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The broadcast's FROM_URI is looked up in this playlist; an unknown or empty URI,
                // or no playlist, is ignored.
                String path = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(path);
                    }
                    if (index != -1) {
                        // Only downloads requested with AUTOPLAY true start playback: the service
                        // receives this playlist, a PLAY intent carries the found index (a URI at
                        // position 3 sends TRACK_INDEX 3), and the service is bound if it is not
                        // already.
                        boolean playNow = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                        if (playNow) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUpdateCacheStatus(true);
                            }
                            Intent svc = new Intent("com.valmelio.indo.audio.action.PLAY", null, Podcast16842.this, AudioService.class);
                            svc.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
                            svc.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                            startService(svc);
                            // Binding is skipped while a bind is already bound or pending, so this
                            // call adds nothing when the service connection is up.
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                String path = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    // The toast appears only when the deleted file belongs to this playlist.
                    if (playlist != null && playlist.indexOfUri(path) != -1) {
                        Toast.makeText(Podcast16842.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
                // Only this screen's cache file counts; after it loads, cache entries are
                // re-synced and rows redrawn with the loaded states.
                if (filename != null && filename.equals("Podcast16842_cache.dat")) {
                    cacheCleanupTask = new CacheCleanupTask();
                    if (cacheCleanupTask != null) {
                        cacheCleanupTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                // Null or empty error messages are dropped without a toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast16842.this, message, Toast.LENGTH_LONG).show();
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
     * Receives playlist manager results: a loaded or expanded list replaces the shown one, a
     * failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so the test is against the old list: true
                // when the service has no list or holds the one shown until now.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A replacing list always starts with repeat off and the mode from getShuffleMode;
                // the list itself comes from the manager's static current-playlist slot.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast16842_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist hands the new list to the service while keeping its current
                    // track where possible, then the adapter and scroll position are refreshed and
                    // the list is saved.
                    applyPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is built again from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, except savePlaylist is not called here;
                // expandPlaylist already asked the manager to save after expanding.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast16842_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager returned no playlist, so an empty result
                // does not leave it running.
                stopRefreshProgress();
            } else if ("com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException for a name the enum lacks; only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background sync of cache entries with the playlist and the player; it returns true when any
     * entry changed so onPostExecute redraws the list once. It is started on each service bind and
     * cache load and cancelled in onStop.
     */
    final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean> {
        public CacheCleanupTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Without both a playlist and a bound cache service the task changes nothing and
            // returns false.
            if (playlist != null && audioCacheService != null) {
                // When external storage is unavailable no file can be found, so every entry marked
                // downloaded is reset to not downloaded.
                boolean cleanCache = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each step so onStop can end a long scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentTrack);
                            if (audioCacheService.contains(path)) {
                                CacheItem cacheItem = audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is kept only if the file at the cache
                                    // service's path for that URI exists; a missing file clears
                                    // the flag and counts as a change.
                                    boolean fileExists = cleanCache && audioCacheService != null && path != null && path.length() > 0 &&
                                                         new File(audioCacheService.getPath(path)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are fetched with the same
                                // call the download-without-playing menu entry uses, skipping
                                // items that are live or not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // entry as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded-file check runs; playing and queued
                    // states are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (audioCacheService.contains(path)) {
                                CacheItem cacheItem = audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cleanCache && audioCacheService != null && path != null && path.length() > 0 &&
                                            new File(audioCacheService.getPath(path)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task does not touch the views.
            if (!isCancelled()) {
                boolean changed = result.booleanValue();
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
     * Builds the share sentence for an item through the listening_to string. With a title the text
     * is the title, optional "(album, artist, date)" and the URI; without one it is just the URI
     * or an empty string. Title "Ep 1", album "A", no artist or date, URI "e1.mp3" gives "Ep 1 (A)
     * e1.mp3".
     */
    private String describeItem(AudioItem item) {
        String data = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                data = item.uri;
                // A null or empty URI leaves the data empty; the listening_to string is still
                // returned with it.
                if (data == null || data.length() <= 0) {
                    data = "";
                } else {
                    data = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String sDate = item.pubDate;
                boolean bAlbum = album != null && album.length() > 0;
                boolean bArtist = artist != null && artist.length() > 0;
                boolean bDate = sDate != null && sDate.length() > 0;
                data = title;
                // The parenthesis is added only when at least one of album, artist and date is
                // non-empty, and its parts are joined with ", " in that order.
                if (bAlbum || bArtist || bDate) {
                    data = title + " (";
                    if (bAlbum) {
                        data += album;
                        if (bArtist) {
                            data += ", " + artist;
                        }
                        if (bDate) {
                            // Dates are parsed by DateParser and formatted as an abbreviated date
                            // in the device locale.
                            data += ", " + DateUtils.formatDateTime(this, DateParser.parse(sDate).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (bArtist) {
                        data += artist;
                        if (bDate) {
                            data += ", " + DateUtils.formatDateTime(this, DateParser.parse(sDate).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (bDate) {
                        data += DateUtils.formatDateTime(this, DateParser.parse(sDate).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    data += ")";
                }
                if (data.length() > 0) {
                    data += " ";
                }
                // The URI is appended after a space even when it is null or empty.
                data += item.uri;
            }
        }
        return getString(R.string.listening_to, data);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone. Each failure shows its own toast; otherwise SetRingtoneService does
     * the work and reports through SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Only a present TelephonyManager reporting PHONE_TYPE_NONE counts as no
                        // phone, and it blocks only the ringtone type; notification and alarm
                        // sounds still go ahead.
                        boolean noTelephony = telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (noTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder goes with the item so the service can resolve
                            // relative URIs the same way the asset lookup in onPrepareDialog does.
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Stores the type and index first so the permission result, or the rationale dialog, can
     * finish the request later. Without storage permission it asks for it, with a rationale dialog
     * when Android says one is due; with permission it sets the sound at once. Type 2 with index 5
     * calls setAsRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestRingtonePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored type is the request code, so
                                    // onRequestPermissionsResult receives 1, 2 or 3 and knows
                                    // which sound to set.
                                    ActivityCompat.requestPermissions(Podcast16842.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                default:
                                    // Any button other than OK, and a cancel, drop the stored
                                    // request.
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types other than 1 to 3 do nothing, but the stored request is still cleared below.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file with a maximum age in milliseconds; the
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.valmelio.indo.Podcast16842.PlaylistManager.action.LOAD", null, this, Podcast16842_PlaylistManager.class);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16842_playlist.json");
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fetch listeners call this; the fetch handles are cleared at once, and the dialog work is
     * posted to the handler created with this activity. It closes the progress dialog, fills the
     * text fields and shows dialog 2, which onPrepareDialog fills from them.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // DownloadResult.empty() is compared by reference, so only that exact object
                    // or null means no stream details.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String delim = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // The stream's song title goes under the item title after two line
                            // separators; an empty song title leaves just the item title.
                            trackInfoTitle = item.title + delim + delim + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream status: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, each from a string resource.
                        trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + delim +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + delim +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + delim +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + delim +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked so those sections stay hidden; the scroll
                    // offset restarts at the top for the new text.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by button id; the cancel
     * listener covers back-press and outside touches.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * True for a non-null string that differs from lastMetadataHtml; null is never new.
     */
    private boolean isNewMetadata(String html) {
        return html != null && !html.equals(lastMetadataHtml);
    }

    /**
     * On Android versions that require it, the user must grant write-settings access before a
     * sound can be set. OK opens the system screen for this package with request code 50, and
     * onActivityResult resumes; any other choice drops the stored request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valmelio.indo"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE in
     * the shared preferences file passed here, and shows the message if there is one. The options
     * menu passes null, so its repeat changes are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.valmelio.indo.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously and returns a success flag that is not read here.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast16842.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }


    /**
     * Hands a replacing list to the service without losing its place. A service without a list
     * just gets it; one on a different playlist is left alone. Otherwise the current index carries
     * over, or the current item is searched by identity then URI. If the service was at index 4
     * and a new episode pushes that item to 5, index 5 is set.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isDebugEnabled();
                // Both callers assign newPlaylist to the playlist field first, so this compares
                // the service's list with the new one; when they are equal the index search is
                // skipped.
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (currentPlaylist.isSamePlaylist(newPlaylist)) {
                        int currentIndex = currentPlaylist.getCurrentIndex();
                        // The old index is kept only if the new list has the same item at that
                        // position; otherwise the search below runs.
                        if (currentIndex == -1 || !AudioItem.isSameItem(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            currentIndex = -1;
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = newPlaylist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        // A failed search leaves -1, and the new list's current index is then left
                        // unchanged.
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The service's playback state is copied so rows and the context menu show the
                // real state of the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime write-settings grant, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Keeps the text for saved state and writes it into the track title view, which is looked up
     * again if it was dropped.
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
     * Starts a track through the service: selects the index, hands over the playlist, and sends
     * the service's play action with the index. A stored cache progress of 0 or more becomes
     * SEEK_TO, so a track left at 90000 resumes there. Nothing is sent without an adapter item or
     * a connected service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdateCacheStatus(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast16842.this, audioService.getClass());
            intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Dropped so the next status update finds the title view again.
            trackTitleView = null;
            // Binds with the play intent when the connection is not up; serviceBindPending stops
            // bindAudioService from binding a second time.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16842_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent reachability is delegated to the shared helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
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
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 returns from the write-settings screen. If access was granted and a request
     * is stored, the storage-permission step runs next; otherwise the request is dropped. The
     * superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop need a connected service; previous and next
     * go to the service only while it holds this list and otherwise move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Podcast16842.this, audioService.getClass());
                        // The playlist's current index is sent, which is -1 when none is selected;
                        // 0 is sent only when there is no playlist.
                        intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast16842.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast16842.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service holds this list it moves to the previous track itself;
                // otherwise only the local selection moves and the rows are redrawn.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast16842.this, audioService.getClass());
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
                    // Hraje-li tento seznam, požádá službu o další stopu, jinak jen posune výběr v seznamu.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Podcast16842.this, audioService.getClass());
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
                    String shuffleMessage;
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMessage = getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        shuffleMessage = getString(R.string.audio_shuffle_is_off);
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode; without a playlist the current mode counts as OFF.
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
                    break;
            }
        }
    }

    /**
     * Context entries carry the playlist index as item id and the action as group id, as set up in
     * onCreateItemContextMenu. Groups are 1 to 3 ringtone types, 4 share, 6 details, 11 to 13
     * download actions, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. An id of -1 and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            String title;
            String text;
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound first needs write-settings access where Android requires it,
                    // then storage permission; each step resumes the next.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    intent = null;
                    // Sharing uses describeItem for the row's item, falling back to the activity
                    // name when that text is empty; errors show a toast and start nothing.
                    if (shareEnabled) {
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                title = describeItem(audioItem);
                                text = title.length() == 0 ? getString(R.string.listening_to, ActivityIds.getName(this, headerResId)) : title;
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                // Stores the item and shows dialog 3; onPrepareDialog starts the actual fetch from
                // pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Play (15) and stream (14) both go through playTrack with the row's index.
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 14:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 11:
                    // Zařadíme do fronty soubor ke stažení a po stažení ho přehrajeme.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent starts the service. AUTOPLAY true makes the cache
                            // receiver start playback once the DOWNLOADED or ALREADY_IN_CACHE
                            // broadcast carries that flag.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Zařadíme do fronty soubor ke stažení bez přehrání.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Same queueing path as download-and-play, with AUTOPLAY false so
                            // nothing starts when the file arrives.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Zrušíme stahování souboru.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Pause and stop act only when the row is the service's current track on this
                // list; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus(true);
                            Intent svc = new Intent(audioService.getPauseAction(), null, Podcast16842.this, audioService.getClass());
                            startService(svc);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus(true);
                            Intent svc = new Intent(audioService.getStopAction(), null, Podcast16842.this, audioService.getClass());
                            startService(svc);
                        }
                    }
                    break;
                // Rewind on the current track seeks the player to 0 and clears the stored
                // progress. On another row only the stored progress is cleared, so playTrack later
                // sends SEEK_TO 0. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Smažeme stažený soubor z mezipaměti.
                    if (playlist != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // it, and the DELETED broadcast later shows the toast.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set toolbar title
        setToolbarTitle(R.string.Podcast16842_activity_title);

        // obtain a reference to the recycler view first
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // the size of the list view does not depend on its content
        recyclerView.setHasFixedSize(true);
        // and then you have to create a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 means not yet resolved.
        if (headerResId == -1) {
            headerResId = ActivityIds.getId(this);
        }

        boolean needTrackInfo = false;
        // Restores the track dialog text, the pending fetch, the status text and the menu flags
        // that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or a visible dialog means the playlist must be loaded without age
            // limit so the restored item can be found.
            needTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsAutoStart = false;
        // When the manager is not busy, an expandable list is loaded from its saved file and other
        // lists are built straight from the resource arrays. While it is loading or expanding,
        // only the flags are set on a first launch, and the spinner shows during an expansion;
        // results arrive through the receiver registered in onStart.
        if (!Podcast16842_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16842_track_types, R.array.Podcast16842_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours: a saved list older than that is not accepted; with
                // dialog state to restore the maximum age is 0.
                long maxAge = !showingTrackInfo && !needTrackInfo ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // The same id, advance, shuffle, repeat and item class settings are used by
                // expandPlaylist, so both paths describe the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast16842/podcast_playlist_543692_341420_16842";
                expander = expander.withResources(this, R.array.Podcast16842_track_files, R.array.Podcast16842_track_titles, R.array.Podcast16842_track_descriptions, R.array.Podcast16842_track_types);
                expander.advanceMode = Playlist.AdvanceMode.MANUAL;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.valmelio.indo.Podcast16842_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Správce seznamu skladeb právě seznam načítá nebo rozbaluje.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16842_track_types, R.array.Podcast16842_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast16842_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, adLayout);

        // The rotation is read from the default display of the window service.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Dialog 2 shows track
     * details and clears showingTrackInfo on OK or cancel. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling has an effect only while a fetch task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar or removed; the refresh item is kept only for
     * expandable lists, and a spinner requested earlier is started as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so its result cannot reach a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar actions; items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                String message = "";
                String text;
                // With a prepared player the message is its now-playing text (unless it is the
                // no_track placeholder) plus the current item's URI: text "Ep 2" with URI "e2.mp3"
                // gives the listening_to text for "Ep 2" followed by " e2.mp3". Otherwise
                // describeItem of the selected item is used, and the activity name when both are
                // empty.
                if (audioService != null && audioService.isPrepared()) {
                    text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0) {
                        if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, text);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityIds.getName(this, headerResId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast16842.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The list position is saved first, then the list is rebuilt through the manager with
            // the spinner running.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Opens the episode screen at the service's current index of this list; the playlist
            // goes through the manager's static slot, which the episode screen can read.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (!isCurrentPlaylist || currentIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, Podcast16842_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast16842_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }
        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Runs before each show of a managed dialog. For dialog 2 it copies the stored strings into
     * the view; for dialog 3 it starts the fetch for pendingTrackItem, or removes the dialog when
     * there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // Texty se nastavují při každém zobrazení dialogu.
                    TextView textView;
                    // Each section's heading, divider line and text are shown or hidden together,
                    // depending only on whether its string is non-empty.
                    View separator;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out;
                            // scrolling right away would act on the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get stream status from TrackLoader when the URI counts as new
                    // metadata; otherwise the dialog shows right away with no stream details.
                    if (item.source.isLive()) {
                        String htmlUri = item.uri;
                        if (isNewMetadata(htmlUri)) {
                            pendingTrackItem = item;
                            final Podcast16842TrackListener callback = new Podcast16842TrackListener(this, item);
                            // Podcast16842TrackListener remembers a stream whose status failed; the
                            // user is told, and the wait ends.
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                // Results go to the track listener; errors also clear the fetch
                                // handles and post an error task, which ends the progress wait.
                                @Override
                                public void onTrackInfo(DownloadResult result) {
                                    callback.onTrackInfo(result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    callback.onError(url, code);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    handler.post(new Podcast16842TrackInfoErrorTask(Podcast16842.this));
                                }
                            };
                            TrackLoader loader = new TrackLoader(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{htmlUri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Podcast16842TrackInfoListener listener = new Podcast16842TrackInfoListener(this, item);
                        // Bundled assets are read through an asset file descriptor, remote files
                        // through MetadataFetchTask; both report to the same info listener.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                // A non-empty folder is prefixed: folder "audio" with URI
                                // "ep1.mp3" opens "audio/ep1.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast16842ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for instance after a recreation where the fetch
                    // already ended, the restored progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * The go-to-current-track item is visible only while the service holds this list and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoItem.setVisible(isCurrentPlaylist && currentIndex != -1);
            } else {
                gotoItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the stored type, so each case sets the matching sound for the stored
     * index when the first grant succeeded. The stored request is cleared whatever the result,
     * including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Expandable lists are refreshed on return: an expanded list is expanded again and a saved one
     * is reloaded if older than one day. Other statuses change nothing, and non-expandable lists
     * are left as built.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
            PlaylistStatus status = Podcast16842_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
     * Writes the keys onCreate reads back. The scroll offset is taken from the live view only
     * while the dialog shows; otherwise that key is omitted and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers four receivers. The flags and null checks keep a repeated
     * onStart from binding or registering twice, and onStop resets them so the next start can do
     * it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();

        // The cache service is bound with its START action; cacheBindPending blocks a second bind
        // until onStop clears it.
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("com.valmelio.indo.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver listens only for the actions its onReceive handles, under the default
        // category; it is registered only when the field is null, and onStop nulls it after
        // unregistering.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding it. The cleanup task is cancelled before the services it reads are unbound, and
     * the adapter drops the cache before the cache service goes. Receivers are unregistered,
     * cached views dropped and the spinner stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping while the manager saves or expands keeps this save from competing with a save
        // the manager already has under way.
        if (playlistExpandable && !Podcast16842_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot((CacheSnapshot) null);
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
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
        trackTitleView = null;
        progressBar = null;
        stopRefreshProgress();
    }

    /**
     * A color of -1 is ignored, keeping the last good toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatchIndex) {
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

    /**
     * Marks the bind pending before calling bindService so a second call before onServiceConnected
     * does nothing; the START intent carries the same player type used elsewhere.
     */
    private void bindAudioService() {
        if (! serviceBound && ! serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.valmelio.indo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The manager reads the list from its static slot, so the slot must be filled before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelio.indo.Podcast16842.PlaylistManager.action.SAVE", null, this, Podcast16842_PlaylistManager.class);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16842_playlist.json");
        Podcast16842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A tap on a row opens the episode screen at that index after an interstitial ad, through
     * AdActionRunnable; the playlist goes through the manager's static slot and negative positions
     * are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast16842_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast16842_PlaylistManager.setCurrentPlaylist(playlist);
            AdActionRunnable showNext = new AdActionRunnable(this, intent);
            AdLoader.showInterstitial(this, showNext);
        }
    }

    /**
     * Builds a row's context menu from cache and player state; each entry's group is the action
     * and its item id is the row index. Without a bound cache service only details and share can
     * appear. Remote, downloadable, not yet downloaded items get the download, cancel and stream
     * entries; all others get play, delete and the player entries based on the playlist's copied
     * playback state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal() && !audioCacheService.isDownloaded(audioItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState queueState = audioCacheService.getStatus(audioItem.uri);
                        // Downloads are offered only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams.
                        boolean canQueue = queueState != CacheItem.CacheState.QUEUED && queueState != CacheItem.CacheState.DOWNLOADING
                                && queueState != CacheItem.CacheState.DOWNLOADED && queueState != CacheItem.CacheState.PLAYING;
                        if (canQueue) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = audioCacheService.getStatus(audioItem.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The row is the current track only when the service holds this list and this
                    // index is its current index.
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // This branch reads the playback state copied into the playlist by
                    // applyPlaylist instead of asking the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered on every row except the current track while it is Playing.
                    boolean isPlaying = isCurrentTrack && playbackState == AudioService.PlaybackState.Playing;
                    if (!isPlaying) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Rebuilds the list through the manager. A playlist with the same id and modes as onCreate's
     * is put in the manager's slot, and the resource array ids, file name and save-after flag go
     * in the intent. The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelio.indo.Podcast16842.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16842_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast16842/podcast_playlist_543692_341420_16842";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.valmelio.indo.Podcast16842_Episode";
        Playlist p = expander.build();
        Podcast16842_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16842_track_files);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16842_track_titles);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16842_track_descriptions);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16842_track_types);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16842_playlist.json");
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use with the playlist and the cache service (which may still be
     * null), later only swaps them in. It then scrolls to the saved position and runs a pending
     * auto-start.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Passes this activity three times: as context, as the row-click listener and as
                // the context-menu listener.
                recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16842));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheSnapshot(audioCacheService);
                    }
                }
            }

            // restore the saved list position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            // The position written by savePlaylistState under "listIndex"; 0, the top, when none
            // was saved.
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (needsAutoStart && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-start plays the first track only while the service is stopped, or paused on
                // another list.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // The auto-start flag is cleared even when playback was not started, so it is
                    // tried only once.
                    playTrack(0);
                }
                needsAutoStart = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL; the result is written into new playlists and expanders and decides the
     * shuffle message.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL; // Default to no shuffle.
        if(shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Saves the first fully visible row and, with a playlist, its playback state name and current
     * index into this activity's private preferences. When no row is fully visible the index
     * stored is 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = 0;
            if (firstVisible != RecyclerView.NO_POSITION) {
                index = firstVisible;
            }
            // save index and player state
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * True whenever the service holds this list, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the spinner in the refresh item, or records the request in progressPending until
     * onCreateOptionsMenu creates the item.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the spinner and clears any deferred request, so a later menu creation does not show
     * it again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }
}
