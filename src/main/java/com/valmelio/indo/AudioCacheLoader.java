/*
 * An IntentService that loads the download cache from private storage on its worker thread. It
 * opens FILENAME, decodes it with AudioCacheMap.read and broadcasts the result. Receivers tell
 * success from failure by the broadcast action and match a reply to its request by the FILENAME
 * extra.
 */
package com.valmelio.indo;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map AudioCacheSaver wrote to the app-private file FILENAME and broadcasts it with
 * LOADED; a file that does not exist yet gives an empty map. An unreadable file gives ERROR.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
		AudioCacheMap map = null;
		// A missing or empty FILENAME skips reading and ends in ERROR.
		if (filename != null && filename.length() > 0) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				try {
					map = AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before the general IOException so that a file
				// that was never saved counts as an empty cache.
				map = new AudioCacheMap();
			} catch (IOException | RuntimeException e) {
				// Truncated data (EOFException from the DataInput) and a state name unknown to
				// CacheState (IllegalArgumentException from valueOf) both end up here.
				map = null;
			}
		}
		Intent done = new Intent("com.valmelio.indo.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.valmelio.indo.extra.FILENAME", filename);
		if (map != null) done.putExtra("com.valmelio.indo.extra.AUDIO_CACHE", map);
		sendBroadcast(done);
	}
}
