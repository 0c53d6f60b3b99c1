/*
 * A Runnable that opens dialog 2 for one AudioItem without any looked-up details. It closes dialog
 * 3, nulls trackInfoTask and pendingTrackItem, and invalidates the options menu. It then fills
 * title and description from the item, blanks the rest and sets trackInfoScrollY to 0.
 */
package com.valmelio.indo;

final class Podcast16840ShowTrackInfoTask implements Runnable {
    final Podcast16840 outer;
    final AudioItem item;
    
    Podcast16840ShowTrackInfoTask(final Podcast16840 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.supportInvalidateOptionsMenu();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // showDialog(2) is called last, after every field and showingTrackInfo are assigned.
        this.outer.showDialog(2);
    }
}
