package com.valmelio.indo;

final class Podcast16824$17
  implements Runnable
{
  final Podcast16824 podcast;
  final AudioItem item;
  
  Podcast16824$17(Podcast16824 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Fills the fields like a null TrackInfo would. Here access$4800 runs before the fields are
    // set, not after.
    this.podcast.removeDialog(3);
    Podcast16824.access$4600(this.podcast);
    Podcast16824.access$4800(this.podcast);
    this.podcast.trackTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast16824.access$4400(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
