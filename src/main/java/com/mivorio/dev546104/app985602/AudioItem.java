/*
 * Holds one immutable playlist track and carries it between components as a Parcelable. Identity
 * is the uri alone: matches and areSame compare uris, and a null or empty uri never matches, which
 * is how the shared empty item stands for no track. The type decides how the player and the cache
 * treat a track: only ASSET plays from the app's assets, and only FILE can be downloaded.
 */
package com.mivorio.dev546104.app985602;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a file name under the playlist's asset folder for an asset,
 * and a URL otherwise; it is also the key of the track in the download cache.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track that the track_types arrays name, in lower case. */
    public enum Type {
        /** Bundled with the app under assets/<playlist folder>/. */
        ASSET,
        /** An audio file on a server: downloadable and cached. */
        FILE,
        /** A live SHOUTcast stream: never downloaded. */
        STREAM,
        /** An RSS feed that expanding the playlist replaces by the feed's items. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromName(String name) {
            // Spaces and case are ignored, so " podcast " gives PODCAST; an unknown name throws
            // IllegalArgumentException from valueOf.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Its empty uri makes matches() false against any item, including itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE, null, null, null);

    public final String title;
    public final String description;
    public final String uri;
    public final Type type;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(String uri, String title, String description, Type type, String artist, String album,
            String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The item that stands for no track: it matches no track of any playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are the same track; either may be null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first argument gives false, and so does a null second one, through matches().
        return a != null && a.matches(b);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for a track at a URL, which a share text then names. */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /** True for a track that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    /** True when the other item is the same track, that is it has the same uri. */
    public boolean matches(AudioItem other) {
        // Only the uri is compared; two items with different titles but the same uri are the same
        // track.
        return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type goes out by name, and CREATOR reads it back with valueOf; the fields must be
        // read in exactly the order written here.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
