/*
 * Copies a finished lookup's result into the activity's shared trackInfo fields for the item bound
 * at construction, then shows dialog 2. Title and description always come from that item; only
 * artist, album and year come from the TrackInfo.
 */
package com.valmelio.indo;

/**
 * Shows the track info dialog once the track info has been received.
 */
final class Podcast16827TrackInfoListener implements TrackInfoListener {
	Podcast16827TrackInfoListener(Podcast16827 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		podcast.removeDialog(3);
		// The task and pending item are cleared so the activity treats the lookup as finished.
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			// A null track info leaves artist, album and year empty rather than null, the same as
			// in Podcast16827ShowTrackInfoTask.
			podcast.trackInfoArtist = podcast.trackInfoAlbum =
				podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.supportInvalidateOptionsMenu();
		podcast.showDialog(2);
	}
	final Podcast16827 podcast;
	final AudioItem item;
}
