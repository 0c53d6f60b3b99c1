/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, reporting each outcome by broadcast. LOAD, EXPAND and SAVE intents run one at a time
 * on the IntentService worker thread through onHandleIntent. A CANCEL intent is caught earlier in
 * onStartCommand on the main thread, where it sets a flag and cancels the file or expander in use.
 * Each status change is kept in a field and mirrored to shared preferences, so the static helpers
 * can read it without the service instance. The loaded or expanded playlist lives in a static
 * field, and EXPAND and SAVE act on whatever it holds, so a LOAD or setCurrentPlaylist must come
 * first.
 */
package com.valmelio.indo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;


public class Podcast16828_PlaylistManager extends IntentService {
  
  /**
   * Static, so the playlist outlives each service instance and is shared with the static getter
   * and setter.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
   * thread replaces it.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;   
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Once CANCEL sets this, it stays true for this instance, so every later LOAD or EXPAND it
   * handles reports cancellation.
   */
  private volatile boolean cancelled;


	public Podcast16828_PlaylistManager() {
		super("Podcast16828_PlaylistManager");
	}
  
  
  static final Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
    
  
  /**
   * Returns null unless the file loaded, was neither cancelled nor failed, and is fresh enough. A
   * cancelled load leaves the status unchanged, and a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long freshnessTimeLimit) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // The time is taken before opening, so the age is measured from the request and not from
        // after a slow open.
        long now = System.currentTimeMillis();
        playlistFile.open(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          long age = now - playlistFile.timestamp;
          // A limit of zero or less turns the check off, and a timestamp in the future counts as
          // stale. For example, with a one-day limit of 86400000 and a file written 90000000 ms
          // ago, the age exceeds the limit, so the status becomes STALE and nothing is read.
          if (freshnessTimeLimit > 0L && (age < 0L || age > freshnessTimeLimit)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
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
   * Reads from preferences rather than the field, so any context can query it. The stored string
   * must be an enum constant name, because valueOf rejects anything else; setStatus always stores
   * s.name().
   */
  static final PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences states = context.getSharedPreferences("com.valmelio.indo.Podcast16828.PlaylistManager", Context.MODE_PRIVATE);
    if (states != null && states.contains("STATUS")) {
      s = PlaylistStatus.valueOf(states.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return s;
  }
  
  
  /**
   * Lets other code supply the playlist that EXPAND and SAVE will act on.
   */
  static final void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  
  /**
   * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
	  
      if (playlistFile == null) {
        return;
      }
      try {
        playlistFile.write(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent i = new Intent();
        i.setAction("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(i);
        // Returning here keeps the error status and broadcast below for failures only.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached on invalid arguments or after an IOException from write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  
  private void setStatus(PlaylistStatus s) {
    // The field is set first because broadcastError and the not-loaded broadcast read it right
    // after this call.
    status = s;
    SharedPreferences states = getSharedPreferences("com.valmelio.indo.Podcast16828.PlaylistManager", MODE_PRIVATE);
    if (states != null) {
      SharedPreferences.Editor statesEditor = states.edit();
      if (statesEditor != null) {
        statesEditor.putString("STATUS", s.name());
        // commit writes synchronously, so readStatus sees the new value once this returns.
        statesEditor.commit();
      }
    }
  }
  
  
  /**
   * Carries the current status name, so callers set the status before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      i.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      i.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(i);
  }

  
  static final boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  
  static final boolean isLoading(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    // A running expansion also counts as loading.
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }
  
  
  static final boolean isSaving(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    // A running expansion also counts as saving.
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }  


  @Override public void onCreate() {
    super.onCreate();
  }
  
  
  /**
   * A save in progress is left to finish. Otherwise a file still loading or saving is marked
   * cancelled, and a pending or running expander is cancelled.
   */
  @Override public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
        playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
        expander.cancel();
    }
    super.onDestroy();
  }


  /**
   * Each branch first records an in-progress status, which the static helpers then report until
   * the branch sets an outcome.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.valmelio.indo.Podcast16828.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
        // Defaults to one day (86400000 ms). Passing zero turns the freshness check off.
        final long maxAge = intent.getLongExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the null result, so a cancelled load reports
          // CANCELLED_LOADING instead of not-loaded.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent i = new Intent();
            i.setAction("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status names the reason: NOT_FOUND, STALE or ERROR_LOADING.
            i.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", status.name());
            i.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
          } else {
            if (playlist != null) {

              Intent i = new Intent();
              i.setAction("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.PLAYLIST_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced only when a load succeeds.
              currentPlaylist = playlist;
              i.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(i);
            }
          }
        }
      } else if ("com.valmelio.indo.Podcast16828.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied into a local, so a setCurrentPlaylist call during expansion does not change the
        // playlist being expanded.
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          // These ids fall back to 0 when absent, which getStringArray cannot resolve, so the
          // caller must supply all four.
          final int filesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off, but a null one does not; savePlaylist then rejects
          // it and reports ERROR_SAVING.
          final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          final Playlist expandedPlaylist; 
          if (cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.id);
              expandedPlaylist = null;
          } else if (playlist == null) {
            expandedPlaylist = null;
          } else {
            final Resources resources = getResources();
            if (resources == null) {
              expandedPlaylist = null;
            } else {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The source playlist's metadata is copied onto the expander so the built playlist
                // keeps it.
                expander.link = playlist.link;
                expander.author = playlist.author;
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              } else {
                expandedPlaylist = null;
              }
            }
          }
          // A cancel seen before expanding has already been broadcast, so this avoids a second
          // error broadcast.
          if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            // Already reported when the cancel was seen before expanding.
          } else if (cancelled || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {

              Intent i = new Intent();
              i.setAction("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one before the broadcast, so receivers
              // that call getCurrentPlaylist get the new one.
              currentPlaylist = expandedPlaylist;
              i.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(i);
            }
            // Saving happens after the expanded broadcast, so a save failure is reported
            // separately with ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
        } else {
          // With no current playlist there is no id to report, so the error broadcast carries only
          // the status.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.valmelio.indo.Podcast16828.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again, then either SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ("com.valmelio.indo.Podcast16828.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
    return;
  }


  /**
   * onStartCommand runs on the main thread, so the cancel reaches the work in progress at once
   * instead of waiting in the queue behind it. The intent is still passed to the superclass and
   * queued, and onHandleIntent ignores it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ("com.valmelio.indo.Podcast16828.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
