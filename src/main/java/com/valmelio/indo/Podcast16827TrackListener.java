/*
 * Adapts TrackInfoTask.Listener callbacks to the activity for a single item; the listener keeps no
 * state of its own beyond the activity and item references.
 */
package com.valmelio.indo;

/**
 * Receives the result and status messages of an item lookup.
 */
final class Podcast16827TrackListener implements TrackInfoTask.Listener {
	Podcast16827TrackListener(Podcast16827 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(DownloadResult result) {
		// The result is passed on with the item this lookup was started for.
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only the messages for codes -3 and -1 are kept
		switch (code) {
			case -3:
			case -1:
				// Each later status with either code replaces the stored message.
				podcast.lastBadHtml = message;
				break;
			default:
				// Any other code, for example 0 or -2, leaves lastBadHtml as it was.
				break;
		}
	}
	final Podcast16827 podcast;
	final AudioItem item;
}
