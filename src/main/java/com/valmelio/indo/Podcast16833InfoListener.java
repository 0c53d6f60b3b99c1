/*
 * Takes the TrackInfo looked up for one AudioItem, clears the Podcast16833's pending lookup fields
 * and opens dialog 2 with that item's details. Title and description always come from the item,
 * while artist, album and year come from the lookup.
 */
package com.valmelio.indo;

final class Podcast16833InfoListener implements TrackInfoListener {
    final Podcast16833 podcast;
    final AudioItem item;

    Podcast16833InfoListener(Podcast16833 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override // com.valmelio.indo.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.pendingTrackItem = null;
        this.podcast.trackTitle = this.item.title;
        // A null result still opens the dialog, with blank artist, album and year rather than
        // values left over from an earlier track.
        if (trackInfo != null) {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackYear = trackInfo.year;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.supportInvalidateOptionsMenu();
        this.podcast.showDialog(2);
    }
}
