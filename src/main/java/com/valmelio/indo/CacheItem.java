/*
 * A plain holder whose fields the cache code reads and writes directly; state and downloaded are
 * set separately, so a PLAYING item can still be downloaded.
 */
package com.valmelio.indo;

import android.content.Context;

/**
 * One entry of the download cache: where the episode's file lives, the playback position kept for
 * it, its cache/playback state and whether the file is downloaded (kept apart from the state).
 */
public class CacheItem {

	public static enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

		/** The state's name as the episode screens show it. */
		public String getLabel(Context context) {
			// The label array must hold one entry per constant in declaration order, since the
			// constant's ordinal indexes it.
			return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
		}
	}

	/** The file the download is written to, and stays at. */
	String path = "";
	String tempPath = "";
	/** Saved playback position in ms; -1 means none. */
	int progress = -1;
	public CacheState state = CacheState.NONE;
	public boolean downloaded;

	/** A fresh item that is in no cache: NONE, not downloaded, no path, no position. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
