package com.valmelio.indo;

final class Podcast16824$16
  implements TrackInfoListener
{
  final Podcast16824 podcast;
  final AudioItem item;
  
  Podcast16824$16(Podcast16824 podcast, AudioItem item)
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
    Podcast16824.access$4600(this.podcast);
    this.podcast.trackTitle = this.item.title;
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
    Podcast16824.access$4400(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast16824.access$4800(this.podcast);
    this.podcast.showDialog(2);
  }
}
