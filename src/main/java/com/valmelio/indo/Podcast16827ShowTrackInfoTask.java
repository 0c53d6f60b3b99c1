/*
 * Runnable that shows dialog 2 for an item without any fetched metadata: it removes dialog 3,
 * clears the activity's task and pending item, fills title and description from the item and
 * blanks the rest.
 */
package com.valmelio.indo;

/**
 * Shows basic track info taken from the audio item.
 */
final class Podcast16827ShowTrackInfoTask
	implements Runnable {
	Podcast16827ShowTrackInfoTask(Podcast16827 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
		// Unlike Podcast16827TrackInfoListener, the menu refresh runs here before the fields are
		// set.
		podcast.supportInvalidateOptionsMenu();
		
		podcast.trackInfoTitle = item.title;
		// No track info is consulted, so artist, album and year are always empty.
		podcast.trackInfoArtist = podcast.trackInfoAlbum = podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Scroll position restarts at the top for every item shown.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	final Podcast16827 podcast;
	final AudioItem item;
}
