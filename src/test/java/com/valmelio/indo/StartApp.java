/*
 * Runs the whole app once in a Robolectric sandbox with native graphics and saves a screenshot,
 * reusing PodcastScreensTest's helpers to start the device part, open screens, tap rows and
 * advance time. The order matters: the device part starts before any activity opens, the looper
 * runs 5 s so the screen can load, and after a tap the newly started activity replaces the one to
 * be drawn.
 */
package com.valmelio.indo;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start (not a test; the README runs it by name): starts the podcast host and the
 * device's part ({@link PodcastScreensTest#startDevice()}), launches the manifest's LAUNCHER
 * activity under Robolectric and writes a PNG of what shows. -Dscreen=TITLE then opens the top
 * screen with that title from the launcher's list, -Drow=N taps that screen's N-th row (from 0);
 * -Dpng=FILE names the picture (indo.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * The device's part, as Audio148726Test takes it: one running AudioService and
	 * AudioCacheService, handed to every screen that binds them. Returns both.
	 */
	static Service[] bindServices() throws IOException {
		PodcastScreensTest.startDevice();
		return new Service[] {PodcastScreensTest.player(), PodcastScreensTest.cache()};
	}

	@Test
	public void start() throws Exception {
		PodcastScreensTest.startDevice();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		String screen = System.getProperty("screen", "");
		// An empty screen property keeps the launch intent's activity; any other value is looked
		// up by title in the launcher's list.
		Activity shown = screen.isEmpty() ? PodcastScreensTest.open(launch) : PodcastScreensTest.openFromLauncher(screen);
		PodcastScreensTest.runFor(Duration.ofSeconds(5));
		String row = System.getProperty("row", "");
		if (!row.isEmpty()) {
			// Integer.parseInt throws on a value that isn't a number, ending the run before
			// anything is drawn.
			PodcastScreensTest.row(shown, Integer.parseInt(row)).performClick();
			shown = PodcastScreensTest.openStarted();
			PodcastScreensTest.runFor(Duration.ofSeconds(2));
		}
		// The decor view is measured and laid out by hand at exactly 480 by 800 pixels, the
		// bitmap's size, so the picture doesn't depend on the sandbox's display.
		View decor = shown.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// A relative name resolves against the working directory; the absolute path is what gets
		// printed.
		File png = new File(System.getProperty("png", "indo.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + png + " showing " + shown.getTitle());
	}
}
