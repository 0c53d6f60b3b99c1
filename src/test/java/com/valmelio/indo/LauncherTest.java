/*
 * Starts the package's launch activity and checks its list against the activity_000_classes array.
 * Each entry must be titled by the string resource named after the class's simple name plus
 * "_activity_title", and clicking it must start that class.
 */
package com.valmelio.indo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherListsTheScreensAndOpensTheChosenOne() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valmelio.indo");
		assertNotNull(launch);
		Activity launcher = Robolectric.buildActivity(Activity000.class, launch).setup().get();
		assertNotNull(launcher.<Toolbar>findViewById(R.id.toolbar));
		ListView list = launcher.findViewById(R.id.list);
		String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(classes.length, list.getAdapter().getCount());
		for (int i = 0; i < classes.length; i++) {
			// The text after the last dot is the simple class name.
			String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
			int title = launcher.getResources().getIdentifier(name + "_activity_title", "string", "com.valmelio.indo");
			assertEquals(launcher.getString(title), list.getAdapter().getItem(i));
			// No view is passed; both position and id are i.
			list.performItemClick(null, i, i);
			// Each click queues one started activity, read back here in order.
			Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
			assertEquals(classes[i], started.getComponent().getClassName());
		}
	}
}
