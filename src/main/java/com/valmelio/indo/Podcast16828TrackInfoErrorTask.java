/*
 * Failure path for a track-info lookup; unlike the success paths it leaves currentTask and
 * pendingItem set, so the activity still holds them after the toast.
 */
package com.valmelio.indo;

import android.widget.Toast;

final class Podcast16828TrackInfoErrorTask implements Runnable {
	final Podcast16828 podcast;
	
	Podcast16828TrackInfoErrorTask(Podcast16828 activity16828) {
		this.podcast = activity16828;
	}
	
	/**
	 * Drops dialog 3 and shows a long toast; no track-info fields change.
	 */
	@Override public final void run() {
    	podcast.removeDialog(3);
    	Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
	
}
