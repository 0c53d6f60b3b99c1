package com.valmelio.indo;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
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
	 * The device's part: one running AudioService and AudioCacheService, handed to every screen
	 * that binds them (by the START and PLAY intents the screens bind with). Returns both.
	 */
	static Service[] bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		for (String action : new String[] {"com.valmelio.indo.audio.action.START", audio.getPlayAction()}) {
			Intent bind = new Intent(action, null, app, AudioService.class);
			Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.onBind(bind));
		}
		return new Service[] {audio, cache};
	}

	@Test
	public void start() throws Exception {
		PodcastScreensTest.startDevice();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		String screen = System.getProperty("screen", "");
		Activity shown = screen.isEmpty() ? PodcastScreensTest.open(launch) : PodcastScreensTest.openFromLauncher(screen);
		PodcastScreensTest.runFor(Duration.ofSeconds(5));
		String row = System.getProperty("row", "");
		if (!row.isEmpty()) {
			PodcastScreensTest.row(shown, Integer.parseInt(row)).performClick();
			shown = PodcastScreensTest.openStarted();
			PodcastScreensTest.runFor(Duration.ofSeconds(2));
		}
		View decor = shown.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("png", "indo.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + png + " showing " + shown.getTitle());
	}
}
