/*
 * Bridges TrackInfoTask.Listener to the Podcast16828 activity for one item, holding only the
 * activity and item references.
 */
package com.valmelio.indo;

/**
 * Listener for one item's download; it shows track info for the result and keeps selected message
 * text.
 */
final class Podcast16828TrackListener implements TrackInfoTask.Listener {
	final Podcast16828 podcast;
	final AudioItem item;
	
	Podcast16828TrackListener(Podcast16828 activity16828, AudioItem item) {
		this.podcast = activity16828;
		this.item = item;
	}
	
	@Override public final void onTrackInfo(DownloadResult result) {
        // The item fixed at construction is passed along, so the result stays tied to the item
        // this lookup was started for.
        podcast.showTrackInfo(item, result);
    }

	@Override public final void onError(String message, int messageCode) {
        // Only codes -3 and -1 keep their message text in lastBadHtml; every other code is
        // ignored.
        switch (messageCode) {
          case -3:
          case -1:
            podcast.lastBadHtml = message;
            break;
          default:
            break;
        }
    }

}
