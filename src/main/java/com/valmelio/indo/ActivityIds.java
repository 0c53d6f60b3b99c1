/*
 * Maps between a top screen's class name, its index in R.array.activity_000_classes and its
 * display title, reading the array afresh on each call. The name lookup matches Activity000's, so
 * these ids agree with the launcher's list positions.
 */
package com.valmelio.indo;

import android.content.Context;

/**
 * Names the top screens. A screen's id is the position of its class name in
 * R.array.activity_000_classes, and its name is its R.string.&lt;Screen&gt;_activity_title, as the
 * launcher shows it.
 */
public final class ActivityIds {

	private ActivityIds() {
	}

	/** The id of the screen the context is. */
	public static int getId(Context context) {
		return getId(context, context.getClass().getName());
	}

	/** The id of the screen with that fully qualified class name, or -1 when it is no top screen. */
	public static int getId(Context context, String className) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		// A linear scan that needs an exact, fully qualified match; a simple name or a subclass
		// gives -1.
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].equals(className)) {
				return i;
			}
		}
		return -1;
	}

	/** The title of the screen with that id; the app's name for an id that names no screen. */
	public static String getName(Context context, int id) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		// Out-of-range ids, including the -1 from getId, fall back to the app name instead of
		// throwing.
		if (id < 0 || id >= classes.length) {
			return context.getString(R.string.app_name);
		}
		String name = classes[id].substring(classes[id].lastIndexOf('.') + 1);
		return context.getString(context.getResources().getIdentifier(name + "_activity_title", "string", context.getPackageName()));
	}
}
