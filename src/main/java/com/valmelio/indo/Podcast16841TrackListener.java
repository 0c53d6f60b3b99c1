/*
 * Adapts TrackInfoTask.Listener for one AudioItem on Podcast16841. Results go to showTrackInfo
 * together with the item, and errors may update lastHtml.
 */
package com.valmelio.indo;

final class Podcast16841TrackListener implements TrackInfoTask.Listener {
    final Podcast16841 outer;
    final AudioItem item;
    
    Podcast16841TrackListener(Podcast16841 podcast16841, final AudioItem item) {
        this.outer = podcast16841;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final DownloadResult downloadResult) {
        // The item captured at construction is passed along, so the result is tied to the item
        // that started the lookup.
        this.outer.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onError(final String lastHtml, final int n) {
        // Only error codes -3 and -1 store the text. Any other code is ignored and the previous
        // lastHtml stays.
        switch (n) {
            case -3:
            case -1:
                // The latest matching call wins, e.g. onError("a", -1) then onError("b", 5) leaves
                // "a".
                this.outer.lastHtml = lastHtml;
                break;
            default:
                break;
        }
    }
}
