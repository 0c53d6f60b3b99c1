/*
 * A Runnable that holds only the outer Podcast16836. Running it drops dialog 3 and raises a long
 * toast, using the outer object as the Toast context.
 */
package com.valmelio.indo;

import android.widget.Toast;

final class Podcast16836TrackInfoErrorTask implements Runnable {
	final Podcast16836 outer;

	Podcast16836TrackInfoErrorTask(Podcast16836 podcast) {
		this.outer = podcast;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user that track info failed.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
