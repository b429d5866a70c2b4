/*
 * Lets the screens cancel downloads, delete files, merge in a saved cache file, and read or change
 * cached items. Every method takes the track uri as its key.
 */
package com.mivorio.dev546104.app985602;

/**
 * The download cache as the screens use it: downloads to cancel, files to delete, and the items
 * of the active cache map, keyed by uri.
 */
public interface CacheController {
    void cancelDownload(String uri);
    boolean delete(String uri);
    void loadAndMerge(String filename);
    String getFileName(String uri);
    boolean isCached(String uri);
    String getPath(String uri);
    CacheItem getItem(String uri);
    boolean hasItem(String uri);
    void setItemFlag(String uri, boolean cached);
    void setItemStatus(String uri, CacheItem.CacheState state);
    void setItemProgress(String uri, int progress);
    void setItemProgressStatus(String uri, int progress, CacheItem.CacheState state);
}
