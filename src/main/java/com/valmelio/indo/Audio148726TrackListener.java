/*
 * Relays a track lookup's outcome to the outer Audio148726 screen. Results go to showTrackInfo
 * together with the item fixed at construction, and some errors are kept in lastErrorHtml.
 */
package com.valmelio.indo;

final class Audio148726TrackListener implements TrackInfoTask.Listener {

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 keep the error text; other codes leave lastErrorHtml unchanged.
        switch (code) {
        case -3:
        case -1:
            // keep the error text
            outer.lastErrorHtml = error;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onTrackInfo(DownloadResult result) {
        // Passes on the item captured at construction.
        outer.showTrackInfo(item, result);
    }

    /**
     * The screen whose fields these callbacks update.
     */
    final Audio148726 outer;
    /**
     * Fixed at construction; every result is shown for this item.
     */
    final AudioItem item;

    Audio148726TrackListener(Audio148726 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
