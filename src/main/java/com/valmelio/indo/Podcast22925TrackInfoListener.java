package com.valmelio.indo;

/**
 * Fills in and shows the track info dialog once the track info is available.
 */
final class Podcast22925TrackInfoListener implements TrackInfoListener {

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
	Podcast22925TrackInfoListener(Podcast22925 owner, AudioItem item) {
		this.owner = owner;

		this.item = item;
	}

	@Override public final void onTrackInfo(final TrackInfo info) {

		// clearTrackInfo runs before the fields are set, so anything it resets is then overwritten
		// with this item's values.
		owner.removeDialog(3);

		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;

		// A null info still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// All fields and the flag are set before the view is prepared and dialog 2 is shown, so it
		// opens with this item's values.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.prepareTrackInfoView();
		owner.showDialog(2);

	}
}
