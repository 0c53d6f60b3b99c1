/*
 * An IntentService that persists a parcelled AudioCacheMap on its worker thread, replacing
 * FILENAME in private storage. It answers with a broadcast named after the result and carrying
 * FILENAME, so the requester can match the reply.
 */
package com.valmelio.indo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map it is given to the app-private file FILENAME, then broadcasts SAVED,
 * or ERROR when it cannot.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
		AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.valmelio.indo.extra.AUDIO_CACHE");
		// Stays ERROR when FILENAME is missing or empty, or when no map came with the intent.
		String result = "ERROR";
		if (filename != null && filename.length() > 0 && map != null) {
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				try {
					map.write(out);
				} finally {
					out.close();
				}
				result = "SAVED";
			} catch (IOException e) {
				// A failed write or close removes the file, so AudioCacheLoader later gets
				// FileNotFoundException and an empty map rather than a half-written file.
				deleteFile(filename);
			}
		}
		Intent done = new Intent("com.valmelio.indo.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.valmelio.indo.extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
