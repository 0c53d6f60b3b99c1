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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.valmelio.indo.extra.";
	private static final byte[] EPISODE = new byte[100000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;
	private String host;
	private ServiceController<FileDownloader> downloader;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < EPISODE.length; i++) EPISODE[i] = (byte) i;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/episode.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, EPISODE.length);
			exchange.getResponseBody().write(EPISODE);
			exchange.close();
		});
		server.createContext("/slow.mp3", exchange -> {
			// sends a little at a time for up to 20 s, so a cancel lands mid-download
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 1000; i++) {
					out.write(EPISODE, 0, 4096);
					out.flush();
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.createContext("/login", exchange -> {
			byte[] page = "<html>Sign in</html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		host = "http://localhost:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"LOADED", "SAVED", "DOWNLOADED", "DELETED", "ERROR"}) {
			filter.addAction("com.valmelio.indo.AudioCache.broadcast." + action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		downloader = Robolectric.buildService(FileDownloader.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		downloader.destroy();
		server.stop(0);
	}

	/** Hands the intents the services started on to them and runs the main looper until done. */
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				String service = started.getComponent().getClassName();
				if (service.equals(FileDownloader.class.getName())) {
					downloader.withIntent(started).startCommand(0, i);
				} else if (service.equals(AudioCacheSaver.class.getName())) {
					Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(started);
				} else if (service.equals(AudioCacheLoader.class.getName())) {
					Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(started);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private Intent cacheAction(String action, String uri) {
		return new Intent("com.valmelio.indo.AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", uri);
	}

	private Intent received(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals("com.valmelio.indo.AudioCache.broadcast." + action)) return intent;
		}
		return null;
	}

	@Test
	public void downloadedEpisodeIsCachedAndSurvivesSaveAndLoad() throws Exception {
		cache.switchCache("Test_cache.dat");
		runUntil(() -> received("LOADED") != null);
		String uri = host + "/episode.mp3";
		cache.onStartCommand(cacheAction("DOWNLOAD", uri), 0, 1);
		runUntil(() -> received("DOWNLOADED") != null);
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertTrue(cache.isDownloaded(uri));
		String path = cache.getPath(uri);
		assertArrayEquals(EPISODE, Files.readAllBytes(new File(path).toPath()));

		cache.onStartCommand(new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE")
				.putExtra(EXTRA + "FILENAME", "Test_cache.dat"), 0, 2);
		runUntil(() -> received("SAVED") != null);
		broadcasts.clear();
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.switchCache("Test_cache.dat");
		runUntil(() -> received("LOADED") != null);
		assertEquals(CacheState.DOWNLOADED, restarted.getStatus(uri));
		assertTrue(restarted.isDownloaded(uri));
		assertEquals(path, restarted.getPath(uri));
	}

	@Test
	public void cancelMidDownloadEndsCancelledWithoutAFile() throws Exception {
		String uri = host + "/slow.mp3";
		assertTrue(cache.downloadItem(uri, false, false));
		runUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADING);
		String path = cache.getPath(uri);
		runUntil(() -> new File(path).length() > 0);
		cache.cancelDownload(uri);
		runUntil(() -> cache.getStatus(uri) == CacheState.CANCELLED);
		assertFalse(new File(path).exists());
		assertFalse(cache.isDownloaded(uri));
	}

	@Test
	public void deleteRemovesTheFileAndSendsDeleted() throws Exception {
		String uri = host + "/episode.mp3";
		File file = new File(cache.createTempPath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), EPISODE);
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
		String uri = host + "/login";
		cache.onStartCommand(cacheAction("DOWNLOAD", uri), 0, 1);
		runUntil(() -> received("ERROR") != null);
		assertEquals(CacheState.ERROR, cache.getStatus(uri));
		assertEquals(uri, received("ERROR").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(cache.getPath(uri)).exists());
	}
}
