package com.valmelio.indo;

/**
 * Shows the track info dialog with the item's own title and description only.
 */
final class Podcast16843ShowTrackInfoTask implements Runnable {

	/** Outer reference. */
	final Podcast16843 owner;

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
	Podcast16843ShowTrackInfoTask(Podcast16843 owner, AudioItem item) {
		this.owner = owner;

		this.item = item;
	}

	/**
	 * No track info is fetched here, so artist, album, year and shoutcast are always empty; only
	 * title and description come from the item.
	 */
	@Override public final void run() {

		owner.removeDialog(3);

		owner.clearTrackInfo();

		// Here the view is prepared before the fields are set, the reverse of the order in the
		// track info listener.
		owner.prepareTrackInfoView();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
