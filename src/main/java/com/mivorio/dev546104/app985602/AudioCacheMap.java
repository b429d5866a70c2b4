/*
 * Keeps one CacheItem per uri in an access-ordered LinkedHashMap. Both reads and writes count as
 * use, so the map's head is always the least recently used item. Each setter creates the item if
 * it is missing and then notifies listener. Overflow is handled by removeEldestEntry, which hands
 * a cached file to deleteListener. read and write round-trip the items in recency order.
 */
package com.mivorio.dev546104.app985602;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's items keyed by uri, at most maxSize of them: adding one more drops the one
 * used least recently, and deletes its file if it was cached. Every change is told to listener.
 * The methods are synchronized, since AudioCacheSaver writes the map out on its worker thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(@NonNull String uri, @NonNull String path, boolean deleted);
    }

    /**
     * maxSize 0 makes any item put here be evicted at once, and with no deleteListener no file is
     * deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The cache directory; AudioCacheService sets it from its Context when it is created. */
    static String directory = "";

    /**
     * Only changed calls it; while it is null, changes go unreported.
     */
    StatusListener listener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true flag selects access order, so get and put move a key to the tail.
        // removeEldestEntry runs after every insertion, including each one made by putAll.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with maxSize 2: adding a third uri makes size 3, so the head entry is
                // evicted and the size returns to 2.
                if (size() <= maxSize)
                    return false;
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** Reads a map that write wrote. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(InputStream in) throws IOException, ClassNotFoundException {
        // The stored items are put in order, least recently used first, so recency survives. Any
        // items above the default size are dropped here without deleting files, because no
        // deleteListener is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        return map;
    }

    /** Writes the items, least recently used first. */
    synchronized void write(OutputStream out) throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream(out);
        // The copy keeps the order but drops the anonymous subclass, which refers to this
        // non-serializable map.
        objects.writeObject(new LinkedHashMap<>(items));
        objects.flush();
    }

    /** Copies the items of other into this map; where both hold a uri, other's item wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Each lock is held on its own, never both at once, so two maps merging into each other
        // cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Entries go through removeEldestEntry, so a merge can evict entries and delete their
            // files.
            items.putAll(copy);
        }
    }

    public String getDirectory() {
        return directory;
    }

    /** The file of the uri's item, or, for a key that is no uri of the map, the file so named. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Reading here refreshes the item's recency, and an unknown key adds no entry.
        return directory + "/" + (item != null ? item.fileName : key);
    }

    /** A name made of the uri's hash and its last path segment, with only safe characters. */
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "");
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** The uri's item, or a new empty one when the map has none. */
    public synchronized CacheItem getItem(String uri) {
        // The empty item is not stored, so a lookup never grows the map.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setCached(String uri, boolean cached) {
        // edit inserts a missing uri, which can evict the eldest entry before this field is set.
        edit(uri).cached = cached;
        changed(uri);
    }

    public synchronized void setFileName(String uri, String name) {
        edit(uri).fileName = name;
        changed(uri);
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState state) {
        edit(uri).status = state;
        changed(uri);
    }

    public synchronized void setProgress(String uri, int progress) {
        edit(uri).progress = progress;
        changed(uri);
    }

    public synchronized void setProgress(String uri, int progress, CacheItem.CacheState state) {
        edit(uri).progress = progress;
        // setStatus fires the single notification, after both the progress and the status are in
        // place.
        setStatus(uri, state);
    }

    private CacheItem edit(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri) {
        if (listener != null)
            listener.onStatusChanged(uri, getItem(uri).status);
    }

    private void evicted(String uri, CacheItem item) {
        // Only cached items have a file. The path is built the same way as in getPath.
        if (item.cached && deleteListener != null) {
            String path = directory + "/" + item.fileName;
            // The listener receives false when File.delete fails, for example when the file is
            // already gone.
            deleteListener.onDeleteResult(uri, path, new File(path).delete());
        }
    }
}
