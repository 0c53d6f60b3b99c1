/*
 * Runs playlist work as an IntentService: LOAD reads a saved playlist if it is recent enough,
 * EXPAND builds a fuller playlist from the cached one plus four string-array resources, and SAVE
 * writes the cached playlist to a file. These run one at a time on the worker thread, while CANCEL
 * is acted on at once in onStartCommand by setting volatile flags that the worker checks after
 * each step. Every stage writes its status to SharedPreferences, so other components can poll it
 * through the static helpers without holding the service. Results go out as broadcasts, and the
 * static cached playlist passes playlists between intents and to callers.
 */
package com.valmelio.indo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16823_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance; LOAD and EXPAND replace it, while EXPAND and
   * SAVE read it.
   */
  private static Playlist cachedPlaylist = null;
  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistLoader;
  /**
   * Mirrors the last value written to preferences; broadcasts take their status extra from it, and
   * EXPAND checks it to avoid reporting a cancel twice.
   */
  private volatile PlaylistStatus status;
  
  public Podcast16823_PlaylistManager()
  {
    super("Podcast16823_PlaylistManager");
    PlaylistStatus initialStatus = PlaylistStatus.UNKNOWN;
    this.status = initialStatus;
  }
  
  static Playlist getCachedPlaylist()
  {
    return cachedPlaylist;
  }
  
  /**
   * Returns null unless the file loaded and is recent enough. If the loader was cancelled, the
   * status is left as the caller set it. A failure without throwing sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistFile();
    if (this.playlistLoader != null) {
      try
      {
        // Taken before opening, so the time spent opening does not add to the file's age.
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // With the default limit of 86400000 ms, a file saved 25 hours ago has age 90000000,
          // above the limit, so the status becomes STALE and null is returned; a timestamp in the
          // future gives a negative age and is also STALE.
          long age = now - this.playlistLoader.timestamp;
          // a non-positive maximum age accepts a saved playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Works without a service instance; gives UNKNOWN when nothing has been stored, and valueOf
   * throws if the stored text names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.valmelio.indo.Podcast16823.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as busy for both of these checks, so callers wait for an expansion as well as
   * a load or save.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCachedPlaylist(Playlist playlist)
  {
    cachedPlaylist = playlist;
  }
  
  /**
   * Needs a non-null playlist and a non-empty file name; on success it sets SAVED, broadcasts the
   * file name and returns, and any other outcome, including an IOException, falls through to
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistFile(playlist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit() writes synchronously, so a getStatus call made after this returns sees the new value;
   * it uses the same preference file that getStatus reads.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences preferences = getSharedPreferences("com.valmelio.indo.Podcast16823.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status extra comes from the current field, so callers set the status first.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is marked cancelled only while it is loading or saving and no save is under way,
    // so a destroy does not interrupt a write.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving()))) {
      this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread for one queued intent at a time.
    boolean saveAfterExpanding = false;
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.valmelio.indo.Podcast16823.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
      // Defaults to 86400000 ms, which is 24 hours.
      long maxAgeMillis = intent.getLongExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // A cancel that arrived during the load shows up as the flag or a cancelled loader and is
        // reported as CANCELLED_LOADING.
        if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // The cache is set before the broadcast, so receivers can read it through
              // getCachedPlaylist.
              cachedPlaylist = playlist;
              loadedIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // Sent for a stale, missing or unreadable file, and the status extra tells which.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(notLoadedIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
      }
      else
      {
        // Reached when the file name is missing or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }
    }
    else if ("com.valmelio.indo.Podcast16823.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist currentPlaylist = cachedPlaylist;
      if (currentPlaylist != null)
      {
        // Kept before expansion, so error broadcasts can name the playlist.
        String playlistId = currentPlaylist.id;
        int filesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
        // A missing name still passes the empty-string test, and savePlaylist then rejects it with
        // ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        // A cancel seen before expanding is reported here, and the status check after expansion
        // keeps it from being reported again.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          expandedPlaylist = null;
        }
        else if (currentPlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander takes the id and title, then copies the remaining metadata from the
            // current playlist before it expands the four parallel resource arrays.
            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = this.playlistExpander;
              expander.author = currentPlaylist.author;
              expander.link = currentPlaylist.link;
              expander.description = currentPlaylist.description;
              expander.imageUrl = currentPlaylist.imageUrl;
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
        {
          // Already reported when the cancel was seen before expanding.
        }
        else if ((this.cancelled) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the cache before the broadcast, so a later SAVE
            // writes the expanded version.
            cachedPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding) {
            // Runs on this same worker thread; its SAVING, then SAVED or ERROR_SAVING status,
            // overwrites EXPANDED.
            savePlaylist(expandedPlaylist, fileName);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.valmelio.indo.Podcast16823.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // With no cached playlist, savePlaylist reports ERROR_SAVING.
      savePlaylist(cachedPlaylist, intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.valmelio.indo.Podcast16823.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.valmelio.indo.Podcast16823.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
