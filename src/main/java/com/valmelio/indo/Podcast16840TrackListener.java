/*
 * Adapts TrackInfoTask.Listener for one AudioItem on Podcast16840. Results go to showTrackInfo
 * together with the item, and errors may update lastStatusHtml.
 */
package com.valmelio.indo;

final class Podcast16840TrackListener implements TrackInfoTask.Listener {
    final Podcast16840 outer;
    final AudioItem item;
    
    Podcast16840TrackListener(Podcast16840 podcast16840, final AudioItem item) {
        this.outer = podcast16840;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final DownloadResult downloadResult) {
        // The item captured at construction is passed along, so the result is tied to the item
        // that started the lookup.
        this.outer.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onError(final String lastStatusHtml, final int n) {
        // Only error codes -3 and -1 store the status text. Any other code is ignored and the
        // previous lastStatusHtml stays.
        switch (n) {
            case -3:
            case -1:
                // The latest matching call wins, e.g. onError("a", -1) then onError("b", 5) leaves
                // "a".
                this.outer.lastStatusHtml = lastStatusHtml;
                break;
            default:
                break;
        }
    }
}
