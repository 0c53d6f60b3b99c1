/*
 * Funnels every outcome into onResult as state 1: a status, a failure's null or a tag reader's
 * empty result all arrive through onTrackInfo(DownloadResult).
 */
package com.valmelio.indo;

/**
 * Podcast16824's form of {@link TrackInfoTask.Listener}: state 1 with the result, which may be
 * null or {@link DownloadResult#empty()}.
 */
public interface TrackInfoResult extends TrackInfoTask.Listener {

    void onResult(int state, DownloadResult result);

    @Override
    default void onTrackInfo(DownloadResult result) {
        onResult(1, result);
    }
}
