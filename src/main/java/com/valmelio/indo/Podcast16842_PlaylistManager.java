/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. LOAD reads a stored playlist file and rejects it if it
 * is older than a maximum age. EXPAND builds a fuller playlist from four string-array resources
 * plus the metadata of the current playlist. SAVE writes the current playlist. Every step writes
 * its status both to a field and to SharedPreferences, so the static helpers can query progress
 * from any component. A CANCEL intent is caught in onStartCommand on the main thread, where it
 * flags the store and expander that the worker is using.
 */
package com.valmelio.indo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16842_PlaylistManager extends IntentService {

    /**
     * This preferences file is separate from the one used by the other manager class, so the two
     * statuses are kept apart.
     */
    private static final String PREFS_NAME = "com.valmelio.indo.Podcast16842.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Callers start the service with one of these actions and onHandleIntent dispatches on them;
     * CANCEL takes effect in onStartCommand, before the intent would be queued.
     */
    private static final String ACTION_LOAD = "com.valmelio.indo.Podcast16842.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valmelio.indo.Podcast16842.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.valmelio.indo.Podcast16842.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valmelio.indo.Podcast16842.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast adds CATEGORY_DEFAULT, so receivers register for the action string together
     * with that category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.valmelio.indo.Podcast16842.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.valmelio.indo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.valmelio.indo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED reply read it,
     * so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change its state
     * while the worker may still be opening or reading it.
     */
    private volatile Playlist.PlaylistFile playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
     * the same service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by all instances in the process; it is replaced only by a successful
     * LOAD or EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Podcast16842_PlaylistManager() {
        super("Podcast16842_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, failed or cancelled. Status then
     * says which, except that a cancelled open leaves it unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh store for each load lets a CANCEL during this load mark this particular store.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The clock is read before open, so the age is measured from when the load began.
                long loadTime = System.currentTimeMillis();
                playlistStore.open(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMillis = loadTime - playlistStore.timestamp;
                    // With the default maximum of 86,400,000 ms, a file that is 90,000,000 ms old
                    // is STALE, and so is one whose timestamp is later than loadTime; a maximum of
                    // zero or less turns the age check off.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read the file.
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist, or a null or empty name, ends as ERROR_SAVING without touching any
        // file.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is set here as well, so the save that follows EXPAND is also reported by
        // isSavingOrExpanding and is not flagged by onDestroy.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistFile(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent response = new Intent();

                response.setAction(BROADCAST_PLAYLIST_SAVED);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(response);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the static getters see the new status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is copied from the field, so callers call setStatus first; the other extras
     * are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent response = new Intent();

        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            response.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(response);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load still in progress is marked cancelled, while a store that is saving is left
        // alone.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isLoading()) {
                playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // Only an expander that is pending or running is cancelled.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives a maximum age of one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // The cancellation checks below also count an expander left over from an earlier
                // EXPAND in this instance.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent response = new Intent();

                        response.setAction(BROADCAST_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        response.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(response);
                    }

                } else {
                    Intent response = new Intent();

                    response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    response.putExtra(EXTRA_STATUS, status.name());
                    response.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(response);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever the last LOAD, EXPAND or setCurrentPlaylist left here;
                // with nothing loaded it ends as ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured now so that the error broadcasts carry the source playlist's ID.
                String playlistId = playlist.id;

                // A missing extra gives 0, which is never a valid resource ID, so all four extras
                // must name string-array resources.
                int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null file name passes this test and savePlaylist then reports ERROR_SAVING; an
                // empty name skips saving.
                if (!"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }

                Playlist expandedPlaylist = null;
                // A cancel that came in before expansion began skips the resource reads entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Expand the playlist previously loaded
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] mediaFiles = resources.getStringArray(resIdFiles);
                            String[] trackTitles = resources.getStringArray(resIdTitles);
                            String[] descriptions = resources.getStringArray(resIdDescriptions);
                            String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            expandedPlaylist = playlistExpander.expand(
                                    mediaFiles, trackTitles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The status check stops a second CANCELLED_EXPANDING broadcast when the
                // early-cancel branch has already sent one.
                if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                    if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }


                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Broadcast the notification that the playlist has been expanded
                    if (expandedPlaylist != null) {
                        Intent response = new Intent();

                        response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before receivers are told.
                        currentPlaylist = expandedPlaylist;
                        response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(response);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // The save runs only after EXPANDED has been broadcast, so receivers get that
                // notice first.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A SAVE sent before any LOAD or EXPAND finds no playlist and ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so cancellation flags the
        // shared objects here instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // The call to super below still queues the CANCEL intent, which onHandleIntent
            // ignores.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
