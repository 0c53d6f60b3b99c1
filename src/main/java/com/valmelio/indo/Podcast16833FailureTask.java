/*
 * Runnable reporting a failed track-info lookup on one Podcast16833, which also serves as the
 * toast's Context; it handles dialogs and toasts, so run it on the UI thread.
 */
package com.valmelio.indo;

import android.widget.Toast;

final class Podcast16833FailureTask implements Runnable {
    final Podcast16833 podcast;

    Podcast16833FailureTask(Podcast16833 podcast) {
        this.podcast = podcast;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Dismisses dialog 3, then shows a long toast.
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
