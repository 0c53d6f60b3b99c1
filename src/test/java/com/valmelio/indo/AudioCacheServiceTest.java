/*
 * Drives the audio cache service end to end under Robolectric. Each test sends the service an
 * action intent or calls it directly. runUntil then hands every service start it queues
 * (downloader, saver, loader) to a real instance and idles the main looper until a condition
 * holds. Results come back as broadcasts, which a receiver registered in setUp collects into the
 * broadcasts list and received() searches by action suffix. Downloads come from the local podcast
 * host, or from a throwaway HTTP server for the HTML case, so the bytes on disk can be compared
 * with what the server sends.
 */
package com.valmelio.indo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valmelio.indo.CacheItem.CacheState;
import com.valmelio.indo.host.PodcastHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every extra key used here; FROM_URI, FILENAME and ERROR_MESSAGE are
	 * appended to it.
	 */
	private static final String EXTRA = "com.valmelio.indo.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main thread by the receiver registered in setUp; one test clears it so a
	 * second LOADED can be told apart from the first.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Kept as a controller rather than the bare service, so runUntil can deliver each started
	 * intent through startCommand and tearDown can destroy it.
	 */
	private ServiceController<FileDownloader> downloader;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// Reports external storage as mounted before any service is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PodcastHost.start();

		IntentFilter filter = new IntentFilter();
		// Only these five broadcast actions are recorded; received() never sees any other
		// broadcast.
		for (String action : new String[] {"LOADED", "SAVED", "DOWNLOADED", "DELETED", "ERROR"}) {
			filter.addAction("com.valmelio.indo.AudioCache.broadcast." + action);
		}
		// Registered as not exported, so only broadcasts sent from inside the app reach it.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// One downloader instance serves every download in a test, separate from the cache service
		// under test.
		downloader = Robolectric.buildService(FileDownloader.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		// Only the downloader is destroyed; the cache and the saver or loader instances made in
		// runUntil are left to the runner.
		downloader.destroy();
	}

	/** Hands the intents the services started on to them and runs the main looper until done. */
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds with a 10 ms sleep each, so a test waits at least about ten seconds
		// before the final assertion reports a timeout.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Intent started;
			// Drains every pending start each round, since one round of looper work can queue
			// several.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				String service = started.getComponent().getClassName();
				if (service.equals(FileDownloader.class.getName())) {
					// The loop counter doubles as start id, so each delivery in a wait gets a
					// distinct id.
					downloader.withIntent(started).startCommand(0, i);
				} else if (service.equals(AudioCacheSaver.class.getName())) {
					// Saver and loader get a fresh instance per intent, and onHandleIntent runs
					// directly on this thread, so their work is done before the looper is idled.
					Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(started);
				} else if (service.equals(AudioCacheLoader.class.getName())) {
					Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(started);
				}
			}
			// Idling delivers queued broadcasts to the receiver and runs posted callbacks; the
			// short sleep lets work on other threads, such as the HTTP transfer, move on between
			// checks.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checked once more after the loop, so a condition that never held fails here instead of
		// letting the test go on.
		assertTrue("timed out", done.getAsBoolean());
	}

	private Intent cacheAction(String action, String uri) {
		return new Intent("com.valmelio.indo.AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", uri);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies until end of stream in 8 KB chunks; n is the count returned by each read.
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * Returns the first match, so after repeated events of one kind the earliest wins until the
	 * list is cleared.
	 */
	private Intent received(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals("com.valmelio.indo.AudioCache.broadcast." + action)) return intent;
		}
		return null;
	}

	@Test
	public void downloadedEpisodeIsCachedAndSurvivesSaveAndLoad() throws Exception {
		// Waiting for LOADED makes sure the named cache file is in use before the download is
		// requested.
		cache.switchCache("Test_cache.dat");
		runUntil(() -> received("LOADED") != null);
		String uri = PodcastHost.BASE + "/podcast16823/episode1.mp3";
		cache.onStartCommand(cacheAction("DOWNLOAD", uri), 0, 1);
		runUntil(() -> received("DOWNLOADED") != null);
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertTrue(cache.isDownloaded(uri));
		String path = cache.getPath(uri);
		// Fetches the episode again from the host and compares it byte for byte with the cached
		// file.
		try (InputStream served = new URL(uri).openStream()) {
			assertArrayEquals(read(served), Files.readAllBytes(new File(path).toPath()));
		}

		cache.onStartCommand(new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE")
				.putExtra(EXTRA + "FILENAME", "Test_cache.dat"), 0, 2);
		runUntil(() -> received("SAVED") != null);
		// Clearing drops the first LOADED, so the wait below can only see the restarted service's
		// load.
		broadcasts.clear();
		// A fresh service instance reloads the saved file; its status, downloaded flag and path
		// must match those of the first.
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.switchCache("Test_cache.dat");
		runUntil(() -> received("LOADED") != null);
		assertEquals(CacheState.DOWNLOADED, restarted.getStatus(uri));
		assertTrue(restarted.isDownloaded(uri));
		assertEquals(path, restarted.getPath(uri));
	}

	@Test
	public void cancelMidDownloadEndsCancelledWithoutAFile() throws Exception {
		String uri = PodcastHost.BASE + "/live"; // paced, about 4 s long
		assertTrue(cache.downloadItem(uri, false, false));
		runUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADING);
		String path = cache.getPath(uri);
		// Waiting for bytes on disk makes the cancel land mid-transfer, so the test shows that
		// cancelling also removes a partly written file.
		runUntil(() -> new File(path).length() > 0);
		cache.cancelDownload(uri);
		runUntil(() -> cache.getStatus(uri) == CacheState.CANCELLED);
		assertFalse(new File(path).exists());
		assertFalse(cache.isDownloaded(uri));
	}

	@Test
	public void deleteRemovesTheFileAndSendsDeleted() throws Exception {
		String uri = PodcastHost.BASE + "/podcast16823/episode2.mp3";
		// Builds a file at the path the cache would pick and registers it by hand as downloaded,
		// so delete is tested without a network fetch.
		File file = new File(cache.createTempPath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		cache.setPath(uri, file.getPath());
		cache.setDownloaded(uri, true);
		cache.onStartCommand(cacheAction("DELETE", uri), 0, 1);
		runUntil(() -> received("DELETED") != null);
		assertEquals(uri, received("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
	}

	@Test
	public void htmlReplyIsRefused() throws Exception {
		// a sign-in page where the episode should be, as a captive portal answers; the podcast
		// host serves no HTML, so a server of the test's own sends it
		HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path answers 200 with an HTML body, so the .mp3 name requested below makes no
		// difference.
		portal.createContext("/", exchange -> {
			byte[] page = "<html>Sign in</html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		portal.start();
		// The server was bound to port 0, so the system chose a free port and it is read back
		// here.
		String uri = "http://localhost:" + portal.getAddress().getPort() + "/episode1.mp3";
		cache.onStartCommand(cacheAction("DOWNLOAD", uri), 0, 1);
		try {
			runUntil(() -> received("ERROR") != null);
		} finally {
			// Stopped in finally, so a timed-out wait does not leave the server listening.
			portal.stop(0);
		}
		assertEquals(CacheState.ERROR, cache.getStatus(uri));
		assertEquals(uri, received("ERROR").getStringExtra(EXTRA + "FROM_URI"));
		// The error text must name the content type that was refused.
		assertTrue(received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		// No file may remain at the path the cache chose for this uri.
		assertFalse(new File(cache.getPath(uri)).exists());
	}
}
