/*
 * Runnable that opens dialog 2 for an item without fetched metadata. It clears the activity's
 * trackInfoTask and pendingTrackItem, then writes the item's title and description into the shared
 * trackInfo fields, with shoutcast, artist, album and year left blank.
 */
package com.valmelio.indo;

final class Podcast16830ShowTrackInfoTask implements Runnable {
	final Podcast16830 podcast;
	final AudioItem item; 
	
	Podcast16830ShowTrackInfoTask(Podcast16830 activity16830, AudioItem item) {
		this.podcast = activity16830;
		this.item = item;
	}
	
	/**
	 * Shows the item's title and description with every other track-info field blank.
	 */
	@Override public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
        // Unlike the listener path, the menu refresh runs here before showingTrackInfo becomes
        // true.
        podcast.supportInvalidateOptionsMenu();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Each item opens with the scroll position reset to the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
      }
}
