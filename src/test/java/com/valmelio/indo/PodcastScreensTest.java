/*
 * Drives each podcast's list and episode screens end to end under Robolectric, once per row of
 * screens(). Each test starts with openList, which launches the app, taps the podcast's launcher
 * row and waits until the playlist manager has saved the feed's episodes. After that the tests act
 * only through helpers that pick context-menu entries, choose toolbar options and move along the
 * activity stack. They wait on broadcasts, service state and row text through runUntil, whose
 * turns deliver started-service intents and move the main looper 10 ms at a time. The player and
 * cache services are single instances kept in static maps, which startDevice clears before every
 * test.
 */
package com.valmelio.indo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valmelio.indo.host.PodcastHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The podcast screens' jobs, one test each, run as a user would: from the launcher, on the podcast
 * host's feed (three episodes, newest first). Each screen is one row of {@link #screens()}; a
 * screen joins by adding its row. The static helpers at the end are the device (Robolectric runs
 * the services the app starts and binds, and keeps the stack of activities) and the user's hands
 * (tap a launcher row, pick from a context menu, choose an option, press Up); StartApp uses them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {

	/**
	 * The {0} name pattern labels each parameterized run with the podcast's launcher title.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row's four values reach the constructor in its parameter order, so a new row must
		// keep that order.
		return Arrays.asList(new Object[][] {
				// title in the launcher, list screen, episode screen, number of its feed on the podcast host
				{"Podcast 16823", Podcast16823.class, Podcast16823_Episode.class, "16823"},
				{"Podcast 16824", Podcast16824.class, Podcast16824_Episode.class, "16824"},
				{"Podcast 16827", Podcast16827.class, Podcast16827_Episode.class, "16827"},
				{"Podcast 16828", Podcast16828.class, Podcast16828_Episode.class, "16828"},
				{"Podcast 16830", Podcast16830.class, Podcast16830_Episode.class, "16830"},
				{"Podcast 16832", Podcast16832.class, Podcast16832_Episode.class, "16832"},
				{"Podcast 16833", Podcast16833.class, Podcast16833_Episode.class, "16833"},
				{"Podcast 16835", Podcast16835.class, Podcast16835_Episode.class, "16835"},
				{"Podcast 16836", Podcast16836.class, Podcast16836_Episode.class, "16836"},
				{"Podcast 16840", Podcast16840.class, Podcast16840_Episode.class, "16840"},
				{"Podcast 16841", Podcast16841.class, Podcast16841_Episode.class, "16841"},
				{"Podcast 16842", Podcast16842.class, Podcast16842_Episode.class, "16842"},
				{"Podcast 16843", Podcast16843.class, Podcast16843_Episode.class, "16843"},
				{"Podcast 22925", Podcast22925.class, Podcast22925_Episode.class, "22925"},
		});
	}

	/**
	 * Must equal the string form of the launcher adapter's item, since tap matches rows by it.
	 */
	private final String title;
	/**
	 * Its simple name also names the saved playlist file and the playlist manager's broadcast
	 * actions.
	 */
	private final Class<? extends Activity> listClass;
	private final Class<? extends Activity> episodeClass;
	/**
	 * Feed number used to build the episode addresses and descriptions the podcast host serves.
	 */
	private final String podcast;

	public PodcastScreensTest(String title, Class<? extends Activity> listClass,
			Class<? extends Activity> episodeClass, String podcast) {
		this.title = title;
		this.listClass = listClass;
		this.episodeClass = episodeClass;
		this.podcast = podcast;
	}

	@Before
	public void setUp() throws IOException {
		// Every test needs fresh services, fresh bindings and an empty activity stack, since that
		// state is static.
		startDevice();
	}

	@After
	public void tearDown() {
		// The host switches are JVM-wide system properties. If they were not cleared after each
		// test, the next parameter run would see slow or extra episodes.
		System.clearProperty(PodcastHost.SLOW_EPISODES);
		System.clearProperty(PodcastHost.NEW_EPISODE);
	}

	@Test
	public void listShowsTheFeedsEpisodesLoadsThemNextTimeAndRefreshes() {
		Activity first = openList();
		// The first open has to expand the feed from the host, and it writes the playlist to a
		// JSON file named after the list class.
		assertNotNull(sent(manager("PLAYLIST_EXPANDED")));
		assertEquals(Arrays.asList("Episode 3", "Episode 2", "Episode 1"), rowTitles(first));
		assertTrue(app.getFileStreamPath(listClass.getSimpleName() + "_playlist.json").exists());

		Activity launcher = back();
		// Clearing recorded broadcasts makes the checks below see only what the second open sends:
		// it must load the saved playlist and must not expand it again.
		shadowOf(app).clearBroadcastIntents();
		Activity list = tap(launcher, title);
		runUntil(() -> sent(manager("PLAYLIST_LOADED")) != null && rowTitles(list).size() == PodcastHost.EPISODES);
		assertNull(sent(manager("PLAYLIST_EXPANDED")));

		// Row 1 is Episode 2; streaming it gives the refresh a playing item whose mark has to
		// survive the reload.
		pick(row(list, 1), R.string.audio_context_menu_stream);
		runUntil(() -> player().isPlaying());
		choose(list, R.id.refresh);
		// While the refresh runs, the refresh option holds an action view, the spinner; it is
		// removed once the new list has arrived.
		assertNotNull("spinner", option(list, R.id.refresh).getActionView());
		runUntil(() -> sent(manager("PLAYLIST_EXPANDED")) != null && option(list, R.id.refresh).getActionView() == null);
		assertEquals(Arrays.asList("Episode 3", "Episode 2", "Episode 1"), rowTitles(list));
		// the new list marks the episode that plays
		assertTrue(isMarkedPlaying(list, 1));

		// a newer episode moves the playing one down a row, and the mark and the player follow it
		System.setProperty(PodcastHost.NEW_EPISODE, "true");
		// With NEW_EPISODE set, the host serves EPISODES + 1 entries. Episode 2 moves from row 1
		// to row 2, and the player's current index must move to 2 with it.
		choose(list, R.id.refresh);
		runUntil(() -> rowTitles(list).size() == PodcastHost.EPISODES + 1 && option(list, R.id.refresh).getActionView() == null);
		assertTrue(isMarkedPlaying(list, 2));
		assertEquals(2, player().getPlaylist().getCurrentIndex());
	}

	@Test
	public void contextMenuStreamsPausesRewindsAndStopsAnEpisode() {
		Activity list = openList();
		AudioService player = player();
		// Row 0 is Episode 3, because the feed lists newest first.
		pick(row(list, 0), R.string.audio_context_menu_stream);
		runUntil(player::isPlaying);
		assertEquals(episode(3), player.getCurrentItem().uri);
		assertTrue(player.isStreaming());
		runUntil(() -> rowShows(list, 0, CacheItem.CacheState.STREAMING));
		assertTrue(isMarkedPlaying(list, 0));

		// Three seconds of device clock are 300 turns of 10 ms, which is enough for the position
		// check below of at least 3000 ms.
		runFor(Duration.ofSeconds(3));
		pick(row(list, 0), R.string.audio_context_menu_pause);
		runUntil(player::isPaused);
		assertTrue(player.getPosition() >= 3000);
		runUntil(() -> rowShows(list, 0, CacheItem.CacheState.PAUSED));

		pick(row(list, 0), R.string.audio_context_menu_rewind);
		// No wait is needed here: after the looper idle that pick runs, both the player position
		// and the cache's stored progress already read 0.
		assertEquals(0, player.getPosition());
		assertEquals(0, cache().getProgress(episode(3)));

		pick(row(list, 0), R.string.audio_context_menu_stop);
		runUntil(player::isStopped);
		// The check is only that PAUSED is gone once stopped; any other label passes.
		runUntil(() -> !rowShows(list, 0, CacheItem.CacheState.PAUSED));
	}

	@Test
	public void contextMenuDownloadsPlaysDeletesAndCancelsADownload() {
		Activity list = openList();
		AudioCacheService cache = cache();
		// Download-and-play stores Episode 2 first, and the player then plays it from the cache
		// rather than the stream.
		pick(row(list, 1), R.string.audio_context_menu_download_and_play);
		runUntil(() -> player().isPlaying());
		assertTrue(cache.isDownloaded(episode(2)));
		assertEquals(episode(2), player().getCurrentItem().uri);
		assertTrue(player().isPlayingFromCache());
		pick(row(list, 1), R.string.audio_context_menu_stop);
		runUntil(() -> player().isStopped());
		runUntil(() -> rowShows(list, 1, CacheItem.CacheState.DOWNLOADED));
		// pick fails when an entry is missing, so this also checks that a downloaded row offers
		// Play.
		pick(row(list, 1), R.string.audio_context_menu_play);
		runUntil(() -> player().isPlaying() && player().isPlayingFromCache());
		pick(row(list, 1), R.string.audio_context_menu_stop);

		pick(row(list, 1), R.string.audio_context_menu_delete);
		runUntil(() -> !cache.isDownloaded(episode(2)));
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

		// With SLOW_EPISODES set, the host serves slowly enough for DOWNLOADING to be seen and
		// cancelled before the file completes.
		System.setProperty(PodcastHost.SLOW_EPISODES, "true");
		pick(row(list, 0), R.string.audio_context_menu_download);
		runUntil(() -> cache.getStatus(episode(3)) == CacheItem.CacheState.DOWNLOADING);
		pick(row(list, 0), R.string.audio_context_menu_cancel_download);
		runUntil(() -> rowShows(list, 0, CacheItem.CacheState.CANCELLED));
		assertFalse(cache.isDownloaded(episode(3)));
	}

	@Test
	public void contextMenuSharesAnEpisodeAndShowsItsTrackInfo() {
		Activity list = openList();
		pick(row(list, 2), R.string.audio_context_menu_share);
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The share text starts with listening_to filled with the title and an opening
		// parenthesis, and ends with a space and the address; only its two ends are checked.
		assertTrue(text, text.startsWith(list.getString(R.string.listening_to, "Episode 1 (")) && text.endsWith(" " + episode(1)));

		// the tags that the episode's file carries
		DataSource file = DataSource.toDataSource(episode(1));
		// The tags are registered for the episode's address as a data source, so a metadata
		// retriever given that address returns them.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Indo Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Indo Sessions");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		pick(row(list, 2), R.string.audio_context_menu_track_info);
		// The dialog can appear only after some turns, so the test waits until an AlertDialog is
		// both the latest dialog and showing.
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Episode 1", text(info, R.id.title_text));
		assertEquals(description(1), text(info, R.id.description_text));
		assertEquals("Indo Band", text(info, R.id.artist_text));
		assertEquals("Indo Sessions", text(info, R.id.album_text));
		assertEquals("2001", text(info, R.id.year_text));
	}

	@Test
	public void optionsMenuRepeatsSharesGoesToTheCurrentTrackStopsAndOpensPreferences() {
		Activity list = openList();
		assertFalse(option(list, R.id.goto_current_track).isVisible());
		pick(row(list, 1), R.string.audio_context_menu_stream);
		runUntil(() -> player().isPlaying());
		// the menu shows the current track once the screen is back in front
		row(list, 0).performClick();
		openStarted();
		// Broadcasts are cleared before going back, so the PLAYLIST_LOADED awaited below must come
		// from the list's return to the front.
		shadowOf(app).clearBroadcastIntents();
		back();
		// back in front, the list reloads its saved playlist, which comes with repeat off
		runUntil(() -> sent(manager("PLAYLIST_LOADED")) != null && option(list, R.id.goto_current_track).isVisible());
		// the broadcast is on record a moment before the screen has it
		runFor(Duration.ofMillis(100));

		choose(list, R.id.repeat_mode_all);
		// Each repeat choice is read back from the player service right after the option, with no
		// turns in between.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		choose(list, R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		// A podcast keeps its feed's order: the shuffle entries change nothing.
		choose(list, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

		choose(list, R.id.share);
		Intent share = shadowOf(list).getNextStartedActivity();
		// With Episode 2 playing, the toolbar's share text is listening_to with the bare title,
		// then a space and the address. The context-menu share instead adds a parenthesized part
		// after the title.
		assertEquals(list.getString(R.string.listening_to, "Episode 2") + " " + episode(2), share.getStringExtra(Intent.EXTRA_TEXT));

		choose(list, R.id.goto_current_track);
		Activity episode = openStarted();
		assertEquals(episodeClass, episode.getClass());
		assertEquals("Episode 2", text(episode, R.id.title_text));
		back();

		choose(list, R.id.stop);
		runUntil(() -> player().isStopped());
		choose(list, R.id.preferences);
		// The preferences screen is only checked as started here; it is not opened on the stack.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void episodeScreenShowsTheTappedEpisodeAndPlaysPausesSeeksRewindsAndStops() {
		Activity list = openList();
		row(list, 0).performClick();
		Activity episode = openStarted();
		assertEquals(episodeClass, episode.getClass());
		assertEquals("Episode 3", text(episode, R.id.title_text));
		// x_of_y is filled with 1 and 3, because Episode 3 is the first of three rows.
		assertEquals(episode.getString(R.string.x_of_y, 1, 3), text(episode, R.id.track_text));
		assertEquals(description(3), text(episode, R.id.description_text));
		assertTrue(text(episode, R.id.date_text).contains("2024"));
		assertEquals("3:00", text(episode, R.id.time_total));

		episode.findViewById(R.id.play).performClick();
		runUntil(() -> player().isPlaying());
		assertTrue("the default play mode streams", player().isStreaming());
		assertEquals(episode(3), player().getCurrentItem().uri);
		assertEquals(CacheItem.CacheState.STREAMING.getLabel(episode), text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		// Two seconds are 200 turns; afterwards the time label must read 0:02 and the seek bar
		// must be at least 1000.
		runFor(Duration.ofSeconds(2));
		SeekBar seekBar = episode.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("0:02", text(episode, R.id.time_current));

		episode.findViewById(R.id.pause).performClick();
		runUntil(() -> player().isPaused());
		assertEquals(CacheItem.CacheState.PAUSED.getLabel(episode), text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		// The listener is called with fromUser true, as a drag would call it, so the screen seeks
		// the player to 30000 ms. The idle that follows lets the seek land before the checks.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(getMainLooper()).idle();
		assertEquals(30000, player().getPosition());
		assertEquals("0:30", text(episode, R.id.time_current));
		episode.findViewById(R.id.play).performClick();
		runUntil(() -> player().isPlaying());

		choose(episode, R.id.rewind);
		// Under 1000 ms rather than exactly 0 leaves room for the playback that may pass between
		// rewind and the check.
		assertTrue(player().getPosition() < 1000);
		assertEquals("0:00", text(episode, R.id.time_current));
		choose(episode, R.id.stop);
		runUntil(() -> player().isStopped());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void anEpisodeThatCannotBePlayedStaysReportedOnTheEpisodeAndListScreens() {
		// The shadow player throws this IOException when it is given Episode 3's address, so every
		// attempt to play it ends in the ERROR broadcast.
		ShadowMediaPlayer.addException(DataSource.toDataSource(episode(3)), new IOException("404"));
		Activity list = openList();
		row(list, 0).performClick();
		Activity episode = openStarted();
		episode.findViewById(R.id.play).performClick();
		runUntil(() -> sent("com.valmelio.indo.broadcast.ERROR") != null);
		assertTrue(player().isStopped());
		assertEquals(CacheItem.CacheState.ERROR.getLabel(episode), text(episode, R.id.status_text));

		back();
		// Clearing broadcasts makes the next wait see a new ERROR from the list's own attempt, not
		// the earlier one from the episode screen.
		shadowOf(app).clearBroadcastIntents();
		pick(row(list, 0), R.string.audio_context_menu_stream);
		runUntil(() -> sent("com.valmelio.indo.broadcast.ERROR") != null);
		// The list reports the failure in its track_title view through unable_to_play filled with
		// the episode title.
		assertEquals(list.getString(R.string.unable_to_play, "Episode 3"), text(list, R.id.track_title));
	}

	@Test
	public void episodeScreenStreamsDownloadsWithProgressDeletesSharesAndGoesToTheCurrentTrack() {
		Activity list = openList();
		row(list, 0).performClick();
		// Long-pressing the episode screen's play button opens a context menu with the same
		// entries as a list row.
		pick(openStarted().findViewById(R.id.play), R.string.audio_context_menu_stream);
		runUntil(() -> player().isPlaying() && player().isStreaming());
		back();
		row(list, 1).performClick();
		Activity episode = openStarted();
		assertEquals("Episode 2", text(episode, R.id.title_text));

		System.setProperty(PodcastHost.SLOW_EPISODES, "true");
		// Episode 2 downloads while Episode 3 streams, and slow serving keeps the progress bar
		// visible long enough to be seen.
		choose(episode, R.id.download);
		ProgressBar progress = episode.findViewById(R.id.download_progress);
		runUntil(() -> progress.getVisibility() == View.VISIBLE);
		assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
		runUntil(() -> cache().isDownloaded(episode(2)));
		runUntil(() -> progress.getVisibility() == View.GONE);
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
		// the download keeps its own position, not the one of the episode that plays meanwhile
		assertTrue(cache().getProgress(episode(2)) <= 0);
		assertTrue(option(episode, R.id.delete).isVisible());

		pick(episode.findViewById(R.id.play), R.string.audio_context_menu_delete);
		// Delete is picked from the play button's context menu; afterwards the status reads
		// status_deleted.
		runUntil(() -> text(episode, R.id.status_text).equals(episode.getString(R.string.status_deleted)));
		assertFalse(cache().isDownloaded(episode(2)));

		choose(episode, R.id.share);
		String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(episode.getString(R.string.listening_to, "Episode 2 (")) && text.endsWith(" " + episode(2)));
		// the feed's date (2024) is named once
		assertEquals(text, text.indexOf("2024"), text.lastIndexOf("2024"));

		// Going to the current track swaps this same activity to the playing Episode 3, with no
		// new activity started, so its title and 1 of 3 show in place.
		choose(episode, R.id.goto_current_track);
		assertEquals("Episode 3", text(episode, R.id.title_text));
		assertEquals(episode.getString(R.string.x_of_y, 1, 3), text(episode, R.id.track_text));
	}

	@Test
	public void defaultPlayModeFromThePreferencesDecidesStreamingOrDownloadingFirst() {
		Activity list = openList();
		row(list, 2).performClick();
		Activity episode = openStarted();
		choose(episode, R.id.preferences);
		PodcastPreferences preferences = (PodcastPreferences) openStarted();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
				preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// The entry is found by its stored value, which is the enum constant's name.
		int download = playMode.findIndexOfValue(PlaybackMode.DOWNLOAD_AND_PLAY.name());
		// as the list dialog does when the user picks the entry
		if (playMode.callChangeListener(playMode.getEntryValues()[download].toString())) {
			playMode.setValueIndex(download);
		}
		// Back pops the preferences screen and must return the very same episode activity that was
		// below it.
		assertSame(episode, back());

		// Play now follows the saved default: the file is downloaded first and then played from
		// the cache.
		episode.findViewById(R.id.play).performClick();
		runUntil(() -> player().isPlaying());
		assertTrue(cache().isDownloaded(episode(1)));
		assertTrue(player().isPlayingFromCache());
	}

	@Test
	public void upGoesFromTheEpisodeScreenToTheListAndFromTheListToTheLauncher() {
		Activity list = openList();
		row(list, 0).performClick();
		Activity episode = openStarted();
		// Up on the episode screen only finishes it; back then pops it and shows the list below.
		pressUp(episode);
		assertTrue(episode.isFinishing());
		assertSame(list, back());

		pressUp(list);
		assertTrue(list.isFinishing());
		// Up from the list starts Activity000 with FLAG_ACTIVITY_CLEAR_TOP; the intent is only
		// inspected, not opened.
		Intent up = shadowOf(list).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	// ---- this screen's parts

	/** The list screen, opened from the launcher, once its episodes show and are saved. */
	private Activity openList() {
		// The launcher stays on the stack under the list, so back from the list returns to it.
		Activity list = openFromLauncher(title);
		assertEquals(listClass, list.getClass());
		// Waiting for PLAYLIST_SAVED means the tests can count on the saved file and a full set of
		// rows.
		runUntil(() -> sent(manager("PLAYLIST_SAVED")) != null && rowTitles(list).size() == PodcastHost.EPISODES);
		return list;
	}

	/** A broadcast of this screen's playlist manager. */
	private String manager(String broadcast) {
		// For example, list class Podcast16823 and PLAYLIST_SAVED give
		// com.valmelio.indo.Podcast16823.PlaylistManager.broadcast.PLAYLIST_SAVED.
		return "com.valmelio.indo." + listClass.getSimpleName() + ".PlaylistManager.broadcast." + broadcast;
	}

	/** The address of the feed's k-th episode. */
	private String episode(int k) {
		// For podcast 16824 and k = 2 this gives BASE + "/podcast16824/episode2.mp3". The tests
		// compare it with item uris and use it as the cache's key.
		return PodcastHost.BASE + "/podcast" + podcast + "/episode" + k + ".mp3";
	}

	/** The description the feed gives its k-th episode. */
	private String description(int k) {
		// Must match the host's text exactly, for example "Episode 1 of podcast 16823.".
		return "Episode " + k + " of podcast " + podcast + ".";
	}

	// ---- the device: Robolectric runs the app's services and activities as Android would

	private static Application app;
	/**
	 * Service controllers keyed by class name. Each is created once, so bindings and started
	 * commands reach the same instance.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Activity stack with the front screen at the head: open pushes onto it and back pops from it.
	 */
	private static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	/**
	 * Start ids for startCommand. The counter only ever increments, across all tests, since
	 * startDevice does not reset it.
	 */
	private static int startId;

	/**
	 * The podcast host, media info for every data source, mounted storage, and the playback and
	 * cache services created and ready for the screens to bind.
	 */
	static void startDevice() throws IOException {
		app = RuntimeEnvironment.getApplication();
		PodcastHost.start();
		// Every data source reports 60000 ms of media and no preparation delay, so the shadow
		// player can prepare and play any episode address.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both collections are static and would otherwise carry the last test's services and
		// activities into this one.
		services.clear();
		activities.clear();
		// The cache service is bound with its START action or none; every other bind reaches the
		// playback service, whatever its action.
		ComponentName cache = new ComponentName(app, AudioCacheService.class);
		// The binder comes from the same instance that service() keeps, so screens that bind and
		// commands that turn delivers meet one cache service.
		IBinder cacheBinder = service(cache.getClassName()).get().onBind(null);
		for (String action : new String[] {null, "com.valmelio.indo.AudioCache.action.START"}) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(cache), cache, cacheBinder);
		}
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class.getName()).get().onBind(null));
	}

	/** The one running instance of a service, created on first use. */
	private static ServiceController<? extends Service> service(String name) {
		// Only create() runs here; start commands are delivered one intent at a time by turn.
		return services.computeIfAbsent(name, n -> {
			try {
				return Robolectric.buildService(Class.forName(n).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Runs the app until done holds, for at most 20 s. */
	static void runUntil(BooleanSupplier done) {
		// The 20 s limit is wall-clock time, not device time, so a condition that never holds
		// fails instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			turn();
		}
		// what the last turn sent is handled before the test goes on
		shadowOf(getMainLooper()).idle();
	}

	/** Runs the app for the given time of its clock. */
	static void runFor(Duration time) {
		// Each turn moves the clock 10 ms, so 2 s is 200 turns; remainders under 10 ms are
		// dropped, so 105 ms gives 10 turns.
		for (long turns = time.toMillis() / 10; turns > 0; turns--) {
			turn();
		}
	}

	/**
	 * One turn of the device: hands each started service its intent, runs the main looper (its
	 * clock moving 10 ms) and gives worker threads time.
	 */
	private static void turn() {
		Intent started;
		// The queue is read again after each command, so services started while a command runs are
		// delivered in the same turn.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (!isBindOnly(started)) {
				// Bind-only intents are skipped, because delivering them would run a command that
				// no code started.
				service(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
			}
		}
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
		try {
			// The short real sleep gives worker threads and the podcast host time to make progress
			// between looper steps.
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Robolectric records every bindService as a started service too. The binds of the playback
	 * and cache services carry their START action or none, which are no commands.
	 */
	private static boolean isBindOnly(Intent intent) {
		String service = intent.getComponent().getClassName();
		// For example, a bind carrying ...AudioCache.action.START is skipped, while an
		// AudioService intent with any other action is delivered as a command.
		return (service.equals(AudioService.class.getName()) || service.equals(AudioCacheService.class.getName()))
				&& (intent.getAction() == null || intent.getAction().endsWith(".action.START"));
	}

	/** Starts the activity as the one in front: the one below pauses and stops, as on a device. */
	static Activity open(Intent intent) {
		// The front screen pauses before the new one is created and stops only after the new one
		// is set up, which is the order Android uses.
		ActivityController<? extends Activity> below = activities.peek();
		if (below != null) {
			below.pause();
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// setup() takes the new activity through create, start and resume until it is visible, so
		// it is in front when returned.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		if (below != null) {
			below.stop();
		}
		activities.push(controller);
		shadowOf(getMainLooper()).idle();
		return controller.get();
	}

	/** The activity the one in front started last, now in front. */
	static Activity openStarted() {
		// Asserting non-null turns a navigation that never happened into a clear failure instead
		// of a NullPointerException in open.
		Intent next = shadowOf(activities.peek().get()).getNextStartedActivity();
		assertNotNull("nothing started", next);
		return open(next);
	}

	/** Closes the activity in front (it finished, or the user pressed Back) and shows the one below. */
	static Activity back() {
		// The popped screen pauses, the one below restarts and resumes, and only then is the
		// popped one stopped and destroyed, which is Android's order.
		ActivityController<? extends Activity> top = activities.pop();
		top.pause();
		ActivityController<? extends Activity> below = activities.peek();
		if (below != null) {
			below.restart().start().resume();
		}
		top.stop().destroy();
		shadowOf(getMainLooper()).idle();
		// Returns null once the stack is empty.
		return below != null ? below.get() : null;
	}

	/** Launches the app as its icon does and opens the top screen with this title. */
	static Activity openFromLauncher(String title) {
		return tap(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())), title);
	}

	/** Taps the launcher's row with this title and returns the screen it opens. */
	static Activity tap(Activity launcher, String title) {
		ListView screens = launcher.findViewById(R.id.list);
		ListAdapter adapter = screens.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by the string form of the adapter item, and the first match is
			// clicked.
			if (title.equals(String.valueOf(adapter.getItem(i)))) {
				// A null view with position and id both i reaches the list's click listener. The
				// screen that listener starts is then opened through openStarted.
				screens.performItemClick(null, i, i);
				return openStarted();
			}
		}
		throw new IllegalArgumentException("No screen titled " + title);
	}

	static AudioService player() {
		return (AudioService) service(AudioService.class.getName()).get();
	}

	static AudioCacheService cache() {
		return (AudioCacheService) service(AudioCacheService.class.getName()).get();
	}

	/** The last broadcast sent with this action, or null. */
	static Intent sent(String action) {
		// Searches from the newest recorded broadcast backwards. A test that has cleared the
		// record sees only broadcasts sent after that.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	/** The list's row at this position, laid out as the screen shows it. */
	static View row(Activity list, int position) {
		RecyclerView rows = list.findViewById(R.id.recycler);
		// Measuring and laying out at 480 by 2000 px makes the RecyclerView bind holders for the
		// rows that fit. A row outside that area has no holder, and the assertion below fails.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 2000);
		RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
		assertNotNull("no row " + position, holder);
		return holder.itemView;
	}

	/** The titles the list's rows show. */
	static List<String> rowTitles(Activity list) {
		RecyclerView rows = list.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		// The adapter is checked on every step, so a list without one yields no titles, and
		// runUntil keeps waiting.
		for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(list, i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/** Whether the row shows this download or playback state. */
	static boolean rowShows(Activity list, int position, CacheItem.CacheState state) {
		// The state's label is resolved in the list's own context before it is compared with the
		// row_status text.
		return state.getLabel(list).equals(((TextView) row(list, position).findViewById(R.id.row_status)).getText().toString());
	}

	/** Whether the row carries the current-track mark. */
	static boolean isMarkedPlaying(Activity list, int position) {
		return row(list, position).findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Long-presses the view and picks the context-menu entry with this title. */
	static void pick(View view, int entry) {
		// The long click opens the context menu as an AlertDialog, and the idle lets it show
		// before it is read.
		view.performLongClick();
		shadowOf(getMainLooper()).idle();
		android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no context menu", menu);
		ListAdapter items = menu.getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(String.valueOf(((MenuItem) items.getItem(i)).getTitle()));
		}
		// The entry is matched by its title in the view's context; when it is missing, the failure
		// message lists the titles shown.
		int index = titles.indexOf(view.getContext().getString(entry));
		assertTrue(view.getContext().getString(entry) + " is not in " + titles, index >= 0);
		shadowOf(menu).clickOnItem(index);
		shadowOf(getMainLooper()).idle();
	}

	/** The options-menu entry, as the toolbar holds it. */
	static MenuItem option(Activity activity, int id) {
		// Idling first lets pending main-thread work, such as a menu update, run before the item
		// is read.
		shadowOf(getMainLooper()).idle();
		MenuItem item = activity.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(id);
		assertNotNull("no option " + activity.getResources().getResourceEntryName(id), item);
		return item;
	}

	/** Chooses a shown options-menu entry. */
	static void choose(Activity activity, int id) {
		MenuItem item = option(activity, id);
		// A hidden entry is refused, because a user could not choose it.
		assertTrue(item.getTitle() + " is hidden", item.isVisible());
		// performIdentifierAction runs the item's action as a tap would, even when the item sits
		// in a closed overflow.
		activity.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(id, 0);
		shadowOf(getMainLooper()).idle();
	}

	/** Presses the toolbar's Up button. */
	static void pressUp(Activity activity) {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// The Up button is the toolbar's ImageButton whose content description equals the
		// navigation content description.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			if (child instanceof ImageButton && toolbar.getNavigationContentDescription() != null
					&& toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
				child.performClick();
				shadowOf(getMainLooper()).idle();
				return;
			}
		}
		fail("no Up button");
	}
}
