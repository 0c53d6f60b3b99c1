/*
 * Runnable that closes dialog 3 and opens dialog 2, with track info built only from one AudioItem:
 * its title and description, with artist, album, year and shoutcast set to blank. It first clears
 * podcast's trackInfoTask and pendingTrack, so no request stays marked pending, and it resets the
 * scroll position to 0.
 */
package com.valmelio.indo;

final class Podcast16823ShowTrackInfoTask
  implements Runnable
{
  final Podcast16823 podcast;
  final AudioItem item;
  
  Podcast16823ShowTrackInfoTask(Podcast16823 podcast, AudioItem item)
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
    this.podcast.pendingTrack = null;
    this.podcast.supportInvalidateOptionsMenu();
    this.podcast.trackTitle = this.item.title;
    this.podcast.trackArtist = "";
    this.podcast.trackAlbum = "";
    this.podcast.trackYear = "";
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
