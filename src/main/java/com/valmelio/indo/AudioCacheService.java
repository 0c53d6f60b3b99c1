/*
 * Android service that keeps an in-memory map of audio downloads keyed by URI and exposes it
 * through CacheSnapshot, forwarding each call to the current map. Download, delete and cache
 * load/save work is handed to FileDownloader, FileDeleteTask, AudioCacheLoader and
 * AudioCacheSaver. Their results come back as broadcasts to three inner receivers, which update
 * the map and rebroadcast under AudioCache actions. The fields loadingFilename, savingFilename,
 * loadedFilename and pendingFilename track which cache file is in flight, so switching files
 * becomes save current, then load pending. onCreate must run before the receivers see anything,
 * and onDestroy unregisters them, saves the loaded file and drops the map.
 */
package com.valmelio.indo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.valmelio.indo.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSnapshot {
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean isLoading;
	private String loadingFilename;
	private boolean isSaving;
	private String savingFilename;
	/**
	 * Name of the file whose contents are in cache; "" means nothing has been loaded, which also
	 * stops saveCache from writing anything.
	 */
	private String loadedFilename = "";
	/**
	 * File waiting to be loaded once the save of the current file finishes; "" means no switch is
	 * pending.
	 */
	private String pendingFilename = "";
	/**
	 * Replaced wholesale when a load completes and set to null in onDestroy, so every delegate
	 * below checks for null.
	 */
	private CacheSnapshot cache = new AudioCacheMap();
	/**
	 * External observer; the internal listener installed on cache calls it after broadcasting each
	 * status change.
	 */
	private CacheSnapshot.StatusListener listener;
	
	private final Handler handler = new Handler();
	
	/**
	 * Each CacheSnapshot method from here forwards to cache; once onDestroy has nulled it, getters
	 * return neutral defaults (empty item, false, -1, NONE or "") and setters do nothing.
	 */
	@Override
	public CacheItem getItem(String uri) {
		return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public boolean contains(String uri) {
		return (cache != null) ? cache.contains(uri) : false;
	}

	@Override
	public boolean isDownloaded(String uri) {
		return (cache != null) ? cache.isDownloaded(uri) : false;
	}

	@Override
	public int getProgress(String uri) {
		return (cache != null) ? cache.getProgress(uri) : -1;
	}

	@Override
	public void setProgress(String uri, int progress) {
		if (cache != null) cache.setProgress(uri, progress);
	}

	@Override
	public void setProgressStatus(String uri, int progress,
			CacheState status) {
		if (cache != null) cache.setProgressStatus(uri, progress, status);
	}

	@Override
	public CacheState getStatus(String uri) {
		return (cache != null) ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		if (cache != null) cache.setStatus(uri, status);
	}

	@Override
	public String getPath(String uri) {
		return (cache != null) ? cache.getPath(uri) : "";
	}

	@Override
	public String getTempPath(String uri) {
		return (cache != null) ? cache.getTempPath(uri) : "";
	}

	@Override
	public String createTempPath(String uri) {
		return (cache != null) ? cache.createTempPath(uri) : "";
	}

	@Override
	public void setPath(String uri, String filename) {
		if (cache != null) cache.setPath(uri, filename);
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		if (cache != null) cache.setDownloaded(uri, downloaded);
	}

	@Override
	public String getCacheDirPath() {
		return (cache != null) ? cache.getCacheDirPath() : "";
	}

	/**
	 * Only stores the observer; it is not attached to the map, because the map's own listener, set
	 * in onCreate and after each load, relays to it.
	 */
	@Override
	public void setListener(CacheSnapshot.StatusListener listener) {
		this.listener = listener;
	}
	/**
	 * Returns true when the item is already present or a download was started, and false for a
	 * null or empty URI, a null cache or unwritable storage. If the item is marked downloaded but
	 * its file is gone, it falls through and downloads again.
	 */
	public boolean downloadItem(String str, boolean overwrite, boolean autoplay) {
		if (cache != null && str != null && str.length() > 0) {
			//is it already in cache?
			if (!overwrite && cache.isDownloaded(str)) {
				String path = cache.getPath(str);
				File file = new File(path);
				if (file.exists()) {
					// Marking READY fires the map's listener, so a STATUS_CHANGE broadcast goes
					// out before the ALREADY_IN_CACHE receipt.
					cache.setStatus(str, CacheState.READY);
					//broadcast a quick receipt
					Intent already = new Intent();
					already.setAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
					already.addCategory(Intent.CATEGORY_DEFAULT);
					already.putExtra("com.valmelio.indo.extra.FROM_URI", str);
					already.putExtra("com.valmelio.indo.extra.TO_PATH", path);
					already.putExtra("com.valmelio.indo.extra.AUTOPLAY", autoplay);
					sendBroadcast(already);
					return true;
				}
			}
			//is the storage writable?
			if (StorageUtils.isStorageWritable()) {
				//add or update item status to "queued"
				cache.setStatus(str, CacheState.QUEUED);
				//make sure the cache directory exists
				File dir = new File(cache.getCacheDirPath());
				// The result of mkdirs is ignored; it only ensures the directory exists before the
				// downloader writes into it, and an existing directory is fine.
				dir.mkdirs();
				//create a temporary path 
				String tempPath = cache.createTempPath(str);
				//store temporary path in item for later use
				cache.setPath(str, tempPath);
				//send the filedownloader service an intent to initiate the download
				Intent downloader = new Intent(this, FileDownloader.class);
				downloader.putExtra("com.valmelio.indo.extra.FROM_URI", str);
				// Reads back the temp path just stored, so the downloader writes to the same path
				// the item records.
				downloader.putExtra("com.valmelio.indo.extra.TO_PATH", cache.getPath(str));
				downloader.putExtra("com.valmelio.indo.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra("com.valmelio.indo.extra.AUTOPLAY", autoplay);
				downloader.putExtra("com.valmelio.indo.extra.OVERWRITE", false);
				ArrayList<String> mimeBlackList = new ArrayList<String>();
				// HTML responses are listed as unacceptable so that an error page served instead
				// of audio is not saved as the file.
				mimeBlackList.add("text/html");
				downloader.putStringArrayListExtra("com.valmelio.indo.extra.UNACCEPTABLE_MIME_TYPES", mimeBlackList);
				startService(downloader);
				return true;
			}
		}
		return false;
	}

	/**
	 * Carries the message and URI so receivers can tie the error to one item; broadcastError below
	 * sends neither and is used when no message is available.
	 */
	void broadcastErrorForPath(String str, String message) {
		Intent error = new Intent();
		error.setAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.valmelio.indo.extra.ERROR_MESSAGE", message);
		error.putExtra("com.valmelio.indo.extra.FROM_URI", str);
		sendBroadcast(error);
	}
	
	void broadcastError() {
		Intent error = new Intent();
		error.setAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.valmelio.indo.extra.FILE", "");
		sendBroadcast(error);
	}
	
	void broadcastStatusChange(String path, CacheState status) {
		Intent box = new Intent();
		box.setAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
		box.addCategory(Intent.CATEGORY_DEFAULT);
		box.putExtra("com.valmelio.indo.extra.STATUS", status.name());
		box.putExtra("com.valmelio.indo.extra.FILE", path);
		sendBroadcast(box);	
	}
	
	/**
	 * Saves only the currently loaded file, so a SAVE_CACHE request for any other name is ignored,
	 * and a second save of a name already being saved is skipped until the saver reports back and
	 * clears savingFilename.
	 */
	void saveCache(String filename) {
		if (filename != null && filename.equals(loadedFilename) && cache != null && !filename.equals(savingFilename)) {
			Intent save = new Intent(this, AudioCacheSaver.class);
			save.putExtra("com.valmelio.indo.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			save.putExtra("com.valmelio.indo.extra.FILENAME", filename);
			isSaving = true;
			savingFilename = filename;
			startService(save);	
		}
	}
	
	/**
	 * A load for the name already in flight is skipped. Clearing pendingFilename here stops a
	 * later save result from loading the same file a second time.
	 */
	void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
			Intent load = new Intent(this, AudioCacheLoader.class);
			load.putExtra("com.valmelio.indo.extra.FILENAME", filename);
			isLoading = true;
			loadingFilename = filename;
			startService(load);
			if (filename.equals(pendingFilename)) pendingFilename = "";
		}
	}
	
	/**
	 * Example: with "a.dat" loaded, switchCache("b.dat") sets pending to "b.dat" and saves
	 * "a.dat". When the saver reports SAVED, CANCELLED or ERROR for "a.dat", the saver receiver
	 * calls loadCache("b.dat"). LOADED then makes "b.dat" the loaded file. With nothing loaded
	 * yet, the file is loaded directly, and asking for the already-loaded file just cancels any
	 * pending switch.
	 */
	public void switchCache(String filename) {
		if (filename.length() > 0) {
			if (loadedFilename == null || loadedFilename.length() == 0) {
				loadCache(filename);
			} else {
				if (!filename.equals(loadedFilename)) {
					pendingFilename = filename;
					saveCache(loadedFilename);
				} else {
					pendingFilename = "";
				}
			}
		}
	}
	
	void broadcastCancelled(String filename) {
		Intent cancelled = new Intent();
		cancelled.setAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.valmelio.indo.extra.FILENAME", filename);
		sendBroadcast(cancelled);
	}
	
	/**
	 * Only an item in DOWNLOADING state gets a cancel intent sent to FileDownloader; for QUEUED or
	 * any other state nothing is sent and the status is left as it is.
	 */
	public void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheState status = cache.getStatus(uri);
			if (status != CacheState.QUEUED) {
				if (status == CacheState.DOWNLOADING) {
					//stop the running download
					Intent cancelDownload = new Intent("com.valmelio.indo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					cancelDownload.putExtra("com.valmelio.indo.extra.FROM_URI", uri);
					startService(cancelDownload);				
				}
			}
		}
	}
	
	/**
	 * Returns true once the checks pass, before the outcome is known; success or failure is
	 * reported later through the DELETED or ERROR broadcast from the callback. An empty stored
	 * path still returns true without changing anything.
	 */
	public boolean deleteItem(final String uri) {
		if (cache != null && uri != null && uri.length() > 0 && StorageUtils.isStorageWritable() && cache.isDownloaded(uri)) {
			final String path = cache.getPath(uri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
							// On success the entry is kept but marked not downloaded and READY, so
							// a later downloadItem fetches it again.
							if (success) {
								//remove it from disk cache
								cache.setDownloaded(uri, false);
								//set state to ready
								cache.setStatus(uri, CacheState.READY);
								//broadcast the deletion
								broadcastDeleted(uri, path);
							} else {
								//broadcast error
								broadcastErrorForPath(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					// If the file is already missing, the entry is reset the same way but no
					// DELETED broadcast is sent.
					deleter.execute(path);
				} else {
					//file doesn't exist; remove it from disk cache
					cache.setDownloaded(uri, false);
					//set state to ready
					cache.setStatus(uri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	void broadcastDeleted(String fromUri, String toPath) {
		Intent deleted = new Intent();
		deleted.setAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra("com.valmelio.indo.extra.FROM_URI", fromUri);
		deleted.putExtra("com.valmelio.indo.extra.TO_PATH", toPath);
		sendBroadcast(deleted);	
	}
	
	/**
	 * Translates FileDownloader broadcasts into map updates and AudioCache broadcasts. Events for
	 * URIs not in the current map are dropped, for example after the map was swapped by a load.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				//received status change from file downloader service
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.valmelio.indo.extra.TO_PATH");
					//change status and broadcast
					cache.setStatus(fromUri, CacheState.DOWNLOADING);
					//broadcast that the download has started
					broadcastDownloading(fromUri, toPath);

				}
			}
			// This chain is separate from the DOWNLOADING check above; the action matches at most
			// one branch, so each intent is handled once.
			if ("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				//received status change from file downloader service
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.valmelio.indo.extra.TO_PATH");
					//mark as downloaded
					cache.setDownloaded(fromUri, true);
					//change status
					cache.setStatus(fromUri, CacheState.DOWNLOADED);
					//get autoplay extra
					boolean autoplay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
					//broadcast download completion
					broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action)) {
				//received cancelled broadcast
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheState.CANCELLED);
				}
			} else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action)) {
				//received a download error
				String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					// The map's status listener already broadcasts the ERROR state. The AudioCache
					// ERROR broadcast below carries the downloader's message when there is one,
					// and otherwise falls back to the generic error with an empty FILE.
					cache.setStatus(fromUri, CacheState.ERROR);
					String error = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.valmelio.indo.extra.ERROR_MESSAGE", error).putExtra("com.valmelio.indo.extra.FROM_URI", fromUri);
						sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Results are matched against savingFilename, so a report about a file other than the one
	 * being saved is ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valmelio.indo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				//received cache saved broadcast from audio cache saver service
				String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					//broadcast our internal cache saved broadcast to the entire application
					broadcastCacheSaved(filename);
					//release current save operation
					isSaving = false;
					// Clearing the name before loading the pending file lets a later saveCache of
					// the same name proceed.
					savingFilename = "";
					//support switching cache
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.valmelio.indo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				//received cancelled broadcast from audio cache saver service
				String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				// A cancelled save releases the save and still loads any pending file, so the
				// switch is not held up.
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					//release current save operation
					isSaving = false;
					savingFilename = "";
					//support switching cache
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.valmelio.indo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				//received an error from audio cache saver service
				String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				// An error also releases the save and loads any pending file, so a failed save
				// does not block the switch, though the old contents may not have reached disk.
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					//release current save operation
					isSaving = false;
					savingFilename = "";
					//support switching cache
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Swaps in the map delivered by AudioCacheLoader when the reported file matches
	 * loadingFilename; reports for any other name are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valmelio.indo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				//received cache restored broadcast from audio cache loader service
				String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					//swap cache map
					loadedFilename = filename;
					// The old map, its listener and its entries are replaced entirely by the
					// loaded one.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.valmelio.indo.extra.AUDIO_CACHE");
					//support switching cache
					if (filename.equals(pendingFilename)) pendingFilename = "";
					//restore status listener
					cache.setListener(new CacheSnapshot.StatusListener() {
						// Same relay as in onCreate, attached to the new map so status broadcasts
						// and the external listener keep working after the swap.
						@Override
						public void onStatusChanged(String path, CacheState status) {
							//broadcast status change to list and item detail views
							broadcastStatusChange(path, status);
							//fire status change through registered listener
							if (listener != null) listener.onStatusChanged(path, status);
						}
					});
					//broadcast our internal cache restored broadcast to the entire application
					broadcastCacheLoaded(filename);
					//release current load operation
					isLoading = false;
					// Cleared only after the swap, so a second LOADED for the same name that
					// arrives later no longer matches and is dropped.
					loadingFilename =  "";
				}
			} else if ("com.valmelio.indo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				//received cancelled broadcast from audio cache loader service
				String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				// On cancel or error, loadedFilename and cache are left alone, so the previously
				// loaded map stays active.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					//release current load operation
					isLoading = false;
					loadingFilename = "";
				}
			} else if ("com.valmelio.indo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				//received an error from audio cache loader service
				String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					//release current load operation
					isLoading = false;
					loadingFilename = "";
				}
			}
		}
	}
	
	void broadcastDownloading(String fromUri, String toPath) {
		Intent downloading = new Intent();
		downloading.setAction("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra("com.valmelio.indo.extra.FROM_URI", fromUri);
		downloading.putExtra("com.valmelio.indo.extra.TO_PATH", toPath);
		sendBroadcast(downloading);
	}
	
	void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent downloaded = new Intent();
		downloaded.setAction("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.valmelio.indo.extra.FROM_URI", fromUri);
		downloaded.putExtra("com.valmelio.indo.extra.TO_PATH", toPath);
		downloaded.putExtra("com.valmelio.indo.extra.AUTOPLAY", autoplay);
		sendBroadcast(downloaded);	
	}
	
	void broadcastCacheSaved(String filename) {
		Intent loaded = new Intent();
		loaded.setAction("com.valmelio.indo.AudioCache.broadcast.SAVED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.valmelio.indo.extra.FILENAME", filename);
		sendBroadcast(loaded);
	}
	
	void broadcastCacheLoaded(String filename) {
		Intent loaded = new Intent();
		loaded.setAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.valmelio.indo.extra.FILENAME", filename);
		sendBroadcast(loaded);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// ServiceBinder hands bound clients this instance, so they call downloadItem, switchCache
		// and the CacheSnapshot methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, instead of onBind, when clients bind again
		// after all have unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		// The map is rebuilt when it is null or AudioCacheMap.EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
		// Every status change in the map goes out as a STATUS_CHANGE broadcast and then to the
		// external listener, if one is set.
		cache.setListener(new CacheSnapshot.StatusListener() {
			@Override
			public void onStatusChanged(String path, CacheState status) {
				//broadcast status change to list and item detail views
				broadcastStatusChange(path, status);
				//fire status change through registered listener
				if (listener != null) listener.onStatusChanged(path, status);
			}
		});
		// Each receiver is created and registered only when its field is null, so a second
		// onCreate on the same instance does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, receiverFilter);
		}
		if (saverReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.valmelio.indo.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("com.valmelio.indo.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.valmelio.indo.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, receiverFilter);
				// The in-flight markers are reset with registration, so no earlier save or load
				// name blocks the first request.
				isSaving = false;
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.valmelio.indo.AudioCacheLoader.broadcast.LOADED");
			receiverFilter.addAction("com.valmelio.indo.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("com.valmelio.indo.AudioCacheLoader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, receiverFilter);
				isLoading = false;
				loadingFilename = "";
			}
		}
	}

	/**
	 * From API 33 the NOT_EXPORTED flag keeps these runtime receivers from receiving broadcasts
	 * sent by other apps; older releases only have the two-argument overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before saving, so the saver's result for this final save is
		// not received by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			isSaving = false;
			// Clearing savingFilename before the saveCache call below lets the final save run even
			// if a save of the same file was still in flight.
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			isLoading = false;
			loadingFilename = "";
		}
		//we're stopping; save the currently loaded cache
		saveCache(loadedFilename);
		// The listener is detached before the map is dropped, so later status changes on it do not
		// broadcast through this destroyed service.
		if (cache != null) cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each branch maps a start-intent action onto the same methods bound clients use.
		String action = intent.getAction();
		if (action.equals("com.valmelio.indo.AudioCache.action.START")) {
			//do nothing. the service has already initialized itself
		} else if (action.equals("com.valmelio.indo.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the default file name when the extra is
			// missing or empty; the save still happens only if that name is the loaded one.
			if (filename == null || filename.length() == 0) filename = "com.valmelio.indo_cache.dat";
			saveCache(filename);
		} else if (action.equals("com.valmelio.indo.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "com.valmelio.indo_cache.dat";
			loadCache(filename);
		} else if (action.equals("com.valmelio.indo.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.valmelio.indo.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.valmelio.indo.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
			downloadItem(fromUri, overwrite, autoplay);
		} else if (action.equals("com.valmelio.indo.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// START_NOT_STICKY means Android does not recreate the service after killing it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}


}
