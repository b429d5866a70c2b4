/*
 * Turns one AssetFileDescriptor into a TrackInfo through the task's background step.
 * doInBackground points a MediaMetadataRetriever at the descriptor's byte range and reads the tags
 * with TrackInfo.read. onPostExecute then hands the result to the TrackInfoListener given at
 * construction.
 */
package com.mivorio.dev546104.app985602;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset; the listener gets them, or null, on the main thread.
 */
public class AssetMetadataTask extends ExpandPlaylistTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, and the task owns it: the finally block closes it.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor can cover a slice of a
            // larger packaged file rather than a whole file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // nothing more to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
