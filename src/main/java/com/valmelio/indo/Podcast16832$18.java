package com.valmelio.indo;

import android.widget.Toast;

final class Podcast16832$18 implements Runnable {
    final Podcast16832 this$0;

    Podcast16832$18(Podcast16832 podcast) {
        super();
        this.this$0 = podcast;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and tells the user the track info could not be fetched.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
