/*
 * Holds the mutable per-track cache record that is serialized with the cache map; its public
 * fields are read and set directly.
 */
package com.mivorio.dev546104.app985602;

import java.io.Serializable;

/**
 * What the download cache knows of one track: whether its file is cached, the file's name in the
 * cache directory, its state, and its saved playback position.
 */
public class CacheItem implements Serializable {

    /**
     * Kept fixed so that saved caches can still be read while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    public String fileName = "";
    public CacheState status = CacheState.NONE;
    public int progress;

    /** A new item that the cache does not hold: not cached, no file name, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
