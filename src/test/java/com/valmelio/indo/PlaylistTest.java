/*
 * Checks how Playlist and AudioItem behave under Robolectric's application. Track types sort items
 * into bundled assets, downloadable remote files and live streams. Advancing and going back wrap
 * only under repeat-all. An item keeps its identity, duration, live source and title through a
 * Parcel. Every test builds its own playlist through audioPlaylist, so a repeat mode or index set
 * in one test never reaches another.
 */
package com.valmelio.indo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each call builds a new Playlist from the four resource arrays, so changes made by a test
	 * stay inside that test.
	 */
	private Playlist audioPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.playlistId = "Audio148726/playlist_543692_341420_148726";
		return expander.withResources(app, R.array.Audio148726_track_files, R.array.Audio148726_track_titles,
				R.array.Audio148726_track_descriptions, R.array.Audio148726_track_types).build();
	}

	@Test
	public void trackTypesTellAssetsRemoteFilesAndLiveStreamsApart() throws Exception {
		assertFalse(Playlist.isExpandable(app, R.array.Audio148726_track_types, R.array.Audio148726_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Podcast16824_track_types, R.array.Podcast16824_track_files));
		Playlist playlist = audioPlaylist();
		AudioItem asset = playlist.getItem(0);
		assertTrue(asset.isAsset());
		assertFalse(asset.isDownloadable());
		// Opening the asset under the playlist's folder shows the bundled file exists; open throws
		// IOException if it does not, which fails the test.
		app.getAssets().open(playlist.folder + "/" + asset.uri).close();
		AudioItem remote = playlist.getItem(2);
		assertTrue(remote.isDownloadable());
		assertFalse(remote.source.isLive());
		AudioItem live = playlist.getItem(3);
		assertTrue(live.source.isLive());
		assertFalse(live.isDownloadable());
	}

	@Test
	public void advanceStopsAtTheEndUnlessRepeatingAll() {
		Playlist playlist = audioPlaylist();
		// Index 3 is the last of four tracks. Without repeat, a manual advance returns false and
		// leaves the index at 3. Under ALL_TRACKS the same advance wraps to 0, and previous from 0
		// wraps back to 3.
		playlist.setCurrentIndex(3);
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(3, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());
	}

	@Test
	public void anItemSurvivesAParcel() {
		AudioItem item = audioPlaylist().getItem(3);
		item.duration = 42;
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// The read must start where the write began; without rewinding to 0, readParcelable would
		// start after the written bytes.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(copy.isSameAs(item));
		assertEquals(42, copy.duration);
		assertTrue(copy.source.isLive());
		assertEquals(item.title, copy.title);
	}
}
