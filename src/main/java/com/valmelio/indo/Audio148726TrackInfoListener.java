/*
 * Fills the outer Audio148726 screen's track-info fields from a finished lookup and opens dialog
 * 2. The title and description always come from the captured item; the artist, album and year come
 * from the TrackInfo. Dialog 3 is dismissed and the pending task and item are cleared first.
 */
package com.valmelio.indo;

// Receives the track info, or null when there is none
final class Audio148726TrackInfoListener implements TrackInfoListener {

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from an earlier track are not kept.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always blanked here, whatever the info holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The text is shown from its top
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Runs after showingTrackInfo is set, so a rebuilt menu sees the new value.
        outer.supportInvalidateOptionsMenu();
        // showingTrackInfo is already true by the time the dialog is shown.
        outer.showDialog(2);
    }

    final Audio148726 outer;
    final AudioItem item;

    Audio148726TrackInfoListener(Audio148726 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
