/*
 * Shows the track-info dialog for an item using only its own title and description, with no
 * fetched metadata. run() first drops dialog 3 and the activity's in-flight task and pending item,
 * then fills the shared trackInfo fields and finally opens dialog 2.
 */
package com.valmelio.indo;

final class Podcast16824ShowTrackInfoTask
  implements Runnable
{
  final Podcast16824 podcast;
  final AudioItem item;
  
  Podcast16824ShowTrackInfoTask(Podcast16824 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Fills the fields like a null TrackInfo would. Here the menu refresh runs before the fields are
    // set, not after.
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.pendingTrackItem = null;
    this.podcast.supportInvalidateOptionsMenu();
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
