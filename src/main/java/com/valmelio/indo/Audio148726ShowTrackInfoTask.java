/*
 * A Runnable that replaces the outer screen's track-info fields with the item's own text and opens
 * dialog 2. Before that it dismisses dialog 3 and drops the pending task and item.
 */
package com.valmelio.indo;

/**
 * Shows only the item's own title and description; all other track fields become empty strings.
 */
final class Audio148726ShowTrackInfoTask implements Runnable {

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The task and item are cleared before the fields are filled, in the same order as in
        // Audio148726TrackInfoListener.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.supportInvalidateOptionsMenu();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The text is shown from its top
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio148726 outer;
    final AudioItem item;

    Audio148726ShowTrackInfoTask(Audio148726 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
