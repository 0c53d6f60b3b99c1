/*
 * Receives the looked-up TrackInfo for one AudioItem, writes it into podcast's track fields, and
 * then swaps dialog 3 for dialog 2. It clears trackInfoTask and pendingTrack, so a finished lookup
 * is no longer treated as pending. The shoutcast text is always blank and the info view always
 * starts scrolled to the top.
 */
package com.valmelio.indo;

final class Podcast16823TrackInfoListener
  implements TrackInfoListener
{
  final Podcast16823 podcast;
  final AudioItem item;
  
  Podcast16823TrackInfoListener(Podcast16823 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Title and description always come from the item. A null TrackInfo clears artist, album and
    // year, and dialog 2 opens last.
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.pendingTrack = null;
    this.podcast.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.podcast.trackArtist = trackInfo.artist;
      this.podcast.trackAlbum = trackInfo.album;
      this.podcast.trackYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackYear = "";
    }
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.supportInvalidateOptionsMenu();
    this.podcast.showDialog(2);
  }
}
