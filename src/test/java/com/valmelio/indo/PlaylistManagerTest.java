/*
 * Runs the Podcast16824 playlist manager service as startService would, then polls the shadow
 * application's sent broadcasts until the expected one appears. Expanding fetches the feed from
 * the local podcast host and, when asked, saves the result to a file. Loading reads that file back
 * and reports a status of FRESH, STALE or ERROR_LOADING, in its broadcast or through getStatus.
 * The current playlist is held statically on the manager, so setUp clears it and expanding tests
 * set a template first.
 */
package com.valmelio.indo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.valmelio.indo.host.PodcastHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String MANAGER = "com.valmelio.indo.Podcast16824.PlaylistManager";
	private static final String EXTRA = "com.valmelio.indo.PlaylistManager.extra.";
	private static final String FILE = "Podcast16824_playlist.json";

	private Application app;

	@Before
	public void setUp() throws Exception {
		PodcastHost.start();
		app = RuntimeEnvironment.getApplication();
		// Cleared so a playlist left by an earlier test cannot pass for this one's result.
		Podcast16824_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Sends the request as startService does and waits for the manager's broadcast with that suffix. */
	private Intent request(String action, Intent extras, String broadcast) throws InterruptedException {
		Intent intent = new Intent(MANAGER + ".action." + action).putExtras(extras);
		// The manager answers by broadcast, possibly after this call returns, so the loop below
		// polls for it.
		Robolectric.buildService(Podcast16824_PlaylistManager.class, intent).create().startCommand(0, 1);
		// 200 polls of 50 ms give about ten seconds before the AssertionError.
		for (int i = 0; i < 200; i++) {
			Intent sent = sent(broadcast);
			if (sent != null) {
				return sent;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No " + broadcast + " after " + action);
	}

	private Intent sent(String broadcast) {
		// The shadow keeps every broadcast sent so far, so the first with the action wins, even
		// one answering an earlier request in the same test.
		for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
			if ((MANAGER + ".broadcast." + broadcast).equals(sent.getAction())) {
				return sent;
			}
		}
		return null;
	}

	private Intent expandIntent() {
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.playlistId = "Podcast16824/podcast_playlist_543692_341420_16824";
		// The template, with its playlistId, is made current before the EXPAND request is built.
		Podcast16824_PlaylistManager.setCurrentPlaylist(template.build());
		// The extras name the track files, titles, descriptions and types arrays and the file to
		// write, and ask for a save after expanding, which is why the test below waits for
		// PLAYLIST_SAVED.
		return new Intent()
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast16824_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast16824_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast16824_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast16824_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandTurnsTheFeedIntoEpisodesSavesThemAndLoadBringsThemBack() throws Exception {
		request("EXPAND", expandIntent(), "PLAYLIST_SAVED");
		// EXPANDED must also have been sent; sent() searches every broadcast, so the order of the
		// two is not checked.
		assertNotNull(sent("PLAYLIST_EXPANDED"));
		Playlist expanded = Podcast16824_PlaylistManager.getCurrentPlaylist();
		assertEquals(PodcastHost.EPISODES, expanded.size());
		// Item 0 is the newest episode.
		AudioItem newest = expanded.getItem(0);
		assertEquals("Episode 3", newest.title);
		assertEquals("http://localhost:8765/podcast16824/episode3.mp3", newest.uri);
		assertEquals(180, newest.duration);
		assertEquals("Wed, 03 Jan 2024 08:00:00 +0000", newest.pubDate);
		assertEquals("Podcast 16824", newest.album);
		assertTrue(app.getFileStreamPath(FILE).exists());

		// Clearing before LOAD means the playlist compared below can only have come from the file.
		Podcast16824_PlaylistManager.setCurrentPlaylist(null);
		request("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE), "PLAYLIST_LOADED");
		Playlist loaded = Podcast16824_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEqualTo(expanded));
		// A file written moments ago reads as FRESH.
		assertEquals(PlaylistStatus.FRESH, Podcast16824_PlaylistManager.getStatus(app));
	}

	@Test
	public void aDayOldFileIsStale() throws Exception {
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("Podcast16824/p", "Podcast 16824");
		new Playlist.PlaylistFile(template.build()).write(app, FILE);
		File file = app.getFileStreamPath(FILE);
		// Back-dated 25 hours, past one day, so the load reports it STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000));

		Intent notLoaded = request("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE), "PLAYLIST_NOT_LOADED");
		assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aFileThatIsNotAPlaylistEndsInErrorLoading() throws Exception {
		// Writes text that is not a playlist under the playlist's file name.
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}

		Intent notLoaded = request("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE), "PLAYLIST_NOT_LOADED");
		assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Podcast16824_PlaylistManager.getStatus(app));
	}

	@Test
	public void aFeedThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
		// Stopping the host makes the feed fetch fail; finally restarts it for the tests that
		// follow.
		PodcastHost.stop();
		try {
			Intent error = request("EXPAND", expandIntent(), "ERROR");
			assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		} finally {
			PodcastHost.start();
		}
	}
}
