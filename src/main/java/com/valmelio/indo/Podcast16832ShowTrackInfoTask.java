/*
 * Fills the Podcast16832 screen's track-info fields from the AudioItem alone and opens dialog 2 in
 * place of loading dialog 3. As a Runnable it also clears the screen's infoTask and pendingTrack,
 * so a new lookup can start, and resets the scroll so the dialog opens at its top.
 */
package com.valmelio.indo;

final class Podcast16832ShowTrackInfoTask implements Runnable {
    final Podcast16832 podcast;
    final AudioItem audioItem;

    Podcast16832ShowTrackInfoTask(Podcast16832 podcast, AudioItem audioItem) {
    	super();
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Opens dialog 2 with only the item's title and description. Artist, album, year and
        // shoutcast are cleared so earlier values are not shown.
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.pendingTrack = null;
        podcast.supportInvalidateOptionsMenu();
        podcast.trackInfoTitle = audioItem.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
