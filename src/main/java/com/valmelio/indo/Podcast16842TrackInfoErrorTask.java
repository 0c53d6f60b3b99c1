/*
 * Posted as a Runnable after a failed lookup. It needs only the outer activity and leaves the task
 * and pending-item fields as they are.
 */
package com.valmelio.indo;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Podcast16842TrackInfoErrorTask implements Runnable {

    final /* synthetic */ Podcast16842 outer;

    Podcast16842TrackInfoErrorTask(Podcast16842 parentDeviceActivity) {
        this.outer = parentDeviceActivity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
