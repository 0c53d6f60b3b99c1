/*
 * A Runnable that ends a failed track-info lookup on the Podcast16832 screen: it closes loading
 * dialog 3 and shows a long toast.
 */
package com.valmelio.indo;

import android.widget.Toast;

final class Podcast16832TrackInfoErrorTask implements Runnable {
    final Podcast16832 podcast;

    Podcast16832TrackInfoErrorTask(Podcast16832 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and tells the user the track info could not be fetched.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
