package com.valmelio.indo;

/**
 * Receives the result of loading track data for an item.
 */
final class Podcast22925TrackListener implements TrackInfoTask.Listener {

	/** Outer reference. */
	final Podcast22925 owner;

	/** target. */
	final AudioItem item;

	/**
	 * constructor.
	 * 
	 * @param owner
	 *            outer object
	 * @param item
	 *            target
	 */
	Podcast22925TrackListener(Podcast22925 owner, AudioItem item) {
		// Only status codes -3 and -1 store the returned text; any other code leaves the
		// lastTrackInfoHtml kept from an earlier error unchanged.
		this.owner = owner;

		this.item = item;
	}

	@Override public final void onError(final String html,
			final int statusCode) {

		// Keep the returned text for these error codes.
		switch (statusCode) {
		// Status codes -3 and -1 share this branch. Success is not reported here; it arrives
		// through onTrackInfo.
		case -3:
		case -1:
			owner.lastTrackInfoHtml = html;
			break;

		default:
			break;
		}
	}

	@Override public final void onTrackInfo(final DownloadResult result) {

		owner.showTrackInfoDialog(item, result);
	}

}
