/*
 * Runs playlist load, expand and save requests in order on an IntentService worker thread,
 * reporting each outcome by broadcast. Loading opens a playlist file and rejects it when it is
 * older than a maximum age. Expanding rebuilds the held playlist from four string-array resources,
 * and saving writes the held playlist out. The held playlist is a static field filled by a
 * successful load or expand, which a later expand or save then uses. Status goes to a field and to
 * shared preferences for the static helpers. Cancellation arrives through onStartCommand.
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
 * Loads, expands and saves playlists on a worker thread and reports the
 * result through broadcasts.
 */
public class Podcast16832_PlaylistManager extends IntentService {

    /**
     * The actions, broadcasts and preferences file take this prefix, giving this manager names of
     * its own. The extra keys below do not use it and are the same across manager classes.
     */
    private static final String PACKAGE_NAME = "com.valmelio.indo.Podcast16832";
    private static final String PLAYLIST_MANAGER = PACKAGE_NAME + ".PlaylistManager";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER + ".action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER + ".action.SAVE";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER + ".action.LOAD";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER + ".action.CANCEL";

    /**
     * Keys of the request intent extras. A missing resource-id extra reads as 0.
     */
    private static final String EXTRA_FILENAME = "com.valmelio.indo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * All broadcasts below carry CATEGORY_DEFAULT. ERROR and PLAYLIST_NOT_LOADED also include
     * EXTRA_STATUS.
     */
    private static final String BROADCAST = ".broadcast";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER + BROADCAST + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER + BROADCAST + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER + BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER + BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER + BROADCAST + ".ERROR";
    private static final String EXTRA_STATUS = "com.valmelio.indo.PlaylistManager.extra.STATUS";
    /**
     * Preferences file whose single PREF_STATUS entry stores a PlaylistStatus constant's name.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     * Nothing sets it back to false within this instance.
     */
    private volatile boolean cancelled;
    /**
     * Latest value given to updateStatus. Error and not-loaded broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are fields so that main-thread callbacks can cancel the file or expander the worker is
     * using.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Static, so it is shared by every instance and survives the service. A successful load or
     * expand replaces it, and so does setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Create the IntentService
     */
    public Podcast16832_PlaylistManager() {
        super("Podcast16832_PlaylistManager");
    }

    /**
     * Used after a LOADED or EXPANDED broadcast to fetch the playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Loads the playlist from file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null unless the file loads, is neither cancelled nor invalid, and is fresh
        // enough. A cancelled file leaves the status as it was, and an invalid one sets
        // ERROR_LOADING.
        Playlist playlist = null;
        // Assigned before open, so a cancel during the open can flag this file.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Captured before open, so opening time is not counted in the age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageMillisecs = now - playlistFile.timestamp;
                    // Example: with maxAgeMillisecs 3,600,000 (one hour), a file stamped 30
                    // minutes ago has an age of 1,800,000 and is read. One stamped 90 minutes ago,
                    // or later than now, is STALE. A limit of 0 or below skips the check.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any component through shared preferences. It returns UNKNOWN if nothing was
     * stored, and valueOf throws IllegalArgumentException for text matching no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String value = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    /**
     * Replaces the shared playlist that later expand and save requests use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist to file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and no write. A null
        // name is left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Held in the field so that a cancel or onDestroy can reach the file being written.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    // SAVED and its broadcast follow only a write that throws no IOException.
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first, then the name is written with commit, which is synchronous, so a
     * readStatus call after this sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so updateStatus must run before this call. Null
     * filename or id extras are omitted.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * These checks go through readStatus, so they need no running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context)==PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a loading or saving file is flagged
        // CANCELLED, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService delivers intents here one by one on its worker thread.
        if (intent != null) {
            final String intentAction = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(intentAction)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true throughout the load.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel check comes before the result check, so a cancelled load reports
                    // CANCELLED_LOADING even when a playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before broadcasting, so receivers read
                            // the new playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when the file is missing, stale, unreadable or invalid, and
                        // EXTRA_STATUS tells which.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(intentAction)) {
                // EXPANDING is persisted before the resources are read, so isExpanding is true
                // during the build.
                updateStatus(PlaylistStatus.EXPANDING);
                // Expand the loaded playlist from the resource arrays
                playlist = loadedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id must name a string-array resource. An absent extra gives 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename counts as not empty, so with the flag set savePlaylist still
                    // runs and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // startExpanding the playlist
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.language = playlist.language;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.link = playlist.link;
                                playlist = playlistBuilder
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Only the early cancel branch in this call sets this status, and it has
                    // already broadcast.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel was seen before expanding.
                    } else if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // gives its id.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save follows the EXPANDED broadcast and reports separately.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With nothing loaded, the error is sent without a filename or id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(intentAction)) {
                // SAVING is persisted before savePlaylist sets SAVING again or ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(intentAction)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running. The cancel intent still goes to super and is queued, and onHandleIntent ignores
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Requests a stop, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
