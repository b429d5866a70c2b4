/*
 * Extracts a track's tags with MediaMetadataRetriever on a worker thread and hands the TrackInfo,
 * or null when the source cannot be read, to the listener on the main thread.
 */
package com.mivorio.dev546104.app985602;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file, local or at an http(s) URL; the listener gets them, or null,
 * on the main thread.
 */
public class FileTrackInfoTask extends ExpandPlaylistTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public FileTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote uris take the overload with a header map, which reads over the network;
                // the plain overload takes a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
