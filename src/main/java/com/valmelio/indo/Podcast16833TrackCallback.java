/*
 * Connects a TrackInfoTask to one Podcast16833 for a given AudioItem: a result is passed with the
 * item to showTrackInfo, and an error keeps its html only for codes -1 and -3.
 */
package com.valmelio.indo;

final class Podcast16833TrackCallback implements TrackInfoTask.Listener {
    final Podcast16833 podcast;
    final AudioItem item;

    Podcast16833TrackCallback(Podcast16833 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override // com.valmelio.indo.TrackInfoTask.Listener
    public final void onTrackInfo(DownloadResult downloadResult) {
        this.podcast.showTrackInfo(this.item, downloadResult);
    }

    @Override // com.valmelio.indo.TrackInfoTask.Listener
    public final void onError(String html, int code) {
        // Any other code leaves lastBadHtml as it was.
        switch (code) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
