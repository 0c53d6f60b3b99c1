package com.valmelio.indo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Podcast16843_PlaylistManager extends IntentService {

	/* Defined actions */
	// Requests

	public static final String ACTION_CANCEL = "com.valmelio.indo.Podcast16843.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.valmelio.indo.Podcast16843.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.valmelio.indo.Podcast16843.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.valmelio.indo.Podcast16843.PlaylistManager.action.SAVE";

	// Responses

	public static final String BROADCAST_ERROR = "com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/* Defined extras */

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.valmelio.indo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.valmelio.indo.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.valmelio.indo.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/* Preferences */
	public static final String PREFS_NAME_PLAYLISTMANAGER = "com.valmelio.indo.Podcast16843.PlaylistManager";

	/** Preferences key for status */
	private static final String PREF_KEY_STATUS = "STATUS";
	/** Reference to the most recently loaded or expanded playlist */
	private static Playlist currentPlaylist;

	/**
	 * Set when a cancel request arrives; checked by
	 * {@link #onHandleIntent(Intent)}.
	 */
	private volatile boolean cancelled;
	/**
	 * Expands a playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/** Reads and writes the playlist file. */
	private volatile Playlist.PlaylistFile loader;

	/** Status of the currently running operation. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Calls the super {@link IntentService#IntentService(String)} constructor
	 * with a name for the worker thread.
	 */
	public Podcast16843_PlaylistManager() {
		// IntentService passes queued intents to onHandleIntent one at a time, on a single worker
		// thread with this name.
		super("Podcast16843_PlaylistManager");
	}

	/**
	 * returns the most recently loaded playlist.
	 *
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a load or expand succeeds or setCurrentPlaylist is called. The field is
		// static, so it outlives this service instance.
		return currentPlaylist;
	}

	/**
	 * Gets the status of the most recently run operation.
	 *
	 * @param context
	 *            The context to retrieve shared preferences
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME_PLAYLISTMANAGER, MODE_PRIVATE);
		// With no stored key UNKNOWN is returned. A stored value must be the name of a
		// PlaylistStatus constant, or valueOf throws IllegalArgumentException.
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
			value = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return value;
	}

	/**
	 * saves a reference to a playlist.
	 *
	 * @param playlist
	 *            the playlist to keep
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Intermediate method to load a playlist from file and read it.
	 *
	 * @param playlistFileName
	 *            filename to load
	 * @param maxAgeOfPlaylist
	 *            time to consider the playlist stale
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String playlistFileName,
			long maxAgeOfPlaylist) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// Age is measured from before the load. Example: maxAge 86400000 (24 h), file
				// modified 25 h ago, so age 90000000 > maxAge gives STALE.
				long creationTime = System.currentTimeMillis();

				loader.open(Podcast16843_PlaylistManager.this,
						playlistFileName);

				// If the loader is cancelled or has failed, nothing is read and null is returned.
				// A failure sets ERROR_LOADING; a cancel leaves the status as the caller set it.
				if ((loader.isCancelled() == false)
						&& (loader.hasFailed() == false)) {
					long ageOfPlaylist = creationTime
							- loader.timestamp;

					// A maxAge of 0 or less turns the age check off. A negative age, meaning a
					// modification time in the future, also counts as stale.
					if ((maxAgeOfPlaylist > 0)
							&& (((ageOfPlaylist < 0))
									|| (ageOfPlaylist > maxAgeOfPlaylist))) {

						// A stale file is not read, so the caller gets null and reports
						// PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = loader.read(Podcast16843_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sets the status of the currently running operation.
	 *
	 * @param newStatus
	 *            status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Persist the status so that clients can read it through getStatus.
		SharedPreferences preferences = getSharedPreferences(
				PREFS_NAME_PLAYLISTMANAGER, MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so a getStatus call made after this returns reads
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Called by the playlist manager when a notable error occurs.
	 *
	 * @param playlistFileName
	 *            file name, or null
	 * @param playlistId
	 *            playlist id, or null
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Podcast16843_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of the call, so callers set the status first.
		intent.putExtra(Podcast16843_PlaylistManager.EXTRA_STATUS, status.name());

		if (playlistFileName != null) {
			intent.putExtra(Podcast16843_PlaylistManager.EXTRA_FILENAME,
					playlistFileName);
		}

		if (playlistId != null) {
			intent.putExtra(Podcast16843_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}

		sendBroadcast(intent);
	}

	/** Checks if the current operation is expanding. */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, which keeps its last written value even after the service
		// has stopped.
		PlaylistStatus pmStatus = getStatus(context);
		boolean value = (pmStatus == PlaylistStatus.EXPANDING);

		return value;
	}

	/** Checks if the current operation is loading or expanding. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus pmStatus = getStatus(context);
		boolean value = ((pmStatus == PlaylistStatus.LOADING) || (pmStatus == PlaylistStatus.EXPANDING));

		return value;
	}

	/** Checks if the current operation is saving or expanding. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus pmStatus = getStatus(context);
		boolean value = ((pmStatus == PlaylistStatus.SAVING) || (pmStatus == PlaylistStatus.EXPANDING));

		return value;
	}

	@Override public void onCreate() {

		super.onCreate();
	}

	/**
	 * Cancels a running load or expansion before the service is destroyed.
	 */
	@Override public void onDestroy() {
		// A running save is not marked cancelled, so only loads are stopped here.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		String action;
		String filename;

		if (intent != null) {
			action = intent.getAction();

			// Load
			if (Podcast16843_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// A null or empty filename fails at once with ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename))) {
					Playlist data = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load returns and takes precedence over any
					// data that was read.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (data != null) {

						if (data != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(Podcast16843_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = data;
							broadcast
									.putExtra(
											Podcast16843_PlaylistManager.EXTRA_FILENAME,
											filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast
								.setAction(Podcast16843_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcast.putExtra(
								Podcast16843_PlaylistManager.EXTRA_STATUS, status.name());
						broadcast.putExtra(
								Podcast16843_PlaylistManager.EXTRA_FILENAME,
								filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				// Expand
			} else if (Podcast16843_PlaylistManager.ACTION_EXPAND
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the last loaded or expanded playlist; without one
				// it fails with ERROR_EXPANDING and no playlist id.
				Playlist baseData = currentPlaylist;

				if (baseData != null) {
					boolean updateFileAfter = false;
					Playlist data = null;

					String baseDataPlaylistId = baseData.id;

					int filesResourceId = 0;
					int titlesResourceId = 0;
					int descriptionsResourceId = 0;
					int trackTypesResourceId = 0;

					// All four ids must be supplied. The default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					filesResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true) {
							updateFileAfter = true;
						}
					}

					// The flag is checked before expanding. A cancel during expansion is caught
					// below, by the flag or by expander.isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseData.id);

					} else if (baseData != null) {

						Resources resources = Podcast16843_PlaylistManager.this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									baseData.id, baseData.title);

							if (expander != null) {
								String[] fileNames = resources
										.getStringArray(filesResourceId);
								String[] titles = resources
										.getStringArray(titlesResourceId);
								String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								String[] types = resources
										.getStringArray(trackTypesResourceId);

								// The expanded playlist keeps the base playlist's category, icon
								// and description.
								expander.category = baseData.category;
								expander.imageUrl = baseData.imageUrl;
								expander.description = baseData.description;

								data = expander
										.expand(fileNames, titles,
												descriptions, types).build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the cancel was seen before expanding.
					} else if (cancelled || ((expander != null) && (expander.isCancelled()))) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseDataPlaylistId);

					} else if (data != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (data != null) {
							Intent broadcast = new Intent();

							broadcast
									.setAction(Podcast16843_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = data;
							broadcast
									.putExtra(
											Podcast16843_PlaylistManager.EXTRA_PLAYLIST_ID,
											data.id);
							sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						if (updateFileAfter) {
							savePlaylist(data, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseDataPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Podcast16843_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever the last load or expand produced. A null currentPlaylist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (Podcast16843_PlaylistManager.ACTION_CANCEL
					.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Intermediate method to write playlist to disk.
	 *
	 * @param data
	 *            Playlist
	 * @param filename
	 *            File to save to
	 */
	private void savePlaylist(Playlist data, String filename) {
		// Null data or a null or empty filename skips the write and falls through to ERROR_SAVING.
		if ((data != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(data);

			if (loader == null) {
				return;
			}

			try {

				loader.write(Podcast16843_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();

				broadcast
						.setAction(Podcast16843_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Podcast16843_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// Returning here skips the error status and broadcast below.
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Handles cancel requests right away, before they are queued for
	 * {@link #onHandleIntent(Intent)}.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel immediately instead of waiting for the queued intent.
		if ((intent != null)
				&& (Podcast16843_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {

			// This runs on the main thread while onHandleIntent runs on the worker, hence the
			// volatile fields. The flag is never reset, so later loads in this instance report
			// CANCELLED_LOADING.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// The cancel intent is still passed to super and queued, where onHandleIntent ignores
			// it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
