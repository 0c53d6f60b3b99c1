/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, with
 * the intent action choosing the branch in onHandleIntent. Each step writes a PlaylistStatus name
 * to a private shared-preferences file, which the static readStatus helpers read from any context,
 * and results go out as broadcasts carrying the filename, status or playlist id as extras. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND uses as its
 * source and SAVE writes out. So EXPAND and SAVE need an earlier LOAD, EXPAND or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, where it sets a flag
 * and cancels the active file and expander objects.
 */
package com.valmelio.indo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast22925_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance and by callers of the accessors below; it is
     * replaced after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status passed to writeStatus. It is volatile because onDestroy
     * reads it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept as fields, and replaced by each load, save or expansion, so that onStartCommand and
     * onDestroy can cancel the active operation from the main thread.
     */
    private volatile Playlist.PlaylistFile fileIo;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared in this instance, so any later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast22925_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast22925_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the value that writeStatus stores under STATUS in the same preference file, and
     * returns UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final SharedPreferences preferences = context.getSharedPreferences("com.valmelio.indo.Podcast22925.PlaylistManager",
                MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (null != preferences && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reflects only the last status written: LOAD and EXPAND write LOADING or EXPANDING first, and
     * this stays true until a later status replaces it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVE writes SAVING before it calls savePlaylist, and savePlaylist writes it again, so saves
     * started either way are reported.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An in-progress load or save is marked cancelled, except while the status is SAVING, so a
        // save that has started is left to finish.
        if (status != PlaylistStatus.SAVING && null != fileIo && (fileIo.isLoading() || fileIo.isSaving()))
            fileIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if (null != expander && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Returns the parsed playlist, or null with a status that gives the reason. If maxAgeMillis is
     * 86400000 and the file timestamp is 90000000 ms old, the age exceeds the limit, so the status
     * becomes STALE and null is returned. If open leaves the file cancelled but not failed, no
     * status is written here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        fileIo = new Playlist.PlaylistFile();
        if (null != fileIo) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request.
                final long currentTime = System.currentTimeMillis();
                fileIo.open(this, filename);
                if (!fileIo.isCancelled() && !fileIo.hasFailed()) {
                    // A limit of zero or less turns the age check off and always reads the file.
                    if (maxAgeMillis > 0) {
                        final long ageMillis = currentTime - fileIo.timestamp;
                        // A negative age means the timestamp is later than the current time; it is
                        // treated as stale as well.
                        if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                            writeStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = fileIo.read(this);
                            writeStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        playlist = fileIo.read(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileIo.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. The early return on
     * success means the ERROR_SAVING tail runs only for a null playlist, a null or empty filename,
     * or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is written before the write, so isSavingOrExpanding reports true during it
            // and onDestroy does not cancel the file.
            writeStatus(PlaylistStatus.SAVING);
            fileIo = new Playlist.PlaylistFile(playlist);
            if (null == fileIo) {
                return;
            }
            try {
                fileIo.write(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                final Intent notifyLoaded = new Intent();
                notifyLoaded.setAction("com.valmelio.indo.Podcast22925.PlaylistManager.broadcast.PLAYLIST_SAVED");
                notifyLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notifyLoaded.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(notifyLoaded);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first because broadcastError puts this.status into its intent. commit
     * writes the preference synchronously before returning.
     */
    private void writeStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences("com.valmelio.indo.Podcast22925.PlaylistManager",
                MODE_PRIVATE);
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present; the filename and playlist id extras are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent notifyLoadError = new Intent();
        notifyLoadError.setAction("com.valmelio.indo.Podcast22925.PlaylistManager.broadcast.ERROR");
        notifyLoadError.addCategory(Intent.CATEGORY_DEFAULT);
        notifyLoadError.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
            notifyLoadError.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId)
            notifyLoadError.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(notifyLoadError);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if ("com.valmelio.indo.Podcast22925.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeMillis = workIntent.getLongExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, without touching any file.
                if (null != filename && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked only after loading returns, so a playlist read during a
                // cancelled request is dropped and CANCELLED_LOADING is reported instead.
                if (cancelled || (null != fileIo && fileIo.isCancelled()) || (null != expander && expander.isCancelled())) {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != playlist) {
                    if (null != playlist) {
                        final Intent notifyLoaded = new Intent();
                        notifyLoaded.setAction("com.valmelio.indo.Podcast22925.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        notifyLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        notifyLoaded.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notifyLoaded);
                    }
                } else {
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    final Intent notifyNotLoaded = new Intent();
                    notifyNotLoaded.setAction("com.valmelio.indo.Podcast22925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notifyNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyNotLoaded.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", status.name());
                    notifyNotLoaded.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notifyNotLoaded);
                }
            } else if ("com.valmelio.indo.Podcast22925.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied into a local so the source stays the same for the whole expansion, even
                // if setCurrentPlaylist runs on another thread.
                final Playlist sourcePlaylist = currentPlaylist;
                if (null != sourcePlaylist) {
                    final String playlistId = sourcePlaylist.id;
                    // The resource ids default to 0 when the extras are absent, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so callers
                    // must supply all four ids.
                    final int filesArrayId = workIntent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayId = workIntent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayId = workIntent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayId = workIntent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = workIntent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // writes ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && workIntent.getBooleanExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point skips building the playlist
                    // entirely.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, sourcePlaylist.id);
                    } else if (null != sourcePlaylist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The expander takes the source playlist's id, title and metadata,
                            // combines the four resource arrays into tracks, and build produces
                            // the new playlist.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (null != expander) {
                                final String[] files = resources.getStringArray(filesArrayId);
                                final String[] titles = resources.getStringArray(titlesArrayId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                final String[] types = resources.getStringArray(trackTypesArrayId);
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // The status check stops a second error broadcast when the early-cancel branch
                    // above has already sent one.
                    if (cancelled || (null != expander && expander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        return;
                    }
                    if (playlist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent notifyExpanded = new Intent();
                            notifyExpanded.setAction("com.valmelio.indo.Podcast22925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notifyExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            notifyExpanded.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(notifyExpanded);
                        }

                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.valmelio.indo.Podcast22925.PlaylistManager.action.SAVE".equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                final String filename = workIntent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
                // If no playlist has been loaded or expanded, currentPlaylist is null and this
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.valmelio.indo.Podcast22925.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.valmelio.indo.Podcast22925.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (null != fileIo) {
                fileIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // Asks the service to stop, which also brings the cancellation checks in onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
