/*
 * Receives the result of a track-info lookup for one bound item and copies it into the activity's
 * shared trackInfo fields before opening dialog 2. The lookup's task and pending item are cleared
 * first, so the activity no longer holds them once the dialog is up.
 */
package com.valmelio.indo;

final class Podcast16824TrackInfoListener
  implements TrackInfoListener
{
  final Podcast16824 podcast;
  final AudioItem item;
  
  Podcast16824TrackInfoListener(Podcast16824 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Title and description always come from the item. A null TrackInfo clears the artist, album
    // and year fields, and dialog 2 opens last.
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.pendingTrackItem = null;
    this.podcast.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    // Here the menu is refreshed only after showingTrackInfo is true, unlike
    // Podcast16824ShowTrackInfoTask.
    this.podcast.supportInvalidateOptionsMenu();
    this.podcast.showDialog(2);
  }
}
