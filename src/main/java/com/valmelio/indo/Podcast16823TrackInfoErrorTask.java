/*
 * Runnable that closes dialog 3 and then shows a long toast saying track info could not be
 * fetched, using podcast as the toast's context.
 */
package com.valmelio.indo;

import android.widget.Toast;

final class Podcast16823TrackInfoErrorTask
  implements Runnable
{
  final Podcast16823 podcast;
  
  Podcast16823TrackInfoErrorTask(Podcast16823 podcast)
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
