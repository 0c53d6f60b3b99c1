/*
 * Adapts TrackInfoTask.Listener callbacks for one AudioItem. A DownloadResult is handed with the
 * item to Podcast16836.showTrackInfo, and an error may record its text on the outer object.
 */
package com.valmelio.indo;

final class Podcast16836TrackListener implements TrackInfoTask.Listener {
	final Podcast16836 outer;
	final AudioItem item;

	Podcast16836TrackListener(Podcast16836 podcast, AudioItem item) {
		this.outer = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(DownloadResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String error, int code) {

		// Only codes -3 and -1 store the message in lastTrackInfoHtml. Every other code is
		// ignored.
		switch (code) {
			case -3:
			case -1:
				// The latest matching call wins, e.g. onError("x", -1) then onError("y", -3)
				// leaves "y".
				outer.lastTrackInfoHtml = error;
				break;
			default:
				break;
		}
	}
}
