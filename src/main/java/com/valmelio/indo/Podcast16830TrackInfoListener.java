/*
 * Completes a track-info lookup for one bound item: it removes dialog 3, clears trackInfoTask and
 * pendingTrackItem, copies the result into the activity's shared trackInfo fields and opens dialog
 * 2. showDialog(2) is the last step, so every field already holds this item's values when it runs.
 */
package com.valmelio.indo;

final class Podcast16830TrackInfoListener implements TrackInfoListener {
	final Podcast16830 podcast;
	final AudioItem item;
	
	Podcast16830TrackInfoListener(Podcast16830 activity16830, AudioItem item) {
		this.podcast = activity16830;
		this.item = item;
	}
	
	/**
	 * Fills the track-info fields and shows dialog 2. Title and description always come from the
	 * item.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
          podcast.trackInfoArtist = info.artist;
          podcast.trackInfoAlbum = info.album;
          podcast.trackInfoYear = info.year;
        } else {
          podcast.trackInfoArtist = "";
          podcast.trackInfoAlbum = "";
          podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // The menu refresh comes only after showingTrackInfo is true.
        podcast.supportInvalidateOptionsMenu();
        podcast.showDialog(2);
      }
}
