/*
 * Forwards one download's outcome to the activity: a result goes to showTrackInfo paired with the
 * bound item, and some error messages are saved in lastBadHtml.
 */
package com.valmelio.indo;

/**
 * Track-info callback bound to one AudioItem. A successful load is passed to the activity together
 * with that item.
 */
final class Podcast16824TrackListener
  implements TrackInfoTask.Listener
{
  final Podcast16824 podcast;
  final AudioItem item;
  
  Podcast16824TrackListener(Podcast16824 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(DownloadResult trackInfo)
  {
    this.podcast.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -3 and -1 keep the returned html. Other errors are ignored.
    switch (errorCode)
    {
    case -3: 
    case -1: 
      // Each later -3 or -1 overwrites the previous message, so only the latest one survives.
      this.podcast.lastBadHtml = html;
      break;
    default: 
      break;
    }
  }
}
