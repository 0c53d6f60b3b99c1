/*
 * A Runnable that opens dialog 2 for one AudioItem without any looked-up details. It closes dialog
 * 3, clears the loading state, refreshes the menu, takes title and description from the item and
 * blanks the other fields.
 */
package com.valmelio.indo;

final class Podcast16836ShowTrackInfoTask implements Runnable {

	final Podcast16836 outer;
	final AudioItem item;

	Podcast16836ShowTrackInfoTask(Podcast16836 podcast, AudioItem item) {
		this.outer = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback with no track info. Fields left from an earlier track are cleared before dialog
		// 2 opens.
		outer.removeDialog(3);
		outer.clearLoadingState();
		outer.refreshMenuItems();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Views are refreshed only after every field is assigned, and before showingTrackInfo is
		// set and dialog 2 opens.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
