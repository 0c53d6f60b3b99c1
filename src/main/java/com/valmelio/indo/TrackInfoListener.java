/*
 * Single-method callback that TrackInfoTaskListener and TrackInfoTask.Listener extend, each
 * turning TrackInfo into its own form.
 */
package com.valmelio.indo;

/**
 * Gets the tags a tag reader ({@link AssetTrackInfoTask}, {@link MetadataFetchTask}) read from a
 * track, or null when the track could not be read. A lookup calls it once.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
