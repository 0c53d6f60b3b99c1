/*
 * Receives a TrackInfo for one AudioItem and copies it into the outer Podcast16836's track-info
 * fields, with blanks when it is null. It then refreshes views and menu items and opens dialog 2.
 * Title and description always come from the item, never from the TrackInfo.
 */
package com.valmelio.indo;

final class Podcast16836TrackInfoListener implements TrackInfoListener {

	final Podcast16836 outer;
	final AudioItem item;

	Podcast16836TrackInfoListener(Podcast16836 podcast, AudioItem item) {
		this.outer = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 shows the collected info.
		outer.removeDialog(3);

		outer.clearLoadingState();

		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, these fields are cleared so the previous track's values do not
			// show.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Shoutcast text is blanked on both branches.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;

		outer.refreshMenuItems();
		outer.showDialog(2);
	}
}
