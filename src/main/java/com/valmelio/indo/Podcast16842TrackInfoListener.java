/*
 * Receives the tag result for one item and copies it into the outer activity's shared track-info
 * fields. It first clears the progress dialog, the task and the pending item, then fills every
 * field and resets scrolling. It invalidates the menu just before opening dialog 2.
 */
package com.valmelio.indo;

/**
 * Fills the track info fields for one AudioItem, then shows dialog 2.
 */
final class Podcast16842TrackInfoListener implements TrackInfoListener {

    final /* synthetic */ Podcast16842 outer;
    final /* synthetic */ AudioItem item;

    Podcast16842TrackInfoListener(Podcast16842 parentDeviceActivity, AudioItem audioItem) {
        this.outer = parentDeviceActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track never show.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Tag results never fill the stream status block, so it is emptied on every call, whether
        // or not a result arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        outer.supportInvalidateOptionsMenu();
        outer.showDialog(2);
    }
}
