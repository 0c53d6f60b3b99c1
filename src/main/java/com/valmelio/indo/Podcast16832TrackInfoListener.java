/*
 * Takes the tags found for one AudioItem and shows them on the Podcast16832 screen. onTrackInfo
 * closes loading dialog 3 and copies the item's title and description and the tag values into the
 * screen's track-info fields. It then sets showingTrackInfo and opens dialog 2. The screen's
 * access$4600, access$4400 and access$4800 run in between, in that order.
 */
package com.valmelio.indo;

final class Podcast16832TrackInfoListener implements TrackInfoListener {
    final Podcast16832 podcast;
    final AudioItem audioItem;

    Podcast16832TrackInfoListener(Podcast16832 podcast, AudioItem audioItem) {
    	super();
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        Podcast16832.access$4600(podcast);
        // Title and description always come from the AudioItem, never from the tags.
        podcast.trackInfoTitle = audioItem.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings so values from an earlier track do not remain.
        if(trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        Podcast16832.access$4400(podcast);
        podcast.showingTrackInfo = true;
        Podcast16832.access$4800(podcast);
        podcast.showDialog(2);
    }
}
