/*
 * Opens the PodcastPreferences screen under Robolectric and checks four things: the toolbar shows
 * the preferences title, the default play mode starts as STREAM, choosing DOWNLOAD_AND_PLAY in the
 * DEFAULT_PLAY_MODE list changes what getDefaultPlayMode reports and the entry's summary, and Up
 * finishes the screen.
 */
package com.valmelio.indo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void choosingThePlayModeChangesTheDefaultAndUpCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class);
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		assertEquals(screen.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
		assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
				screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		String download = PlaybackMode.DOWNLOAD_AND_PLAY.name();
		// as the list dialog does when an entry is chosen
		if (playMode.callChangeListener(download)) {
			playMode.setValue(download);
		}
		assertEquals(PlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(screen));
		assertEquals("Download and play", playMode.getSummary().toString());

		// Clicking the home item through the shadow acts like the toolbar's Up button, and the
		// screen must answer by finishing.
		Shadows.shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}
}
