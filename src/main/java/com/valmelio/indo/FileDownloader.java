/*
 * onStartCommand sorts each intent into ignore, cancel or queue. Queued requests run in order on
 * one worker thread, and a counter kept on the main thread stops the service once the last one
 * ends. Cancels go into a shared synchronized set that the worker's copy loop checks on every
 * read. download() checks the target, fetches, checks the status and content type, and copies with
 * throttled progress broadcasts before sending one outcome broadcast.
 */
package com.valmelio.indo;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one download at a time, and reports through
 * broadcasts: DOWNLOADING, PROGRESS (long byte counts), then DOWNLOADED, CANCELLED or ERROR. The
 * CANCEL action stops the download of its FROM_URI, also while it runs. A reply whose content type
 * is in UNACCEPTABLE_MIME_TYPES is an error. Nothing of a failed or cancelled download is kept.
 */
public class FileDownloader extends Service {
	private static final String ACTION_CANCEL = "com.valmelio.indo.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.valmelio.indo.FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL_MS = 250;

	/**
	 * A single thread keeps downloads one at a time, in the order they were requested.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Only touched on the main thread: onStartCommand raises it and each finished job lowers it
	 * through the main-thread handler, so it needs no lock.
	 */
	private int pending;
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		final String fromUri = (intent != null) ? intent.getStringExtra("com.valmelio.indo.extra.FROM_URI") : null;
		if (fromUri == null || fromUri.length() == 0) {
			// An intent without FROM_URI does nothing, and it stops the service only when no
			// download is queued or running.
			if (pending == 0) stopSelf(startId);
		} else if (ACTION_CANCEL.equals(intent.getAction())) {
			// Only recorded here; the copy loop for this uri sees it at its next read.
			cancelled.add(fromUri);
			if (pending == 0) stopSelf(startId);
		} else {
			final Intent request = intent;
			// A fresh request clears an older cancel for the same uri, so the new download is not
			// stopped at once.
			cancelled.remove(fromUri);
			pending++;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(request, fromUri);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Stopping with the latest start id, and only when the count reaches
							// zero, keeps the service alive while any request is still queued.
							if (--pending == 0) stopSelf(lastStartId);
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts the worker and drops any queued downloads.
		executor.shutdownNow();
	}

	private Intent broadcast(String action, String fromUri) {
		Intent intent = new Intent(BROADCAST + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valmelio.indo.extra.FROM_URI", fromUri);
		return intent;
	}

	private void download(Intent request, String fromUri) {
		String toPath = request.getStringExtra("com.valmelio.indo.extra.TO_PATH");
		boolean autoplay = request.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
		File file = new File(toPath != null ? toPath : "");
		if (toPath == null || toPath.length() == 0) {
			sendError(fromUri, "No file to download to");
			return;
		}
		// An existing file without OVERWRITE is not fetched again; the method goes straight to the
		// DOWNLOADED broadcast.
		if (!file.exists() || request.getBooleanExtra("com.valmelio.indo.extra.OVERWRITE", false)) {
			Intent downloading = broadcast("DOWNLOADING", fromUri);
			downloading.putExtra("com.valmelio.indo.extra.TO_PATH", toPath);
			sendBroadcast(downloading);
			HttpURLConnection connection = null;
			try {
				// A uri that does not open an HttpURLConnection fails this cast with a
				// RuntimeException, which the catch below reports as ERROR.
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				String accept = request.getStringExtra("com.valmelio.indo.extra.ACCEPT_HEADER");
				if (accept != null) connection.setRequestProperty("Accept", accept);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				int code = connection.getResponseCode();
				if (code < 200 || code >= 300) {
					sendError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
					return;
				}
				String type = connection.getContentType();
				// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" before it is looked up
				// in the refused list.
				type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
				ArrayList<String> refused = request.getStringArrayListExtra("com.valmelio.indo.extra.UNACCEPTABLE_MIME_TYPES");
				if (refused != null && refused.contains(type)) {
					sendError(fromUri, "Unacceptable content type " + type);
					return;
				}
				if (!copy(connection, fromUri, file)) {
					file.delete();
					sendBroadcast(broadcast("CANCELLED", fromUri));
					return;
				}
			} catch (IOException | RuntimeException e) {
				file.delete();
				sendError(fromUri, e.getMessage());
				return;
			} finally {
				if (connection != null) connection.disconnect();
				// Cleared once this fetch ends, whatever its outcome, so a later request for the
				// same uri starts uncancelled.
				cancelled.remove(fromUri);
			}
		}
		Intent downloaded = broadcast("DOWNLOADED", fromUri);
		downloaded.putExtra("com.valmelio.indo.extra.TO_PATH", toPath);
		downloaded.putExtra("com.valmelio.indo.extra.AUTOPLAY", autoplay);
		sendBroadcast(downloaded);
	}

	/** Copies the reply to the file; false when a cancel came in first. */
	private boolean copy(HttpURLConnection connection, String fromUri, File file) throws IOException {
		// This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
		long total = connection.getContentLength();
		long done = 0;
		long lastReport = 0;
		byte[] buffer = new byte[16384];
		File dir = file.getParentFile();
		if (dir != null) dir.mkdirs();
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Checked before each write, so a cancel stops the copy within one 16 KB read and
				// leaves the partial file for download() to delete.
				if (cancelled.contains(fromUri)) return false;
				out.write(buffer, 0, count);
				done += count;
				long now = SystemClock.uptimeMillis();
				// lastReport starts at 0, so the first chunk is reported at once and later ones at
				// most once every 250 ms.
				if (now - lastReport >= PROGRESS_INTERVAL_MS) {
					lastReport = now;
					sendProgress(fromUri, done, total);
				}
			}
			sendProgress(fromUri, done, total);
			// A cancel that arrives after the last read still makes the download CANCELLED.
			return !cancelled.contains(fromUri);
		} finally {
			out.close();
			in.close();
		}
	}

	private void sendProgress(String fromUri, long done, long total) {
		Intent progress = broadcast("PROGRESS", fromUri);
		progress.putExtra("com.valmelio.indo.extra.PROGRESS_BYTES", done);
		progress.putExtra("com.valmelio.indo.extra.TOTAL_BYTES", total);
		sendBroadcast(progress);
	}

	private void sendError(String fromUri, String message) {
		Intent error = broadcast("ERROR", fromUri);
		error.putExtra("com.valmelio.indo.extra.ERROR_MESSAGE", message);
		sendBroadcast(error);
	}
}
