package com.valmelio.indo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the shared playlist on the IntentService worker thread, one intent at a
 * time. Results go out as broadcasts, and progress is kept as a status in shared preferences.
 */
public class Podcast16833_PlaylistManager extends IntentService {
    /**
     * Static so other components can read the last loaded or expanded playlist through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread and the worker thread reads it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * onDestroy reads this on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status stored by setStatus, so callers need no running instance. Returns UNKNOWN
     * when nothing is stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.valmelio.indo.Podcast16833.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Carries the current status so receivers can tell which step failed. The file name and
     * playlist id are added only when known.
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
     * Returns null for a missing file, a read error, a cancel, a file error or a stale file. Only
     * a fresh file is read.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // Taken before open, so the time spent opening is not counted as age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.open(this, fileName);
                if (this.playlistFile.isCancelled()) {
                    playlist = null;
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = currentTimeMillis - this.playlistFile.timestamp;
                    // Zero or less turns off the age check. With 86400000 (24 hours), a file
                    // written 25 hours ago is STALE. A timestamp in the future gives a negative
                    // age and is also STALE.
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
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or an empty name fails at once with ERROR_SAVING. PLAYLIST_SAVED is sent
     * only after write returns without an exception.
     */
    private void savePlaylistFile(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, (String) null);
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
                broadcastError(fileName, (String) null);
            }
        }
    }

    /**
     * Keeps the field and the stored value in step. commit writes synchronously, so a getStatus
     * call right after sees the new value.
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

    public Podcast16833_PlaylistManager() {
        super("Podcast16833_PlaylistManager");
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A running read or write is cancelled, except while SAVING, so a save in progress is left
        // to finish.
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
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valmelio.indo.Podcast16833.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
                // Without this extra, a file older than 24 hours counts as stale.
                long longExtra = intent.getLongExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, (String) null);
                    return;
                }
                Playlist loadPlaylistFile = loadPlaylistFile(stringExtra, longExtra);
                // Checked after loading because a cancel can arrive on the main thread during the
                // read. Any of the three flags wins over a loaded result.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, (String) null);
                    return;
                } else if (loadPlaylistFile != null) {
                    currentPlaylist = loadPlaylistFile;
                    if (currentPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", stringExtra);
                        sendBroadcast(intent2);
                        return;
                    }
                    return;
                } else {
                    // The status tells receivers why nothing was loaded, such as STALE or
                    // NOT_FOUND.
                    Intent intent3 = new Intent();
                    intent3.setAction("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", stringExtra);
                    sendBroadcast(intent3);
                    return;
                }
            } else if ("com.valmelio.indo.Podcast16833.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist last loaded or expanded. With none, it fails with
                // ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                Playlist playlist = null;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                // Kept so the error broadcasts below can name the source playlist.
                String playlistId = source.id;

                // Each id must name a string-array resource, and the default 0 names none.
                int intExtra = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", 0);
                int intExtra2 = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", 0);
                int intExtra3 = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int intExtra4 = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String stringExtra2 = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off. A null name leaves it on, and the save then
                // fails with ERROR_SAVING.
                boolean booleanExtra = !"".equals(stringExtra2) ? intent.getBooleanExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, source.id);
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(intExtra);
                            String[] titles = resources.getStringArray(intExtra2);
                            String[] descriptions = resources.getStringArray(intExtra3);
                            String[] trackTypes = resources.getStringArray(intExtra4);
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            // Copied from the source so the expanded playlist keeps its
                            // description, image, author and link.
                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            expander.author = source.author;
                            expander.link = source.link;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel wins over a result even when expansion has finished.
                if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported when the cancel was seen before expanding.
                } else if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist replaces the source only on success.
                    currentPlaylist = playlist;
                    if (currentPlaylist != null) {
                        Intent intent4 = new Intent();
                        intent4.setAction("com.valmelio.indo.Podcast16833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        intent4.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                        sendBroadcast(intent4);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners hear of the
                    // expansion before the write starts.
                    if (booleanExtra) {
                        savePlaylistFile(playlist, stringExtra2);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
            } else if ("com.valmelio.indo.Podcast16833.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylistFile(currentPlaylist, intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME"));
            } else if ("com.valmelio.indo.Podcast16833.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onHandleIntent would reach it only after the running intent
            // finishes. Setting the flags here lets the running job see the cancel.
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
        // The intent is still queued, CANCEL included, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
