/*
 * Adapts tag results to a string callback: a null info or a missing title both become "", so
 * taskFinished never receives null.
 */
package com.valmelio.indo;

/**
 * Podcast16832's tag listener, which takes the text of the track's title tag as HTML, pictures
 * and all ("" when there is none).
 */
public interface TrackInfoTaskListener extends TrackInfoListener {

    void taskFinished(String html);

    @Override
    default void onTrackInfo(TrackInfo tags) {
        taskFinished(tags != null && tags.title != null ? tags.title : "");
    }
}
