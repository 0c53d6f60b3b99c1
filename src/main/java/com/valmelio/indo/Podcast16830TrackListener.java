/*
 * Bridges TrackInfoTask.Listener to the Podcast16830 activity for one item, holding only the
 * activity and item references.
 */
package com.valmelio.indo;

/**
 * Listener for one item's download; it shows track info for the result and keeps selected message
 * text.
 */
final class Podcast16830TrackListener implements TrackInfoTask.Listener {
	final Podcast16830 podcast;
	final AudioItem item;
	
	Podcast16830TrackListener(Podcast16830 activity16830, AudioItem item) {
		this.podcast = activity16830;
		this.item = item;
	}
	
	@Override public final void onTrackInfo(DownloadResult result) {
        // The result goes out paired with the item bound at construction.
        podcast.showTrackInfo(item, result);
    }

	@Override public final void onError(String message, int messageCode) {
        // Only codes -3 and -1 keep their message text in lastBad7Html; every other code is
        // ignored.
        switch (messageCode) {
          case -3:
          case -1:
            // A later -3 or -1 overwrites the previous text, so only the most recent message is
            // kept.
            podcast.lastBad7Html = message;
            break;
          default:
            break;
        }
    }

}
