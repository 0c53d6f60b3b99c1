/*
 * Runs MediaMetadataRetriever on a background thread against the first url given to execute and
 * wraps the tags in a TrackInfo. That TrackInfo, or null on failure, goes to the listener from
 * onPostExecute.
 */
package com.valmelio.indo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track, for execute(url). The listener is called once, on the main
 * thread, with the tags or with null when the track could not be read.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

    /** The tags one by one; all null when the track could not be read. */
    public interface MetadataListener extends TrackInfoListener {

        void onMetadataRetrieved(String title, String artist, String album, String year);

        @Override
        default void onTrackInfo(TrackInfo tags) {
            // A null result becomes an empty TrackInfo, so the four-argument callback is still
            // called exactly once.
            TrackInfo t = tags != null ? tags : new TrackInfo();
            onMetadataRetrieved(t.title, t.artist, t.album, t.year);
        }
    }

    private final TrackInfoListener listener;

    public MetadataFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map form of setDataSource is the one that takes a network url; no extra request
            // headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and on failure, so the retriever's resources are freed either
                // way.
                retriever.release();
            } catch (IOException e) {
                // Released all the same.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo tags) {
        listener.onTrackInfo(tags);
    }
}
