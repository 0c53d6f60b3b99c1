/*
 * Checks static helpers for times, byte sizes, feed dates, screen ids and theme colours against
 * literal inputs. Only the screen-id test changes its environment: it wraps the application so
 * that one string array returns two fixed class names.
 */
package com.valmelio.indo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormattersTest {

	@Test
	public void timesReadMinutesAndSecondsAndHoursFromAnHourOn() {
		assertEquals("0:00", TimeFormatter.formatTime(0));
		// 65999 ms shows as 1:05, so seconds are truncated, not rounded.
		assertEquals("1:05", TimeFormatter.formatTime(65999));
		// 3723000 ms is 1 h 2 min 3 s, so the hour field appears.
		assertEquals("1:02:03", TimeFormatter.formatTime(3723000));
		// formatDuration takes seconds: 600 gives 10:00.
		assertEquals("10:00", TimeFormatter.formatDuration(600));
	}

	@Test
	public void downloadProgressShowsScaledSizesAndKilobytesForTheBar() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("1.5 MB of 3.0 MB", TimeFormatter.formatProgress(context, 1500000, 3000000, "%1$s of %2$s"));
		assertEquals("Got 2.5 kB", TimeFormatter.formatProgress(context, 2500, "Got %1$s"));
		// 3000000000 / 1024 is 2929687.5, truncated to 2929687.
		assertEquals(2929687, TimeFormatter.scaleBytes(3000000000L));
	}

	@Test
	public void feedDatesAreRead() {
		long june10 = 1749528000000L; // 2025-06-10T04:00:00Z
		// Every string names the same instant, in RFC 822 style with a zone name or offset or in
		// ISO 8601 with a fraction or offset; text matching no format gives null.
		assertEquals(june10, DateParser.parse("Tue, 10 Jun 2025 04:00:00 GMT").getTime());
		assertEquals(june10, DateParser.parse("Tue, 10 Jun 2025 00:00:00 EDT").getTime());
		assertEquals(june10, DateParser.parse("10 Jun 2025 06:00 +0200").getTime());
		assertEquals(june10, DateParser.parse("2025-06-10T04:00:00.000123Z").getTime());
		assertEquals(june10, DateParser.parse("2025-06-10T06:00:00+02:00").getTime());
		assertNull(DateParser.parse("last Tuesday"));
	}

	@Test
	public void screensAreFoundByClassNameAndNamedByTheirTitle() {
		Context app = RuntimeEnvironment.getApplication();
		Resources real = app.getResources();
		// Only activity_000_classes is replaced; every other lookup goes to the real resources.
		final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return id == R.array.activity_000_classes
						? new String[] { "com.valmelio.indo.Audio148726", "com.valmelio.indo.Podcast16830" }
						: super.getStringArray(id);
			}
		};
		Context context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
		int id = ActivityIds.getId(context, "com.valmelio.indo.Podcast16830");
		// Podcast16830 is second in the array, so its id is 1.
		assertEquals(1, id);
		assertEquals(app.getString(R.string.Podcast16830_activity_title), ActivityIds.getName(context, id));
		// The whole class name must match, so a longer name sharing the prefix gives -1, and id -1
		// is named with the app name.
		assertEquals(-1, ActivityIds.getId(context, "com.valmelio.indo.Podcast16830_Episode"));
		assertEquals(app.getString(R.string.app_name), ActivityIds.getName(context, -1));
	}

	@Test
	public void toolbarColoursComeFromTheToolbarTheme() {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		int toolbarTheme = ThemeUtils.resolveAttribute(context, R.attr.toolbar_theme);
		assertEquals(Color.WHITE, ThemeUtils.getTextColor(ThemeUtils.createThemedContext(context, toolbarTheme)));
		assertEquals(Color.WHITE, ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(context, toolbarTheme)));
		// Yellow is light, so its contrast colour is black, while the toolbar theme colour gets
		// white.
		assertEquals(Color.BLACK, ThemeUtils.getContrastColor(Color.YELLOW));
	}
}
