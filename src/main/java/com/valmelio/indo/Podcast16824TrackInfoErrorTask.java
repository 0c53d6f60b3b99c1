/*
 * Failure path for a track-info lookup: it closes dialog 3 and shows a long toast, leaving the
 * task, pending item and every trackInfo field unchanged.
 */
package com.valmelio.indo;

import android.widget.Toast;

final class Podcast16824TrackInfoErrorTask
  implements Runnable
{
  final Podcast16824 podcast;
  
  Podcast16824TrackInfoErrorTask(Podcast16824 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
