package com.valmelio.indo;

/**
 * Shows only the item's own title and description; all other track fields become empty strings.
 */
final class Audio148726$18 implements Runnable {

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideNotification();
        outer.showTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Generate the text to display
        outer.buildTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio148726 outer;
    final AudioItem item;

    Audio148726$18(Audio148726 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
