/*
 * Static checks that read the storage state and the connectivity service on every call and cache
 * nothing. isAutoDownloadEnabled builds on isStorageWritable and also needs the application
 * context to be available.
 */
package com.valmelio.indo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The checks the download cache makes before it touches external storage or the network.
 */
public class StorageUtils {

	/** External storage is mounted for reading and writing. */
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** External storage is mounted, at least for reading, so cached files can be looked at. */
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		// Read-only media counts here; e.g. MEDIA_MOUNTED_READ_ONLY returns true from this check
		// but false from isStorageWritable.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** Queued downloads may be started unattended: storage is writable and a network is connected. */
	@SuppressWarnings("deprecation")
	public static boolean isAutoDownloadEnabled() {
		Context context = AndromoApplication.getAppContext();
		// A null application context or unwritable storage returns false before the connectivity
		// service is asked.
		if (context == null || !isStorageWritable()) return false;
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service or no active network counts as offline, and a network that is
		// still connecting also yields false through isConnected.
		NetworkInfo network = (connectivity != null) ? connectivity.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}
}
