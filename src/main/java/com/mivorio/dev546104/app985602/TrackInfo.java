/*
 * read pulls three tags from a MediaMetadataRetriever that the caller has already given a data
 * source. release frees that retriever afterwards and swallows the IOException that release
 * declares. A TrackInfo is made only when at least one tag exists, so any non-null result has at
 * least one field set.
 */
package com.mivorio.dev546104.app985602;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags read from an audio file; each may be null.
 */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The artist, album and year tags, or null when the file has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Wrapped so that callers can release the retriever without handling a checked
            // exception.
            retriever.release();
        } catch (IOException e) {
            // the retriever is done with either way
        }
    }
}
