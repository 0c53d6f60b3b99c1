/*
 * A Runnable for a failed track-info lookup on the outer Audio148726 screen: the user sees only a
 * long toast. Unlike the listener, it leaves trackInfoTask and trackInfoItem as they are.
 */
package com.valmelio.indo;

import android.widget.Toast;

final class Audio148726TrackInfoErrorTask implements Runnable {

    @Override
    public final void run() {
        // Dismisses dialog 3 and leaves every track field and showingTrackInfo as they were.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio148726 outer;

    Audio148726TrackInfoErrorTask(Audio148726 outer)
    {
        this.outer = outer;
    }
}
