/*
 * Checks that SoundboardService plays a clip from a URL intent and that a play action restarts it
 * from the beginning. ShadowMediaPlayer is told that every source lasts 10000 ms and takes 50 ms
 * to prepare, and idling the main looper advances the shadow player's clock. So after 3 s the
 * position is at least 2900 ms, and 500 ms after the play action it is below 1000 ms, which only
 * holds if the clip went back to its start.
 */
package com.valmelio.indo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

	@Test
	public void playsAClipAndRestartsItOnPlay() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 50));
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		service.onStartCommand(new Intent("com.valmelio.indo.soundboard.action.URL", Uri.parse("http://podcasts.test/clip.mp3")), 0, 1);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(service.isPlaying());
		assertTrue(service.player.isPlaying());
		assertTrue(service.getPosition() >= 2900);

		service.onStartCommand(new Intent(service.getPlayAction()), 0, 2);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(service.player.isPlaying());
		assertTrue(service.getPosition() < 1000);
	}
}
