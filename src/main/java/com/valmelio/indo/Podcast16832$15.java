package com.valmelio.indo;

final class Podcast16832$15 implements TrackInfoTask.Listener {
	final Podcast16832 this$0;
	final AudioItem audioItem;

	Podcast16832$15(Podcast16832 podcast, AudioItem audioItem) {
		super();
		this.this$0 = podcast;
		this.audioItem = audioItem;
	}

    @Override
    public final void onTrackInfo(DownloadResult trackInfo)
    {
    	this$0.showTrackInfo(this.audioItem, trackInfo);
    }

	@Override
	public final void onError(final String html, int statusCode)
    {
		// Only status codes -3 and -1 store the response html in lastHtml. Every other code leaves
		// it unchanged.
		switch (statusCode) {
		case -3:
		case -1:
			this$0.lastHtml = html;
			break;
		default:
			break;
		}
    }
}
