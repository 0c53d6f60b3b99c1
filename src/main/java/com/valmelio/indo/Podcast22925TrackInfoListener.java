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

		// The lookup is cleared before the fields are set, so a save no longer restores it and a
		// new one may start.
		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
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

		// All fields and the flag are set before the menu is refreshed and dialog 2 is shown, so it
		// opens with this item's values.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.supportInvalidateOptionsMenu();
		owner.showDialog(2);

	}
}
