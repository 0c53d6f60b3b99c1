/*
 * Posted as a Runnable, it ends a track-info lookup on the outer activity. It removes progress
 * dialog 3, drops the task and pending item, and resets every info field and the scroll offset. It
 * then marks the pane as showing and opens dialog 2.
 */
package com.valmelio.indo;

/**
 * Shows the pane without fetched details; only title and description come from the item.
 */
final class Podcast16842ShowTrackInfoTask implements Runnable {

    final /* synthetic */ Podcast16842 outer;
    final /* synthetic */ AudioItem item;

    Podcast16842ShowTrackInfoTask(Podcast16842 parentDeviceActivity, AudioItem audioItem) {
        this.outer = parentDeviceActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        // Unlike the listener path, the menu is refreshed here before the fields are filled.
        outer.supportInvalidateOptionsMenu();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and the stream block are set to empty strings rather than left
        // alone, so no values from an earlier track carry over.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Zero makes the new text start at its top instead of at a scroll offset left by a
        // previous track.
        outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
