/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. A cancel request is handled ahead of the queue in onStartCommand on the main thread and
 * stops the current work by flagging volatile fields. Each status change goes through setStatus,
 * which persists it to shared preferences so the static getStatus helpers can answer callers
 * outside the service. Outcomes are announced by broadcasts carrying a filename, a playlist id or
 * the status name. The static currentPlaylist ties the requests together: a load sets it, an
 * expand reads it and replaces it with the expanded playlist, and a save writes it out.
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
 * Background loading, expanding and saving of playlists.  This is handled in an IntentService,
 * so requests are queued if multiple requests are received.
 */
public class Podcast16827_PlaylistManager extends IntentService {
    
    // Actions supported
    public static final String ACTION_LOAD   = "com.valmelio.indo.Podcast16827.PlaylistManager.action.LOAD";
    /**
     * Needs a playlist already held in currentPlaylist, normally from an earlier successful load;
     * otherwise the request ends in ERROR_EXPANDING.
     */
    public static final String ACTION_EXPAND = "com.valmelio.indo.Podcast16827.PlaylistManager.action.EXPAND";
    /**
     * Writes currentPlaylist to the file named by EXTRA_FILENAME; a null playlist or a missing or
     * empty name ends in ERROR_SAVING.
     */
    public static final String ACTION_SAVE   = "com.valmelio.indo.Podcast16827.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand the moment it is delivered, rather than waiting behind queued
     * requests.
     */
    public static final String ACTION_CANCEL = "com.valmelio.indo.Podcast16827.PlaylistManager.action.CANCEL";
    
    // Post back events
    public static final String BROADCAST_PLAYLIST_LOADED       = "com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist; EXTRA_STATUS gives the reason, such as STALE or
     * NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED     = "com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED        = "com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Each error broadcast carries EXTRA_STATUS and, when known, EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR                 = "com.valmelio.indo.Podcast16827.PlaylistManager.broadcast.ERROR";
    
    // Extras - intent parameters
    public static final String EXTRA_STATUS              = "com.valmelio.indo.PlaylistManager.extra.STATUS";
    /**
     * Read by load, save and expand requests, and returned in loaded, not-loaded, saved and some
     * error broadcasts.
     */
    public static final String EXTRA_FILENAME            = "com.valmelio.indo.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value disables the age check in loadPlaylist; without the extra the
     * one-day default is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS   = "com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID         = "com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource ids select string arrays passed to the expander; a missing extra yields id
     * 0.
     */
    public static final String EXTRA_FILES_RES_ID        = "com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = "com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string; with a null filename the save still runs
     * and reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preferences
    private static final String PREFS_NAME = "com.valmelio.indo.Podcast16827.PlaylistManager";
    /**
     * Key under which setStatus writes the enum name and getStatus parses it back with
     * PlaylistStatus.valueOf.
     */
    private static final String PREF_STATUS = "STATUS";
    
    
    // Maximum age of a playlist before it is considered stale (one day)
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    // The currently loaded playlist
    private static Playlist currentPlaylist;
    
    /**
     * Written on the main thread by a cancel and read on the worker thread, hence volatile;
     * nothing here sets it back to false.
     */
    private volatile boolean cancelled;
    
    /**
     * Latest status held in memory; broadcastError and the not-loaded broadcast read it, so
     * setStatus has to run first.
     */
    private volatile PlaylistStatus status;
    
    
    // For playlist reading and writing
    private volatile Playlist.PlaylistFile playlistFile;
    
    // For expanding playlist.
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Being static, the playlist survives individual service instances and is visible to other
     * classes in the package.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Lets other code supply the playlist that a later expand or save will work on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Search for cached status in Shared Preferences.  If it can't be found return Unknown.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored; a stored name matching no enum
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                 final String statusEnumName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                 status = PlaylistStatus.valueOf(statusEnumName);
            }
        }
        
        return status;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call made by any instance of
     * this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
    }
    
    /**
     * True only for LOADING or EXPANDING; completed states such as FRESH or EXPANDED give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
            return true;
        
        return false;
    }
    
    /**
     * True only for SAVING or EXPANDING; an expand can be followed by a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
            return true;
        
        return false;
    }
    
    /**
     * Default ctor sets default status.
     */
    public Podcast16827_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Podcast16827_PlaylistManager");
        
        // Set default status
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Adds nothing beyond the IntentService setup, which starts the worker thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Halts work still under way when the service is destroyed, for example after a cancel calls
     * stopSelf.
     */
    @Override
    public void onDestroy() {
        // With status SAVING the file is not flagged, so a save under way is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        
        // Cancels the expander whether it is running or only pending.
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        
        super.onDestroy();
    }
    
    /**
     * Handles manager requests on a separate handler thread.
     * Requests are: LOAD, SAVE, and EXPAND
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; queued intents are processed one at a time in the order they
        // arrived.
        if (intent != null) {
            final String action = intent.getAction();
            // Load path: LOADING is recorded first so getStatus callers can see the work is under
            // way.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to MAX_PLAYLIST_AGE_MILLISECS, 1000*60*60*24 = 86,400,000 ms, small
                // enough for int arithmetic.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                // A null or empty filename skips the load and reports ERROR_LOADING, adding the
                // filename extra only when it is non-null.
                if ((filename != null) && (!"".equals(filename))) {
                	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                	// A cancel may arrive during loadPlaylist, so the flag and file state are
                	// checked once it returns; cancellation overrides any result and a loaded
                	// playlist is dropped.
                	if (cancelled || 
            		  (playlistFile != null && playlistFile.isCancelled()) ||
            		  (playlistExpander != null && playlistExpander.isCancelled())) {
                	    setStatus(PlaylistStatus.CANCELLED_LOADING);
                	    broadcastError(filename, null);
                	} else {
                    	// On success the status stays FRESH. On null, EXTRA_STATUS is whatever
                    	// loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING or FRESH.
                    	if (playlist != null) {
                            if (playlist != null) {
    		                    // Send broadcast showing it has been loaded.
    		                    final Intent loadedIntent = new Intent();
    		                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    		                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		        
    		                    // Save last loaded list
    		                    currentPlaylist = playlist;
    		        
    		                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
    		                    sendBroadcast(loadedIntent);                                
                            }
    	                } else {
                            // Send broadcast showing it has not been loaded.
		                    final Intent notLoadedIntent = new Intent();
		                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Passes on the status loadPlaylist left, letting the receiver tell a
		                    // stale file from a missing or unreadable one.
		                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		                    sendBroadcast(notLoadedIntent);
    	                }
                	}
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expand path: currentPlaylist is copied to a local once, so a later
            	// setCurrentPlaylist does not alter which playlist is expanded.
            	setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id is 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string disables saving outright; a null filename falls
                    // through to the flag.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    final Playlist expandedPlaylist;

                    // A cancel noticed before expansion is reported here and sets
                    // CANCELLED_EXPANDING, which the check below relies on to skip a duplicate
                    // broadcast.
                    if (cancelled) {
                        expandedPlaylist = null;
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it
                            // mid-expansion; the metadata fields are copied so the built playlist
                            // retains them.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                // Transfer additional fields from playlist
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;
								playlistExpander.language = playlist.language;

                                // Expand playlist from the resource arrays
                                expandedPlaylist = 
                                    playlistExpander.expand(
                                        resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId)).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel was seen before expanding.
                    } else if (cancelled || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    	// A cancel that arrived during expansion is reported with the original
                    	// playlist id and the expanded result is thrown away.
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                    	// On success currentPlaylist is replaced before the broadcast, so
                    	// receivers reading getCurrentPlaylist get the expanded version.
                    	setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            // Send broadcast showing it has been expanded.
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                            // Save last expanded list
                            currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        
                        // If saveFile flag is set - save playlist to file.
                        if (saveAfterExpanding) {
                            // The save runs on this worker thread before the next queued request,
                            // so its status and broadcasts come after EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no expanded playlist was produced, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                	// No current playlist: the error has neither a filename nor a playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist switches to ERROR_SAVING straight away if the playlist or filename
            	// is missing.
            	setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing - cancellation occurs in onStartCommand
            }
        }
    }
    
    /**
     * Called on the main thread when each intent arrives, before it is queued, which is why
     * cancellation lives here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// The flag catches requests whose file or expander does not exist yet; existing
            	// ones are flagged directly.
            	cancelled = true;
            	if (playlistFile != null) {
            		playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which cancels anything still under way.
            	stopSelf();
            }
        }
        
        // The cancel intent still goes to the worker queue, where onHandleIntent takes no action
        // on it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist file.
     * @param filename the name of the playlist file
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Remains null unless the file opens, is neither cancelled nor failed, and passes the age
        // check.
        Playlist playlist = null;
        
        // Assigned to the field before opening so a cancel can flag it during the open or read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        
        try {
            // Open playlist file.
            final long nowMillisecs = System.currentTimeMillis();

            // The time was taken before opening, so the age counts from the start of the load.
            playlistFile.open(this, filename);
            // A cancelled open leaves the status at LOADING; onHandleIntent then reports
            // CANCELLED_LOADING.
            if (playlistFile.isCancelled()) {
                // Ignore.  Playlist will be null
            } else if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                final long fileAgeMillisecs = nowMillisecs - playlistFile.timestamp;
                // Zero or a negative max age accepts any timestamp. Otherwise the age must lie in
                // 0..maxAgeMillisecs: with the one-day default, a file 2 hours old (7,200,000 ms)
                // is read, one 25 hours old (90,000,000 ms) is STALE, and a timestamp in the
                // future gives a negative age and is STALE too.
                if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
                    // Load the playlist
                    playlist = playlistFile.read(this);
                    // FRESH is recorded after the read even when read returns null, so a null
                    // result may arrive with FRESH.
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    // Ignore.  Playlist will be null
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it has to be caught first to yield
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            // Any other I/O failure during open or read becomes ERROR_LOADING; the caller then
            // broadcasts not-loaded.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    
    /**
     * Saves a playlist to the specified filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Only save playlist if it is non-null and a filename passed.
    	// Otherwise report an error.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
        	// When the filename is null the error broadcast has no filename extra.
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);  	
            return;
        }

        // Repeated here because the expand path calls this method without passing through the SAVE
        // action.
        setStatus(PlaylistStatus.SAVING);

        // Create the playlist file
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        
        try {
            // The PlaylistFile wrapping the playlist sits in the field so a cancel can flag it; a
            // failed write arrives as IOException.
            playlistFile.write(this, filename);
            // SAVED is recorded before broadcasting so receivers that query getStatus see the
            // completed state.
            setStatus(PlaylistStatus.SAVED);
            
            // Send broadcast indicating playlist saved.
            final Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            savedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write ends in ERROR_SAVING and reports the filename.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
	
    /**
     * Set current status, and persist to shared preferences.
     */
	private void setStatus(PlaylistStatus newStatus) {
	    // The field is set before the preferences so in-process readers and the persisted value
	    // match after each call.
	    status = newStatus;
	    
	    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null) {
	        final SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(PREF_STATUS, status.name());
	            // commit writes synchronously on the calling thread, so the stored status is in
	            // place before any broadcast that follows.
	            editor.commit();
	        }
	    }
	}

	/**
	 * Broadcast an error
	 */
	private void broadcastError(String fileName, String playlistId) {
        // Send broadcast indicating error.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status name from the field, so callers must set the error status before
        // calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // EXTRA_STATUS is always included; the filename and playlist id extras are added only when
        // non-null.
        sendBroadcast(errorIntent);
	}
}
