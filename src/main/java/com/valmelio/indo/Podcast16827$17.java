package com.valmelio.indo;

/**
 * Shows basic track info taken from the audio item.
 */
final class Podcast16827$17
	implements Runnable {
	Podcast16827$17(Podcast16827 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast16827.access$4600(podcast);
		// Unlike Podcast16827$16, access$4800 runs here before the fields are set.
		Podcast16827.access$4800(podcast);
		
		podcast.trackInfoTitle = item.title;
		// No track info is consulted, so artist, album and year are always empty.
		podcast.trackInfoArtist = podcast.trackInfoAlbum = podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast16827.access$4400(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	final Podcast16827 podcast;
	final AudioItem item;
}
