/*
 * A plain holder, filled field by field or from a MediaMetadataRetriever whose data source is
 * already set. The retriever constructor copies four tags and leaves description null.
 */
package com.valmelio.indo;

import android.media.MediaMetadataRetriever;
import android.text.Spanned;

/**
 * The tags of one track, as a tag reader read them; a tag the track lacks is null.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    /** The description a screen shows with the tags; a tag reader leaves it null. */
    public Spanned description;

    public TrackInfo() {
    }

    /** The tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the source lacks, which is what leaves an absent
        // field null.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
