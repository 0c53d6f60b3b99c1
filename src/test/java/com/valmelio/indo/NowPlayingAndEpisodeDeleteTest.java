package com.valmelio.indo;

import static com.valmelio.indo.PodcastScreensTest.cache;
import static com.valmelio.indo.PodcastScreensTest.choose;
import static com.valmelio.indo.PodcastScreensTest.openFromLauncher;
import static com.valmelio.indo.PodcastScreensTest.openStarted;
import static com.valmelio.indo.PodcastScreensTest.option;
import static com.valmelio.indo.PodcastScreensTest.pick;
import static com.valmelio.indo.PodcastScreensTest.row;
import static com.valmelio.indo.PodcastScreensTest.rowTitles;
import static com.valmelio.indo.PodcastScreensTest.runUntil;
import static com.valmelio.indo.PodcastScreensTest.text;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.valmelio.indo.host.PodcastHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Parts of the podcast screens' jobs that {@link PodcastScreensTest} doesn't check: the list's
 * now-playing text, and Delete in the episode screen's options menu. A screen that shows both joins
 * with its row.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NowPlayingAndEpisodeDeleteTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"Podcast 16832"}, {"Podcast 16833"}, {"Podcast 16835"}});
	}

	private final String title;

	public NowPlayingAndEpisodeDeleteTest(String title) {
		this.title = title;
	}

	@Before
	public void setUp() throws IOException {
		PodcastScreensTest.startDevice();
	}

	private Activity openList() {
		Activity list = openFromLauncher(title);
		runUntil(() -> rowTitles(list).size() == PodcastHost.EPISODES);
		return list;
	}

	@Test
	public void nowPlayingTextFollowsStreamAndStop() {
		Activity list = openList();
		pick(row(list, 0), R.string.audio_context_menu_stream);
		runUntil(() -> text(list, R.id.track_title).equals("Episode 3"));
		pick(row(list, 0), R.string.audio_context_menu_stop);
		runUntil(() -> text(list, R.id.track_title).isEmpty());
	}

	@Test
	public void episodeOptionsOfferDeleteOnceDownloaded() {
		Activity list = openList();
		row(list, 2).performClick();
		Activity episode = openStarted();
		String uri = PodcastHost.BASE + "/podcast" + title.substring(8) + "/episode1.mp3";
		assertFalse(option(episode, R.id.delete).isVisible());
		choose(episode, R.id.download);
		runUntil(() -> cache().isDownloaded(uri) && option(episode, R.id.delete).isVisible());
		choose(episode, R.id.delete);
		runUntil(() -> !cache().isDownloaded(uri));
	}
}
