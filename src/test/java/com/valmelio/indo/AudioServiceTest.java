/*
 * Tests the playback service against Robolectric's shadow media player, which here gives every
 * source a 60000 ms duration and a 100 ms preparation delay. The cache service's binder is
 * registered with the shadow application, so a bind to AudioCacheService returns that instance.
 * The audio service is reached through the serviceReference of its own binder. Each test sends
 * action intents through send(), which advances the looper 200 ms so preparation completes. It
 * then checks playback state, the broadcasts the service sent and, in one test, the data source
 * handed to the player.
 */
package com.valmelio.indo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Never contacted: the shadow player only records the data source it is given.
	 */
	private static final String HOST = "http://podcasts.test/";

	private Application app;
	private AudioService service;
	private AudioCacheService cache;
	private Playlist playlist;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The 100 ms preparation fits inside the 200 ms idle in send, and the 61 s idles in the
		// end-of-track test pass the 60 s duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 100));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Registered before the audio service is created, so any bind it makes to the cache is
		// answered with this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) Robolectric.buildService(AudioService.class)
				.create().get().onBind(new Intent("com.valmelio.indo.audio.action.START"));
		service = binder.serviceReference.get();
		playlist = new Playlist();
		// Four items with uris HOST plus "0.mp3" to "3.mp3" and titles "Episode 0" to "Episode 3";
		// track indexes in the tests refer to these.
		for (int i = 0; i < 4; i++) {
			AudioItem item = new AudioItem();
			item.uri = HOST + i + ".mp3";
			item.title = "Episode " + i;
			playlist.items.add(item);
		}
		service.setPlaylist(playlist);
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action);
		// A negative index leaves TRACK_INDEX out, which is how pause, stop, next and previous are
		// sent.
		if (trackIndex >= 0) {
			intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		// 200 ms of looper time covers the 100 ms preparation, so the state seen after send is the
		// settled one.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches from the end, so the most recent broadcast of an action wins.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	@Test
	public void playPauseResumeAndStop() {
		// With cache-status updates on, the pause below is expected to store the position as this
		// item's progress in the cache.
		service.setUpdateCacheStatus(true);
		send(service.getPlayAction(), 2);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertEquals("Playing", lastBroadcast("com.valmelio.indo.broadcast.STATE_CHANGED").getStringExtra("com.valmelio.indo.extra.STATE"));
		assertEquals(2, lastBroadcast("com.valmelio.indo.broadcast.TRACK_CHANGED").getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1));
		assertEquals(HOST + "2.mp3", service.getCurrentItem().uri);
		assertTrue(service.isStreaming());

		// Three seconds of simulated playback, so the paused position is at least 3000 ms.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		int paused = service.getPosition();
		assertTrue(paused >= 3000);
		assertEquals(paused, lastBroadcast("com.valmelio.indo.broadcast.POSITION_CHANGED").getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", -1));
		assertEquals(paused, cache.getProgress(HOST + "2.mp3"));

		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		send(service.getPlayAction(), 2);
		assertTrue(service.isPlaying());
		// The 5 s spent paused must not count: resuming continues within a second of the paused
		// position instead of restarting or jumping ahead.
		assertTrue(service.getPosition() >= paused && service.getPosition() < paused + 1000);

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
		// -1 is the position reported once nothing is prepared.
		assertEquals(-1, service.getPosition());
		assertEquals("Stopped", lastBroadcast("com.valmelio.indo.broadcast.STATE_CHANGED").getStringExtra("com.valmelio.indo.extra.STATE"));
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() {
		// Starts on the last of the four tracks; with no repeat mode set, next leaves index 3 in
		// place.
		send(service.getPlayAction(), 3);
		send(service.getNextAction(), -1);
		assertEquals(3, service.currentTrackIndex);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, next wraps from 3 to 0 and previous wraps back from 0 to 3.
		send(service.getNextAction(), -1);
		assertEquals(0, service.currentTrackIndex);
		assertEquals(0, lastBroadcast("com.valmelio.indo.broadcast.TRACK_CHANGED").getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1));
		assertTrue(service.isPlaying());
		send(service.getPreviousAction(), -1);
		assertEquals(3, service.currentTrackIndex);

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		send(service.getNextAction(), -1);
		// In shuffle mode, next from track 3 is asserted to land on the track at position 1 of
		// shuffleOrder.
		assertEquals(playlist.shuffleOrder.get(1).intValue(), service.currentTrackIndex);
		assertEquals(playlist.getItem(service.currentTrackIndex), service.getCurrentItem());
	}

	@Test
	public void endOfTrackRepeatsOrStopsByAdvanceMode() {
		playlist.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send(service.getPlayAction(), 1);
		// 61 s passes the 60 s end; ONE_TRACK with AUTOMATIC advance keeps track 1 playing.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(1, service.currentTrackIndex);
		assertTrue(service.isPlaying());

		playlist.advanceMode = Playlist.AdvanceMode.MANUAL;
		// With MANUAL advance, the next end of track stops playback instead.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(service.isStopped());
	}

	@Test
	public void errorWhilePreparingIsBroadcast() {
		// Makes the shadow player fail with this IOException when given track 1's uri.
		ShadowMediaPlayer.addException(DataSource.toDataSource(HOST + "1.mp3"), new IOException("unreachable"));
		send(service.getPlayAction(), 1);
		// The message names the item by its title.
		assertEquals("Unable to play Episode 1", lastBroadcast("com.valmelio.indo.broadcast.ERROR").getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void eachSourceReachesThePlayerByItsOwnPath() throws IOException {
		send(service.getPlayAction(), 0);
		// A track that is not cached goes to the player as its own uri, i.e. streamed.
		assertEquals(DataSource.toDataSource(HOST + "0.mp3"), shadowOf(service.player).getDataSource());
		assertTrue(service.isStreaming());

		// Marking track 2 downloaded with a path makes the service hand that path to the player
		// instead of the uri.
		cache.setPath(HOST + "2.mp3", "/storage/cache/2.mp3");
		cache.setDownloaded(HOST + "2.mp3", true);
		send(service.getPlayAction(), 2);
		assertEquals(DataSource.toDataSource("/storage/cache/2.mp3"), shadowOf(service.player).getDataSource());
		assertTrue(service.isPlayingFromCache() && !service.isStreaming());

		// An asset of the framework stands in for a bundled track: "<folder>/<uri>" in the assets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		// The transform makes a file-descriptor source read as "fd@" plus its offset, so the
		// expected value can be built from the asset's own offset.
		AudioItem asset = playlist.items.get(1);
		asset.uri = "android-logo-mask.png";
		asset.source = AudioItem.Source.ASSET;
		playlist.folder = "images";
		send(service.getPlayAction(), 1);
		// Opens the same asset to learn its start offset.
		try (AssetFileDescriptor fd = app.getAssets().openFd("images/android-logo-mask.png")) {
			assertEquals(DataSource.toDataSource("fd@" + fd.getStartOffset()), shadowOf(service.player).getDataSource());
		}
		assertTrue(service.isPlaying());
		// An asset source counts as neither streaming nor playing from cache.
		assertFalse(service.isStreaming() || service.isPlayingFromCache());
	}
}
