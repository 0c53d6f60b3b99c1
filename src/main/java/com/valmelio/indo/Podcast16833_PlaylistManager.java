/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * file and checks its age, EXPAND builds a new playlist from four string-array resources plus the
 * current playlist's metadata, and SAVE writes the current playlist out. Results go to the static
 * currentPlaylist, which EXPAND and SAVE read, so both need an earlier LOAD or setCurrentPlaylist.
 * Each job records PlaylistStatus in a field and in SharedPreferences for the static getters, then
 * broadcasts. CANCEL is caught in onStartCommand on the main thread and flags the running job.
 */
package com.valmelio.indo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16833_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process: set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read by EXPAND as its source and by SAVE as what to write.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is never cleared, so one CANCEL affects every later LOAD or EXPAND handled by this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * The file and expander of the job in flight, kept in fields so onStartCommand and onDestroy
     * can mark them cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the status; setStatus keeps it equal to the persisted STATUS value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status so components outside the service can poll it; a missing
     * preferences file or key yields UNKNOWN, and a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.valmelio.indo.Podcast16833.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND job is marked in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING also covers the save that may follow an EXPAND.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Receivers learn the cause only from the STATUS extra, so every caller sets the failure
     * status first; file name and playlist id extras are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns the file's playlist only if open was neither cancelled nor failed and the file is
     * young enough; otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE, and a
     * cancelled open returns null with status left at LOADING for the caller to report.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // Taken before open, so the age is measured from when loading began rather than
                // after a slow open.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.open(this, fileName);
                if (this.playlistFile.isCancelled()) {
                    playlist = null;
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = currentTimeMillis - this.playlistFile.timestamp;
                    // A maxAgeMillis of 0 or less skips the check. With the default 86400000, a
                    // file stamped 2 hours ago has age 7200000 and is read as FRESH, one stamped
                    // 25 hours ago is STALE, and a future stamp gives a negative age, also STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // An IOException from read lands here too, and playlist stays null because its
                // assignment never completed.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes playlist to fileName and reports SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING with an ERROR broadcast when the playlist is null, the name is null or empty,
     * or write throws.
     */
    private void savePlaylistFile(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile != null) {
            try {
                this.playlistFile.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the value is stored before any broadcast the caller sends
     * next, and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.valmelio.indo.Podcast16833.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Podcast16833_PlaylistManager() {
        super("Podcast16833_PlaylistManager");
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
    }

    @Override // android.app.Service
    public void onDestroy() {
        // On teardown a loading or saving file is marked cancelled unless status is SAVING, which
        // leaves the file state untouched; a pending or running expander is cancelled regardless
        // of status.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, in the order they were started;
        // a null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valmelio.indo.Podcast16833.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the extras are checked, so pollers see the job as
                // started at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = intent.getLongExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);
                // Checked after loading and before publishing, so a cancelled load never replaces
                // currentPlaylist; CANCELLED_LOADING overrides whatever status the load set.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    // The status stays FRESH, as set by loadPlaylistFile.
                    currentPlaylist = loadedPlaylist;
                    if (currentPlaylist != null) {
                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedBroadcast.addCategory("android.intent.category.DEFAULT");
                        loadedBroadcast.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedBroadcast);
                        return;
                    }
                    return;
                } else {
                    // A null result here means STALE, NOT_FOUND or ERROR_LOADING, and the STATUS
                    // extra tells receivers which.
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                    notLoadedBroadcast.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedBroadcast.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedBroadcast);
                    return;
                }
            } else if ("com.valmelio.indo.Podcast16833.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a later setCurrentPlaylist cannot change the source
                // mid-run; its id is kept for the error broadcasts below.
                Playlist source = currentPlaylist;
                Playlist playlist = null;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;

                // All four resource ids are required: a missing extra yields 0, which
                // getStringArray rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
                // The save flag is read only when the name is not empty; a null name still lets it
                // through, and savePlaylistFile then ends with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                // A cancel seen before any work is reported here, and the status check below stops
                // it being reported twice.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander takes id and title through its constructor and the
                            // remaining metadata from the source, then expand and build produce
                            // the new playlist.
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            expander.author = source.author;
                            expander.link = source.link;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported when the cancel was seen before expanding.
                } else if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    // A cancel that arrived while expand ran discards the result, leaving
                    // currentPlaylist as it was.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    // The new playlist replaces currentPlaylist before PLAYLIST_EXPANDED goes out
                    // with its id, and an optional save then moves status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    currentPlaylist = playlist;
                    if (currentPlaylist != null) {
                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                        expandedBroadcast.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                        sendBroadcast(expandedBroadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylistFile(playlist, filename);
                        return;
                    }
                    return;
                } else {
                    // No playlist and no cancel, as when getResources returns null, counts as
                    // ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ("com.valmelio.indo.Podcast16833.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist or missing name ends
                // in ERROR_SAVING. CANCEL needs no work in this method, as onStartCommand has
                // already acted on it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylistFile(currentPlaylist, intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME"));
            } else if ("com.valmelio.indo.Podcast16833.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a job the worker is
     * busy with: it sets the flag, marks the file and expander, and stops the service. The intent
     * is still passed to super and queued.
     */
    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valmelio.indo.Podcast16833.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
