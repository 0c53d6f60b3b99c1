/*
 * Failure path for a track-info lookup; the task, pending item and trackInfo fields stay as they
 * were, and only the dialog and a long toast change.
 */
package com.valmelio.indo;

import android.widget.Toast;

/**
 * Track info could not be obtained.
 */
final class Podcast16827TrackInfoErrorTask
	implements Runnable {
	Podcast16827TrackInfoErrorTask(Podcast16827 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, as on the other two paths.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	final Podcast16827 podcast;
}
