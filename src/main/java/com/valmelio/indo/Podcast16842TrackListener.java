/*
 * Forwards a stream lookup's outcome to the outer activity. A result goes to showTrackInfo
 * together with the item bound at construction. An error text is stored as lastMetadataHtml for
 * two status codes only.
 */
package com.valmelio.indo;

/**
 * Bound to one AudioItem, so each result comes back with the item it was requested for.
 */
final class Podcast16842TrackListener implements TrackInfoTask.Listener {

    final /* synthetic */ Podcast16842 outer;
    final /* synthetic */ AudioItem item;

    Podcast16842TrackListener(Podcast16842 parentDeviceActivity, AudioItem audioItem) {
        this.outer = parentDeviceActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(DownloadResult result) {
        // The stored item is passed, not whatever the activity treats as pending at the time, so a
        // later request cannot relabel this result.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String result, int statusCode) {
        // Only codes -3 and -1 keep the text; every other status is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                outer.lastMetadataHtml = result;
                break;
        }
    }
}
