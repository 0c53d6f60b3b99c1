/*
 * Runs playlist work on a background worker: loading a saved playlist file, building an expanded
 * playlist from string-array resources, and writing a playlist to a file. Each job is started by
 * an intent action and reported by a broadcast. Progress is kept in a status field that setStatus
 * also writes to private shared preferences, so the static helpers can answer from any context
 * without a running service. A loaded or expanded result goes into a static current playlist,
 * which a later expand or save reads, so a load normally comes first. Cancel requests skip the
 * queue and flag the file and expander in flight.
 */
package com.valmelio.indo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent handles queued intents one at a time on a worker thread,
 * while onStartCommand and onDestroy run on the main thread; the volatile fields let each thread
 * see the other's changes.
 */
public class Audio148726_PlaylistManager extends IntentService {

    /**
     * readStatus and setStatus spell this preferences name out literally instead of using the
     * constant, so a change here must be made there too.
     */
    public static final String PREFERENCES = "com.valmelio.indo.Audio148726.PlaylistManager";
    /**
     * LOAD, EXPAND and SAVE are acted on in onHandleIntent; CANCEL is acted on in onStartCommand
     * before it is queued.
     */
    public static final String ACTION_LOAD = "com.valmelio.indo.Audio148726.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.valmelio.indo.Audio148726.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.valmelio.indo.Audio148726.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.valmelio.indo.Audio148726.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.valmelio.indo.Audio148726.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.valmelio.indo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long; when absent a load uses 86400000 ms, one day, and zero or below turns the
     * age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is also given and is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.valmelio.indo.PlaylistManager.extra.STATUS";
    /**
     * Shared by every instance and by the static accessors, with no locking; set when a load or
     * expand succeeds and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel request and read by the worker between steps.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Worker-side copy of the status, used in broadcasts; other components read the persisted copy
     * through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio148726_PlaylistManager() {
        super("Audio148726_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when there are no preferences or no STATUS key yet; otherwise valueOf turns
     * the stored name back into the enum, matching the constant names setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.valmelio.indo.Audio148726.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null
                || !sharedPreferences.contains("STATUS"))
                ? playlistStatus :
                PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return Audio148726_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read only the persisted status, so they report the last state written, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio148726_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The status name is always sent so receivers can tell which phase failed; filename and id are
     * left off when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns null when the read is cancelled, failed, stale, missing or unreadable. The reason is
     * left in status.
     */
    private Playlist loadFromFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The clock is read before open, so time spent opening does not count toward the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.open(this, filename);
                // On cancel the status is left unchanged (LOADING when called from
                // onHandleIntent), and the caller's own cancel check reports it.
                if (this.playlistFile.isCancelled()) {
                    playlist = null;
                } else if (this.playlistFile.hasFailed()) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with the one-day default, a file stamped two hours ago has age
                    // 7200000, within 86400000, so it is read and marked FRESH; a future stamp
                    // gives a negative age and counts as STALE unless maxAgeMillis is zero or
                    // below.
                    long age = currentTimeMillis - this.playlistFile.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast; nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy can see the write; onDestroy leaves it alone while status
        // is SAVING.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.write(this, filename);
            // SAVED is set before the broadcast so a receiver calling readStatus sees the finished
            // state.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the persisted status is in place before the next step, such
     * as a broadcast, runs.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.valmelio.indo.Audio148726.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // File work is flagged cancelled only when status is not SAVING, so a save under way is
        // let finish while an open load is cut off.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null)) {
            if (this.playlistFile.isLoading() || this.playlistFile.isSaving()) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // Only an expander still running or waiting is cancelled.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000);
                // Status was just set to LOADING, so an empty name ends with ERROR_LOADING and an
                // error broadcast instead of staying LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadFromFile(filename, maxAgeMillis);
                // Any cancel, by flag, file or an expander left from an earlier expand, outranks
                // the result of loadFromFile, so a playlist read just before the cancel is
                // dropped.
                if (this.cancelRequested
                        || (this.playlistFile != null && this.playlistFile.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedBroadcast.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is set before the broadcast so receivers can fetch it
                    // through getCurrentPlaylist; status stays FRESH from loadFromFile.
                    currentPlaylist = loadedPlaylist;
                    loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadedBroadcast);
                } else {
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
                    // nothing loaded.
                    notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notLoadedBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // A local copy keeps this run on one playlist even if setCurrentPlaylist is called
                // meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false whatever the flag; a null filename with the
                    // flag true gives true, and savePlaylist then fails with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) || !intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true;
                    // A cancel that arrived before expansion sets CANCELLED_EXPANDING here; the
                    // check after expansion then skips a second broadcast.
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                // Metadata not passed to the constructor is copied from the source
                                // playlist before expand and build run.
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again because a cancel can arrive while expand is running.
                    if (this.cancelRequested
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one before the broadcast,
                            // which carries its id.
                            currentPlaylist = expandedPlaylist;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(expandedBroadcast);
                        }
                        // The optional save runs after the EXPANDED broadcast and moves status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or the expander built null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist was last loaded or expanded; with none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // A cancel intent reaches the worker only after onStartCommand has acted on it, so
                // nothing more is done here.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so a cancel takes effect while the worker
        // is busy instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any file or expander still
            // marked as running.
            stopSelf();
        }
        // The cancel intent is still handed to super and queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
