/*
 * Runnable that opens dialog 2 for an item when no fetched metadata is used. It clears the
 * activity's currentTask and pendingItem so no lookup is considered in flight, then writes the
 * item's title and description into the shared trackInfo fields.
 */
package com.valmelio.indo;

final class Podcast16828ShowTrackInfoTask implements Runnable {
	final Podcast16828 podcast;
	final AudioItem item; 
	
	Podcast16828ShowTrackInfoTask(Podcast16828 activity16828, AudioItem item) {
		this.podcast = activity16828;
		this.item = item;
	}
	
	/**
	 * Shows the item's title and description with every other track-info field blank.
	 */
	@Override public final void run() {
        podcast.removeDialog(3);
        podcast.currentTask = null;
        podcast.pendingItem = null;
        // Unlike the listener path, the menu refresh runs here before showingTrackInfo becomes
        // true.
        podcast.supportInvalidateOptionsMenu();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Each item opens with the scroll position at the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
      }
}
