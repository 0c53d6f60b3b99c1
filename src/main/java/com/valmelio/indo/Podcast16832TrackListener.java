/*
 * A stream-status callback for one AudioItem on the Podcast16832 screen. A result goes to the
 * screen's showTrackInfo along with the item, and an error may record the response html in
 * lastHtml.
 */
package com.valmelio.indo;

final class Podcast16832TrackListener implements TrackInfoTask.Listener {
	final Podcast16832 podcast;
	final AudioItem audioItem;

	Podcast16832TrackListener(Podcast16832 podcast, AudioItem audioItem) {
		super();
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

    @Override
    public final void onTrackInfo(DownloadResult trackInfo)
    {
    	podcast.showTrackInfo(this.audioItem, trackInfo);
    }

	@Override
	public final void onError(final String html, int statusCode)
    {
		// Only status codes -3 and -1 store the response html in lastHtml. Every other code leaves
		// it unchanged.
		switch (statusCode) {
		case -3:
		case -1:
			podcast.lastHtml = html;
			break;
		default:
			break;
		}
    }
}
