/*
 * Runs a MediaMetadataRetriever off the main thread over one asset's slice of the APK, wraps what
 * it reads in TrackInfo, and hands the result to the listener from onPostExecute.
 */
package com.valmelio.indo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, for execute(assetFileDescriptor), and closes the descriptor.
 * The listener is called once, on the main thread, with the tags or with null when the track could
 * not be read.
 */
public class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {

    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, so execute must be given at least one.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's own bytes within the shared file
            // descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close run on success and on failure alike, and each is guarded so that a
            // failure in one still lets the other run.
            try {
                retriever.release();
            } catch (IOException e) {
                // Released all the same.
            }
            try {
                file.close();
            } catch (IOException e) {
                // Nothing more is read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo tags) {
        listener.onTrackInfo(tags);
    }
}
