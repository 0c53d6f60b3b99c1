/*
 * Turns a TrackInfo for one AudioItem into Podcast16841's track-info state and then opens dialog
 * 2. It removes dialog 3 and nulls trackInfoTask and pendingTrackItem. Title and description come
 * from the item, while artist, album and year come from the TrackInfo when it is present.
 * trackInfoScrollY is reset and the options menu is invalidated before the dialog opens.
 */
package com.valmelio.indo;

final class Podcast16841TrackInfoListener implements TrackInfoListener {
    final Podcast16841 outer;
    final AudioItem item;
    
    Podcast16841TrackInfoListener(final Podcast16841 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier track are not
        // shown again.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast text is always cleared for a podcast item.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // trackInfoScrollY is set to 0 for every new item instead of keeping the previous item's
        // offset.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // The menu is invalidated after showingTrackInfo becomes true, so a rebuilt menu sees the
        // flag already set.
        this.outer.supportInvalidateOptionsMenu();
        // Every field and flag is assigned before showDialog(2), so the dialog reads this item's
        // values.
        this.outer.showDialog(2);
    }
}
