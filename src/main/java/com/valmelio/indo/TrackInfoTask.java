/*
 * Lets a screen cancel either kind of lookup through one type. Listener's defaults route every
 * outcome to onTrackInfo(DownloadResult): TrackLoader calls it or onError, and tag readers call
 * the inherited onTrackInfo(TrackInfo), whose default discards the tags.
 */
package com.valmelio.indo;

/**
 * A running track-info lookup, as a list screen keeps it so that cancelling the wait dialog stops
 * it: the stream-status task ({@link TrackLoader}) or a tag reader ({@link AssetTrackInfoTask},
 * {@link MetadataFetchTask}). AsyncTask's own cancel implements it.
 */
public interface TrackInfoTask {

    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * A screen that shows a live stream's status. It gets the status, or null when the lookup
     * failed; a tag reader gives it {@link DownloadResult#empty()}, so the screen shows the item's
     * own title. A lookup calls it once.
     */
    interface Listener extends TrackInfoListener {

        void onTrackInfo(DownloadResult result);

        /** The status of the stream at url could not be had (a TrackLoader.ERROR_* code). */
        default void onError(String url, int code) {
            // The cast selects the DownloadResult overload, since a bare null would match both and
            // not compile; url and code are dropped unless an implementation overrides this.
            onTrackInfo((DownloadResult) null);
        }

        @Override
        default void onTrackInfo(TrackInfo tags) {
            // The tags are not looked at; any TrackInfo, even null, becomes the empty result.
            onTrackInfo(DownloadResult.empty());
        }
    }
}
