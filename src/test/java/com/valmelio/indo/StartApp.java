package com.valmelio.indo;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valmelio.indo.host.PodcastHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (not a test; the README runs it by name): starts the podcast host, launches the
 * manifest's LAUNCHER activity under Robolectric and writes a PNG of what shows. -Dscreen=TITLE
 * then opens the top screen with that title from the launcher's list; -Dpng=FILE names the
 * picture (indo.png).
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
		PodcastHost.start();
		bindServices();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity shown = Robolectric.buildActivity(Activity000.class, launch).setup().get();
		String screen = System.getProperty("screen", "");
		if (!screen.isEmpty()) {
			ListView list = shown.findViewById(R.id.list);
			ListAdapter adapter = list.getAdapter();
			int position = -1;
			for (int i = 0; i < adapter.getCount(); i++) {
				if (screen.equals(String.valueOf(adapter.getItem(i)))) {
					position = i;
				}
			}
			if (position < 0) {
				throw new IllegalArgumentException("No screen titled " + screen);
			}
			list.performItemClick(null, position, position);
			Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
		for (int i = 0; i < 50; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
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
