/*
 * Runnable that opens dialog 2 for one AudioItem on a Podcast16833 using only the item's own title
 * and description, with every lookup field blank. It also clears trackInfoTask and
 * pendingTrackItem, the same reset Podcast16833InfoListener performs.
 */
package com.valmelio.indo;

final class Podcast16833ShowInfoTask implements Runnable {
    final Podcast16833 podcast;
    final AudioItem item;

    Podcast16833ShowInfoTask(Podcast16833 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.pendingTrackItem = null;
        this.podcast.supportInvalidateOptionsMenu();
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
