/*
 * Runs playlist loading, expanding and saving on a background worker thread, one request at a
 * time, and reports each outcome by broadcast. It also stores a status name in private shared
 * preferences, which other components read through the static getStatus, isLoading, isExpanding
 * and isSaving helpers. LOAD reads a file into the static current playlist. EXPAND builds a new
 * playlist from the current one and four string-array resources, and can save the result. SAVE
 * writes the current playlist. CANCEL is handled on the main thread in onStartCommand, which sets
 * volatile flags and cancels the running loader or expander; the worker checks these after each
 * step.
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

public class Podcast16840_PlaylistManager extends IntentService
{
	/**
	 * Set to true only by onStartCommand on the main thread and read on the worker thread, so
	 * volatile is needed for the worker to see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the running expansion so that onStartCommand and onDestroy can cancel it from another
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds either the reader or the writer, whichever was created last, so a cancel reaches
	 * whatever file operation is running.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Static, so it outlives the service instance and is shared through getCurrentPlaylist and
	 * setCurrentPlaylist; EXPAND and SAVE take their input from it, so it must already be set or
	 * they report an error.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the stored STATUS; the broadcasts report this field rather than the stored
	 * value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast16840_PlaylistManager()
	{
		super("Podcast16840_PlaylistManager");
	}

	/**
	 * Sends the current status name, so callers call setStatus first; the filename and playlist id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.valmelio.indo.Podcast16840.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS")))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
	 * return true.
	 */
	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * This returns null unless the read completes without cancel or failure and the data is fresh.
	 * On cancel the status is left as the caller set it, and on failure it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			long now = 0;
			try
			{
				// The age is measured from this moment, before the file is opened.
				now = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// A maxAge of zero or less turns the check off. With the default of 86400000
					// and a file stamped 25 hours ago, age is 90000000, which is more than maxAge,
					// so the result is STALE and null is returned. A timestamp in the future gives
					// a negative age and is also STALE.
					if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException notFound)
			{
				// This catch sits before the IOException catch because FileNotFoundException is
				// its subclass; in the other order a missing file would be reported as
				// ERROR_LOADING.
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
	 * Only a successful write returns early after the PLAYLIST_SAVED broadcast; a null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null)
				return;
			try {
				this.loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.valmelio.indo.Podcast16840.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A write is not marked cancelled while the status is SAVING, so a save in progress is not
		// cut off; a running load is marked cancelled.
		if ((this.status != PlaylistStatus.SAVING) && 
				(this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving()))) {
			this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if (this.expander != null)
			if ((this.expander.isRunning()) || (this.expander.isPending()))
				this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valmelio.indo.Podcast16840.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAge = intent.getLongExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist loaded = loadPlaylist(filename, maxAge);
					Intent broadcast;
					// A cancel takes precedence over a loaded result, so a playlist read just
					// before CANCEL arrived is dropped, not published.
					if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							broadcast = new Intent();
							broadcast.setAction("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = loaded;
							broadcast.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}

					}
					else
					{
						broadcast = new Intent();
						broadcast.setAction("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						// The status tells receivers whether the file was STALE, NOT_FOUND or
						// failed with ERROR_LOADING.
						broadcast.putExtra("com.valmelio.indo.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.valmelio.indo.Podcast16840.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				String recordingsUrl = null;
				if (source != null) {
					// Kept outside the inner branch so that the later error broadcasts can name
					// the source playlist.
					recordingsUrl = source.id;
					int filesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still allows the save
					// flag, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					// Checking before the resources are read avoids building a playlist that would
					// be thrown away.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = source.description;
								this.expander.author = source.author;
								this.expander.imageUrl = source.imageUrl;
								this.expander.category = source.category;
								// The expander starts from the source id and title and gets the
								// source metadata copied onto it; build returns the new playlist
								// that replaces the current one.
								expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the cancel was seen before expanding.
					} else if ((this.cancelled) || ((this.expander != null) && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, recordingsUrl);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expanded;
							broadcast.putExtra("com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and SAVED, or to ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, recordingsUrl);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.valmelio.indo.Podcast16840.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME"));
			} else if ("com.valmelio.indo.Podcast16840.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a running
		// job at once instead of waiting behind it. The CANCEL intent is still passed to super and
		// queued, and onHandleIntent ignores it.
		if ((intent != null) && ("com.valmelio.indo.Podcast16840.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			// Stopping the service leads to onDestroy, which cancels a pending or running expander
			// again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
