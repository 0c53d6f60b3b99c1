/*
 * Closes dialog 3 and then shows a long toast saying the track info could not be fetched, using
 * the owner as the toast's context.
 */
package com.valmelio.indo;

import android.widget.Toast;

final class Podcast16843TrackInfoErrorTask implements Runnable {

	/** Outer reference. */
	final Podcast16843 owner;

	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            Outer reference
	 */
	Podcast16843TrackInfoErrorTask(Podcast16843 owner) {
		this.owner = owner;
	}

	@Override public final void run() {

		// Removing dialog 3 comes first, so it is gone before the toast appears.
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
