/*
 * Every method is keyed by the episode uri, and callers hear of state changes through the
 * StatusListener handed to setListener.
 */
package com.valmelio.indo;

import com.valmelio.indo.CacheItem.CacheState;

/**
 * The download cache as the screens and their adapters see it: items keyed by episode uri.
 */
public interface CacheSnapshot {

	/** Told of every state change; uri is the item's key (the episode's uri). */
	public interface StatusListener {
		void onStatusChanged(String uri, CacheState status);
	}

	CacheItem getItem(String uri);

	boolean contains(String uri);

	boolean isDownloaded(String uri);

	/** Saved playback position in ms, -1 when none. */
	int getProgress(String uri);

	/**
	 * Position in ms, with -1 for none, as getProgress returns it.
	 */
	void setProgress(String uri, int progress);

	/**
	 * Sets the saved position and the state together in one call.
	 */
	void setProgressStatus(String uri, int progress, CacheState status);

	/** NONE for an unknown uri. */
	CacheState getStatus(String uri);

	/** Adds the item when the uri is new. */
	void setStatus(String uri, CacheState status);

	String getPath(String uri);

	String getTempPath(String uri);

	/** A new unique file path inside the cache directory. */
	String createTempPath(String uri);

	void setPath(String uri, String path);

	void setDownloaded(String uri, boolean downloaded);

	/** The directory downloads are written to. */
	String getCacheDirPath();

	/** null removes the listener. */
	void setListener(StatusListener listener);
}
