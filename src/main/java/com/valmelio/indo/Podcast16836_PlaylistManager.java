/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. A LOAD reads a playlist file and keeps it only if it is
 * fresh enough. An EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and a SAVE writes the current playlist to a file; all three share the static
 * currentPlaylist, which getPlaylist and setPlaylist also expose. Each step records its status
 * both in a field and in a private SharedPreferences file, so the static status queries work from
 * any context without reaching the service. A CANCEL takes effect in onStartCommand on the main
 * thread, flagging the running file object or expander while the worker is busy, and the worker
 * checks those flags after each long step.
 */
package com.valmelio.indo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16836_PlaylistManager extends IntentService {
   /**
    * Mirrors the last value passed to setStatus; sendErrorBroadcast and the not-loaded broadcast
    * read it, so setStatus must run before either.
    */
   private volatile PlaylistStatus status;
   /**
    * File object of the latest load or save, kept in a field so onStartCommand and onDestroy can
    * mark it CANCELLED while the worker thread is inside open, read or write.
    */
   private volatile Playlist.PlaylistFile playlistStore;
   /**
    * Expander of the latest EXPAND, kept so a cancel or onDestroy can stop it; a LOAD also checks
    * it, so an expansion cancelled earlier on this instance makes a later load report
    * CANCELLED_LOADING.
    */
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set only by a CANCEL in onStartCommand; no method here sets it back to false, and a new
    * service instance starts with false.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it is shared by every instance in the process and outlives a destroyed service;
    * LOAD and EXPAND replace it on success, EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;

   public Podcast16836_PlaylistManager() {
      super("Podcast16836_PlaylistManager");
      // Only the field starts as UNKNOWN; the stored preference keeps whatever an earlier instance
      // wrote until setStatus runs.
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Playlist getPlaylist() {
      // Returns the shared field itself, or null if nothing has been loaded, expanded or set.
      return currentPlaylist;
   }

   //load playlist
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      // Returns a playlist only when the file loads without being cancelled or failing, and is
      // fresh. Otherwise it returns null and the status is STALE, NOT_FOUND or ERROR_LOADING. If
      // the load is cancelled, the status is left as the caller set it.
      Playlist playlist = null;
      // A new file object per load replaces the field, so a cancel arriving now targets this load
      // rather than an earlier save.
      this.playlistStore = new Playlist.PlaylistFile();
      if(this.playlistStore != null) {
         try {
            // Taken before open, so the time spent opening does not count toward the file's age.
            long now = System.currentTimeMillis();
            this.playlistStore.open(this, fileName);
            if(!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
               // A max age of zero or less accepts any file; otherwise the age must lie in
               // 0..maxAgeMillis. With the default 86400000, a file stamped 3600000 ms ago is
               // fresh, one stamped 90000000 ms ago is stale, and one stamped in the future gives
               // a negative age and is stale.
               boolean fresh = maxAgeMillis <= 0L || now - this.playlistStore.timestamp >= 0L && now - this.playlistStore.timestamp <= maxAgeMillis;
               if(fresh) {
                  playlist = this.playlistStore.read(this);
                  // Set after read, so a read that throws IOException ends as ERROR_LOADING rather
                  // than FRESH.
                  this.setStatus(PlaylistStatus.FRESH);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            } else if(this.playlistStore.hasFailed()) {
               // A file that is cancelled but not failed sets no status here; the caller's cancel
               // check then reports it.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass; a missing
            // file is reported as NOT_FOUND, not as a loading error.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   //load status
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // Mode 0 is MODE_PRIVATE; the file name must match the one setStatus writes to, or every
      // query sees UNKNOWN.
      SharedPreferences preferences = wrapper.getSharedPreferences("com.valmelio.indo.Podcast16836.PlaylistManager", 0);
      if(preferences != null && preferences.contains("STATUS")) {
         // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
         // constant; setStatus only stores enum names.
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Seeds the shared playlist that a later EXPAND or SAVE works on; it sets no status and sends
    * no broadcast.
    */
   static void setPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      // A missing playlist or a null or empty file name fails at once with ERROR_SAVING; the error
      // broadcast still carries the file name when it is not null.
      if(playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.sendErrorBroadcast(fileName, (String)null);
         return;
      }

      // Set here too because the save-after-expanding path reaches this method without passing
      // through the SAVE branch.
      this.setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistFile(playlist);
      if(this.playlistStore == null) {
         return;
      }

      try {
         this.playlistStore.write(this, fileName);
         // SAVED and the saved broadcast follow only a write that returned without throwing.
         this.setStatus(PlaylistStatus.SAVED);
         Intent savedIntent = new Intent();
         savedIntent.setAction("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.PLAYLIST_SAVED");
         savedIntent.addCategory("android.intent.category.DEFAULT");
         savedIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", fileName);
         this.sendBroadcast(savedIntent);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.sendErrorBroadcast(fileName, (String)null);
      }

   }

   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.valmelio.indo.Podcast16836.PlaylistManager", 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            // commit writes synchronously, so a receiver of any broadcast sent after this call
            // reads the new value through getStatus; its boolean result is not checked.
            editor.commit();
         }
      }

   }

   private void sendErrorBroadcast(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      // STATUS comes from the field, so callers set the failure status first; file name and
      // playlist id are added only when not null.
      errorIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         errorIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(errorIntent);
   }

   /**
    * These queries read the stored status, not the field, so they need no running instance but can
    * report a state left by an instance destroyed mid-task, since onDestroy writes no status.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // Marks the file cancelled only while it is loading or saving and the status is not SAVING,
      // so a save under way is left to finish while a load is stopped.
      if(this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
         this.playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }

      // Cancels an expander that is running or still pending; a finished one is left alone.
      if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String fileName;
         Playlist playlist;
         if("com.valmelio.indo.Podcast16836.PlaylistManager.action.LOAD".equals(intent.getAction())) {
            this.setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
            // The default is 86400000 ms, one day; passing 0 or a negative value accepts a file of
            // any age.
            long maxAgeMillis = intent.getLongExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Checked before the result is used, so a cancel wins even over a playlist that was
               // fully read.
               if(this.cancelled || this.playlistStore != null && this.playlistStore.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.sendErrorBroadcast(fileName, (String)null);
                  return;
               }

               // A successful load leaves the status at FRESH as loadPlaylist set it.
               if(playlist != null) {
                  Playlist loadedPlaylist = playlist;
                  if(loadedPlaylist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // Set before the broadcast, so a receiver calling getPlaylist sees the loaded
                     // playlist.
                     currentPlaylist = loadedPlaylist;
                     loadedIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(loadedIntent);
                  }

                  return;
               }
            } else {
               // A missing or empty FILENAME extra is an error and loadPlaylist is not called.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.sendErrorBroadcast(fileName, (String)null);
               return;
            }

            // Reached when the load produced no playlist. The status sent here (STALE, NOT_FOUND
            // or ERROR_LOADING) tells receivers why.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(notLoadedIntent);
         } else if("com.valmelio.indo.Podcast16836.PlaylistManager.action.EXPAND".equals(intent.getAction())) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Needs a playlist from an earlier LOAD, EXPAND or setPlaylist; with none, the error
            // broadcast carries neither file name nor id.
            playlist = currentPlaylist;
            String playlistId;
            Playlist expandedPlaylist;
            if(playlist == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.sendErrorBroadcast((String)null, (String)null);
            } else {
               playlistId = playlist.id;
               // Each resource id is 0 when its extra is absent, and 0 is not a valid resource id,
               // so getStringArray would throw Resources.NotFoundException.
               int filesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               fileName = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
               // A null FILENAME passes this test, so the save is still tried and savePlaylist
               // reports ERROR_SAVING; an empty one turns the save off.
               boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               // A cancel that arrived before this point skips the expansion and reports
               // CANCELLED_EXPANDING at once.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendErrorBroadcast((String)null, playlist.id);
                  expandedPlaylist = null;
               } else if(playlist != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // Replaces the field before expand runs, so a CANCEL arriving during expand
                     // reaches this expander.
                     this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if(this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Metadata is copied from the current playlist; id and title go through
                        // the constructor.
                        this.playlistExpander.author = playlist.author;
                        this.playlistExpander.album = playlist.album;
                        this.playlistExpander.category = playlist.category;
                        this.playlistExpander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                     } else {
                        expandedPlaylist = null;
                     }
                  } else {
                     expandedPlaylist = null;
                  }
               } else {
                  expandedPlaylist = null;
               }

               if(this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                  // Already reported when the cancel was seen before expanding.
               } else if(this.cancelled || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  // A cancel that landed during expand discards its result, even a complete one,
                  // and the shared playlist stays unchanged.
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendErrorBroadcast((String)null, playlistId);
               } else if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if(expandedPlaylist != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.valmelio.indo.Podcast16836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     // Replaced before the broadcast, so receivers and the save below see the
                     // expanded playlist.
                     currentPlaylist = expandedPlaylist;
                     expandedIntent.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.sendBroadcast(expandedIntent);
                  }

                  // When saving, the final status becomes SAVED or ERROR_SAVING from savePlaylist
                  // instead of EXPANDED.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.sendErrorBroadcast((String)null, playlistId);
               }
            }
         } else if("com.valmelio.indo.Podcast16836.PlaylistManager.action.SAVE".equals(intent.getAction())) {
            // Set before savePlaylist checks its input, so an invalid request passes through
            // SAVING before ending as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME"));
         } else if("com.valmelio.indo.Podcast16836.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as soon as the CANCEL arrives, while onHandleIntent may still be
      // busy with an earlier request; waiting for the queue would reach the work only after it
      // ended.
      if(intent != null && "com.valmelio.indo.Podcast16836.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistStore != null) {
            this.playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         this.stopSelf();
      }

      // super still queues the CANCEL intent, and onHandleIntent ignores that action.
      return super.onStartCommand(intent, flags, startId);
   }
}
