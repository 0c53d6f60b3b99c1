/*
 * Robolectric tests that drive the Audio148726 screen against PodcastHost. Setup binds the app's
 * services and opens the screen from the launcher's list. Every action is followed by runUntil,
 * which plays the device's part: it hands started intents to the same service instances the screen
 * is bound to and advances the main looper until a condition holds. row, text, click and choose
 * wrap view lookups and context-menu picks. System properties switch PodcastHost into failure or
 * slow modes for single tests and are cleared in finally, so later tests see the normal host.
 */
package com.valmelio.indo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valmelio.indo.host.PodcastHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Audio148726's jobs, each started from the launcher as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio148726Test {
	/**
	 * The remote episode's uri as the list and the cache hold it, served by PodcastHost.
	 */
	private static final String REMOTE = PodcastHost.BASE + "/audio148726/remote.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The bound service objects; runUntil delivers start intents to these same instances, so the
	 * screen and the assertions observe one state.
	 */
	private AudioService audio;
	private AudioCacheService cache;
	/**
	 * A controller rather than a bare instance, so each start intent goes through startCommand
	 * with that intent.
	 */
	private ServiceController<FileDownloader> downloader;
	private Audio148726 screen;
	private RecyclerView list;

	@Before
	public void openFromTheLauncher() throws Exception {
		PodcastHost.start();
		// Every media source reports a 60000 ms duration with no preparation delay, which the
		// controls test expects to see as "1:00".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		// Mounted storage lets the storage checks pass, so downloads and the cache can run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Service[] services = StartApp.bindServices();
		audio = (AudioService) services[0];
		cache = (AudioCacheService) services[1];
		downloader = Robolectric.buildService(FileDownloader.class).create();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(Activity000.class, launch).setup().get();
		ListView titles = launcher.findViewById(R.id.list);
		assertEquals("Audio", titles.getAdapter().getItem(0));
		// Clicking position 0, the "Audio" entry, makes the launcher start the screen; that
		// started intent is then used to build the screen.
		titles.performItemClick(null, 0, 0);
		screen = Robolectric.buildActivity(Audio148726.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		list = screen.findViewById(R.id.recycler);
		// Drains whatever the screen started while being created, before each test begins.
		run();
	}

	/** The device's part: hands the intents the app started to its services, runs the main looper. */
	private void runUntil(BooleanSupplier done) throws Exception {
		// Runs at least once, then up to 300 rounds of 100 ms looper time plus a 10 ms real sleep.
		// Background work such as downloads and lookups gets about 3 s of wall-clock time before
		// the wait gives up.
		for (int i = 0; i == 0 || i < 300 && !done.getAsBoolean(); i++) {
			Intent started;
			// Each queued start is removed and dispatched by its component class; the round number
			// doubles as the start id.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Class<?> service = Class.forName(started.getComponent().getClassName());
				if (service == AudioService.class) {
					audio.onStartCommand(started, 0, i);
				} else if (service == AudioCacheService.class) {
					// binds are listed here too: AudioService's own bind has no action, which a start needs
					if (started.getAction() != null) cache.onStartCommand(started, 0, i);
				} else if (service == FileDownloader.class) {
					downloader.withIntent(started).startCommand(0, i);
				} else {
					// Any other service, such as SetRingtoneService, is treated as an
					// IntentService: a fresh instance is created and its protected onHandleIntent
					// is called by reflection on this thread.
					Method work = service.getDeclaredMethod("onHandleIntent", Intent.class);
					work.setAccessible(true);
					work.invoke(Robolectric.buildService(service.asSubclass(Service.class)).create().get(), started);
				}
			}
			// Advancing looper time lets posted runnables, AsyncTask results and toasts run.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		// Checked after the loop, so a condition never met fails with "timed out" instead of
		// passing silently.
		assertTrue("timed out", done.getAsBoolean());
	}

	private void run() throws Exception {
		// Done once no started service is left waiting.
		runUntil(() -> shadowOf(app).peekNextStartedService() == null);
	}

	private View row(int position) {
		// RecyclerView binds only rows near the viewport, so the row is scrolled to and laid out
		// before its view holder is looked up.
		list.scrollToPosition(position);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		run();
	}

	/** Long-presses the row and picks the context-menu entry with that title. */
	private void choose(int position, String entry) throws Exception {
		// The long press opens the menu as an AlertDialog, whose entries are matched by their
		// text.
		row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (entry.equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				run();
				return;
			}
		}
		fail("no " + entry + " in the menu of row " + position);
	}

	@Test
	public void listShowsTheBundledRemoteAndLiveTracks() {
		String[] titles = {"Welcome", "Theme", "Interview", "Indo Live"};
		// Four rows: two bundled assets, one downloadable remote episode and one live stream.
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter) list.getAdapter();
		assertTrue(adapter.getItem(0).isAsset() && adapter.getItem(1).isAsset());
		assertEquals(REMOTE, adapter.getItem(2).uri);
		assertTrue(adapter.getItem(2).isDownloadable());
		assertTrue(adapter.getItem(3).source.isLive());
	}

	@Test
	public void controlsPlayPauseSkipSeekShuffleAndRepeat() throws Exception {
		// The row click starts playback through AudioService once run delivers the start intent.
		row(0).performClick();
		run();
		assertTrue(audio.isPlaying());
		assertEquals("Welcome", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("1:00", text(R.id.time_total));
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.next);
		assertEquals("Theme", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Welcome", text(R.id.track_title));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the listener the way a user drag to 30000 ms would, with fromUser true.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		run();
		assertTrue(audio.getPosition() >= 30000);
		// A position of 30 s or a little more shows as "0:30" to "0:39", hence the prefix check.
		assertTrue(text(R.id.time_current).startsWith("0:3"));

		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		// The repeat indicator's drawable reflects the new mode on screen too.
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
	}

	/** The text of a view in the dialog on top, once that dialog has it showing. */
	private String dialogText(int id) throws Exception {
		// Loops until the view is present and visible in the latest dialog, so text filled in
		// after a lookup finishes is what gets read.
		runUntil(() -> {
			View view = ShadowDialog.getLatestDialog().findViewById(id);
			return view != null && view.getVisibility() == View.VISIBLE;
		});
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void contextMenuPlaysPausesStopsShowsTrackInfoAndShares() throws Exception {
		choose(1, "Play");
		assertTrue(audio.isPlaying());
		assertEquals("Theme", audio.getCurrentItem().title);
		choose(1, "Pause");
		assertTrue(audio.isPaused());
		choose(1, "Stop");
		assertTrue(audio.isStopped());

		// Robolectric keys a file-descriptor source by a string; this transform makes it "fd@"
		// plus the offset, so the metadata registered next matches the source the tag reader's
		// retriever is given.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		try (AssetFileDescriptor track = app.getAssets().openFd("Audio148726/track1.mp3")) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength()),
					MediaMetadataRetriever.METADATA_KEY_ARTIST, "Indo Band");
		}
		choose(0, "Track info");
		assertEquals("Indo Band", dialogText(R.id.artist_text));
		assertEquals("A bundled greeting.", dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();
		// unlike the framework, Robolectric prepares a managed dialog only when it creates it
		screen.removeDialog(2);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Indo Sessions");
		choose(2, "Track info");
		assertEquals("Indo Sessions", dialogText(R.id.album_text));
		ShadowDialog.getLatestDialog().dismiss();
		screen.removeDialog(2);
		choose(3, "Track info");
		// The live row's info comes from the status page PodcastHost serves, checked for its
		// bitrate and song title.
		assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: " + PodcastHost.bitrate + " kbps"));
		assertTrue(dialogText(R.id.title_text).endsWith(PodcastHost.songTitle));
		ShadowDialog.getLatestDialog().dismiss();
		choose(2, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Interview"));
	}

	@Test
	public void aLiveStreamWhoseStatusFailedIsToldOnceAndThenShownByItsTitle() throws Exception {
		// STATUS_DOWN makes the host fail the status page for this test only.
		System.setProperty(PodcastHost.STATUS_DOWN, "true");
		try {
			choose(3, "Track info");
			runUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			// asked again, the failed stream is not looked up: its title shows at once, alone
			choose(3, "Track info");
			assertEquals("Indo Live", dialogText(R.id.title_text));
			// A single toast in total confirms the second request made no new lookup.
			assertEquals(1, ShadowToast.shownToastCount());
		} finally {
			System.clearProperty(PodcastHost.STATUS_DOWN);
		}
	}

	@Test
	public void remoteTracksMenuCancelsItsDownloadStreamsAndRewinds() throws Exception {
		// SLOW_EPISODES keeps the download running long enough to be seen as DOWNLOADING and then
		// cancelled.
		System.setProperty(PodcastHost.SLOW_EPISODES, "true");
		try {
			choose(2, "Download");
			runUntil(() -> cache.getStatus(REMOTE) == CacheItem.CacheState.DOWNLOADING);
			choose(2, "Cancel download");
			runUntil(() -> cache.getStatus(REMOTE) == CacheItem.CacheState.CANCELLED);
		} finally {
			System.clearProperty(PodcastHost.SLOW_EPISODES);
		}
		assertFalse(cache.isDownloaded(REMOTE));
		choose(2, "Stream");
		runUntil(() -> audio.isPlaying() && audio.getPosition() > 0);
		assertTrue(audio.isStreaming());
		choose(2, "Rewind");
		// Rewind brings the position back under one second.
		assertTrue(audio.getPosition() < 1000);
	}

	@Test
	public void bundledTrackBecomesTheRingtoneAfterThePermissionSteps() throws Exception {
		ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
		// MODE_ERRORED makes WRITE_SETTINGS read as not granted, so the screen starts with its
		// explanation dialog.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(0, "Set as ringtone");
		// write-settings: the screen explains, the user goes on to the system page and allows it
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result comes back, as if the user had switched it on in the
		// system page.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// storage: the system asks, the user allows it
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The row the service's insert is expected to return; registering an output stream for it
		// gives the resolver somewhere to write the copied audio.
		Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
		shadowOf(app.getContentResolver()).registerOutputStream(row, new ByteArrayOutputStream());
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		run();
		// The default ringtone must be exactly that media store row.
		assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void remoteTrackDownloadsPlaysFromTheCacheAndIsDeleted() throws Exception {
		choose(2, "Download");
		// A plain download fills the cache but must not start playback, which the next checks
		// confirm.
		runUntil(() -> cache.isDownloaded(REMOTE));
		File file = new File(cache.getPath(REMOTE));
		assertTrue(file.length() > 0);
		assertFalse(audio.isPlaying());
		choose(2, "Delete");
		// The wait is on the file itself disappearing from storage.
		runUntil(() -> !file.exists());
		assertFalse(cache.isDownloaded(REMOTE));
		choose(2, "Download and play");
		runUntil(() -> audio.isPlaying());
		// "Download and play" then plays the cached copy rather than streaming.
		assertTrue(audio.isPlayingFromCache());
		assertEquals("Interview", text(R.id.track_title));
	}

	@Test
	public void upReturnsToTheLauncher() {
		// The up item must be handled (true), start the launcher and finish the screen.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
