/*
 * Failure path for a track-info lookup; unlike the success paths it leaves trackInfoTask and
 * pendingTrackItem set, so the activity still holds them after the toast.
 */
package com.valmelio.indo;

import android.widget.Toast;

final class Podcast16830TrackInfoErrorTask implements Runnable {
	final Podcast16830 podcast;
	
	Podcast16830TrackInfoErrorTask(Podcast16830 activity16830) {
		this.podcast = activity16830;
	}
	
	/**
	 * Drops dialog 3 and shows a long toast; no track-info fields change.
	 */
	@Override public final void run() {
    	podcast.removeDialog(3);
    	Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
	
}
