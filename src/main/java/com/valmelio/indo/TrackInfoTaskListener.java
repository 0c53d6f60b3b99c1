package com.valmelio.indo;

import android.text.TextUtils;

/**
 * Podcast16832's lookup listener, which takes the lookup's text: from {@link TrackLoader} the
 * stream's status page as fetched ("" when it could not be fetched), from a tag reader the
 * track's title tag as HTML ("" when there is none).
 */
public interface TrackInfoTaskListener extends TrackInfoListener {

    void taskFinished(String html);

    @Override
    default void onTrackInfo(TrackInfo tags) {
        taskFinished(tags != null && tags.title != null ? TextUtils.htmlEncode(tags.title) : "");
    }
}
