/*
 * Tests two background tasks that report track information to a listener: TrackLoader, which
 * fetches a live stream's status from a URL, and AssetTrackInfoTask, which reads tags from a
 * bundled MP3. Every callback is appended to one list, results as objects and errors as "url code"
 * strings, so each test can assert there was exactly one call and what it carried. finish() blocks
 * on the task and then drains the main looper, where the callbacks are delivered.
 */
package com.valmelio.indo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.valmelio.indo.host.PodcastHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	/**
	 * JUnit makes a new instance for each test method, so this list starts empty in every test.
	 */
	private final List<Object> calls = new ArrayList<>();

	private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
		@Override
		public void onTrackInfo(DownloadResult result) {
			calls.add(result);
		}

		@Override
		public void onError(String url, int code) {
			calls.add(url + " " + code);
		}
	};

	/** Waits for the started task and delivers its result on the main thread. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(20, TimeUnit.SECONDS);
		// get() only waits for the background work; the listener is called from the main looper,
		// which has to be idled before the calls show up in the list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theLiveStreamsStatusPageGivesListenersBitrateAndSongTitle() throws Exception {
		PodcastHost.start();
		String title = PodcastHost.songTitle;
		// The title holds a comma, the status line's own separator, so the test checks that
		// everything after the sixth field is kept as one title.
		PodcastHost.songTitle = "Artist, Band - Song";
		try {
			finish(new TrackLoader(listener).execute(PodcastHost.BASE + "/live"));
		} finally {
			// Restored even when the task fails, since the host's fields are static and outlive
			// this test.
			PodcastHost.songTitle = title;
		}
		assertEquals(1, calls.size());
		DownloadResult status = (DownloadResult) calls.get(0);
		assertEquals(PodcastHost.listeners, status.currentListeners);
		assertEquals(1, status.online);
		assertEquals(PodcastHost.bitrate, status.bitrate);
		assertEquals(PodcastHost.maxListeners, status.maxListeners);
		assertEquals("Artist, Band - Song", status.getSongTitle());
	}

	@Test
	public void anAddressThatCannotBeReachedCallsBackOnceWithTheFailure() throws Exception {
		int port;
		// Port 0 asks the system for a free port; closing the socket at once leaves a port nothing
		// listens on, so the connection is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String url = "http://localhost:" + port + "/live";
		finish(new TrackLoader(listener).execute(url));
		assertEquals(1, calls.size());
		assertEquals(url + " " + TrackLoader.ERROR_FETCH, calls.get(0));
	}

	@Test
	public void aBundledTracksTagsReachTheListenerInItsOrder() throws Exception {
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio148726/track1.mp3");
		// The shadow retriever keys its metadata by data source, so descriptor, offset and length
		// must match what the task hands to setDataSource.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		finish(new AssetTrackInfoTask(new MetadataFetchTask.MetadataListener() {
			@Override
			public void onMetadataRetrieved(String title, String artist, String album, String year) {
				calls.add(title + "|" + artist + "|" + album + "|" + year);
			}
		}).execute(file));
		assertEquals(1, calls.size());
		// The listener receives title, artist, album and year in that order; swapped tags would
		// change the joined string.
		assertEquals("Title|Artist|Album|2001", calls.get(0));
	}
}
