package com.valmelio.indo;

/**
 * Shows the track info dialog with the item's own title and description only.
 */
final class Podcast22925ShowTrackInfoTask implements Runnable {

	/** Outer reference. */
	final Podcast22925 owner;

	/** Target. */
	final AudioItem item;

	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            Outer reference
	 * @param item
	 *            Target item
	 */
	Podcast22925ShowTrackInfoTask(Podcast22925 owner, AudioItem item) {
		this.owner = owner;

		this.item = item;
	}

	/**
	 * No track info is fetched here, so artist, album, year and shoutcast are always empty; only
	 * title and description come from the item.
	 */
	@Override public final void run() {

		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;

		// Here the menu is refreshed before the fields are set, the reverse of the order in the
		// track info listener.
		owner.supportInvalidateOptionsMenu();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
