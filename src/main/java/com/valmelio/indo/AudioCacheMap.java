/*
 * Keeps one CacheItem per uri in a HashMap and answers the cache queries from it. Reading an
 * unknown uri returns a default (the empty item, NONE, -1 or "") without adding the uri, while
 * every setter creates the entry on first use through obtain. Status changes are reported to a
 * single listener. The map is stored two ways, as a DataOutput stream for the saved file and as a
 * Parcel for intents, and each reader expects exactly the field order its writer uses.
 */
package com.valmelio.indo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valmelio.indo.CacheItem.CacheState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache's items keyed by uri. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable; the listener stays behind. All methods are synchronized, since
 * the screens' cleanup tasks call them from background threads.
 */
public class AudioCacheMap implements CacheSnapshot, Parcelable {

	/** The map that stands for "no cache". */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Guarded by this object's monitor. The stream and parcel readers fill it without the lock,
	 * but only on maps they have just created.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Neither parcelled nor written, so a map that comes from the loader or from a parcel starts
	 * with no listener.
	 */
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Get-or-create: a setter on a new uri adds an item with CacheItem's defaults and then changes
	 * one field.
	 */
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void fireStatusChanged(String uri, CacheState status) {
		// Read into a local once, so a concurrent setListener(null) between the check and the call
		// cannot cause a call on null.
		StatusListener l = listener;
		if (l != null) l.onStatusChanged(uri, status);
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	@Override
	public synchronized int getProgress(String uri) {
		CacheItem item = items.get(uri);
		// The -1 tells an unknown uri apart from a stored progress of 0.
		return (item != null) ? item.progress : -1;
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}

	@Override
	public void setProgressStatus(String uri, int progress, CacheState status) {
		// Progress and state change together under one lock, so a reader never sees one without
		// the other. The listener runs after the lock is released.
		synchronized (this) {
			CacheItem item = obtain(uri);
			item.progress = progress;
			item.state = status;
		}
		fireStatusChanged(uri, status);
	}

	@Override
	public synchronized CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item.state : CacheState.NONE;
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		synchronized (this) {
			obtain(uri).state = status;
		}
		fireStatusChanged(uri, status);
	}

	@Override
	public synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item.path : "";
	}

	@Override
	public synchronized String getTempPath(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item.tempPath : "";
	}

	/** A new file name in the cache directory, keeping the uri's extension; the file is not created. */
	@Override
	public synchronized String createTempPath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0) name = name.substring(0, query);
		int dot = name.lastIndexOf('.');
		String extension = (dot >= 0 && name.length() - dot <= 6) ? name.substring(dot) : "";
		String path = new File(getCacheDirPath(), UUID.randomUUID().toString() + extension).getPath();
		// Each call makes a fresh name and overwrites the item's tempPath.
		obtain(uri).tempPath = path;
		return path;
	}

	@Override
	public synchronized void setPath(String uri, String path) {
		obtain(uri).path = path;
	}

	@Override
	public synchronized void setDownloaded(String uri, boolean downloaded) {
		obtain(uri).downloaded = downloaded;
	}

	/** The app's own directory on external storage, which needs no storage permission. */
	@Override
	public String getCacheDirPath() {
		// The app context may be absent, and getExternalFilesDir returns null when external
		// storage is unavailable; both cases give an empty path.
		Context context = AndromoApplication.getAppContext();
		File dir = (context != null) ? context.getExternalFilesDir("cache") : null;
		return (dir != null) ? dir.getPath() : "";
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	/** Writes the items for AudioCacheLoader's read(). */
	synchronized void write(DataOutput out) throws IOException {
		// Format: the entry count, then for each entry the key, path, tempPath, progress, state
		// name and downloaded flag. read expects the same order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.tempPath);
			out.writeInt(item.progress);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.downloaded);
		}
	}

	static AudioCacheMap read(DataInput in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or below reads no entries; a stream that ends early throws EOFException
		// from the DataInput.
		for (int i = in.readInt(); i > 0; --i) {
			CacheItem item = map.obtain(in.readUTF());
			item.path = in.readUTF();
			item.tempPath = in.readUTF();
			item.progress = in.readInt();
			// valueOf throws IllegalArgumentException for a name that is not a CacheState
			// constant.
			item.state = CacheState.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// Uses the same field order as write, but strings go through writeString and the flag is
		// written as an int 1 or 0, matching CREATOR below.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeString(item.tempPath);
			out.writeInt(item.progress);
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int i = in.readInt(); i > 0; --i) {
				CacheItem item = map.obtain(in.readString());
				item.path = in.readString();
				item.tempPath = in.readString();
				item.progress = in.readInt();
				item.state = CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
