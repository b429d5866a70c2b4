/*
 * Implementations receive the uri and its new CacheItem.CacheState, and both arguments are
 * declared non-null.
 */
package com.mivorio.dev546104.app985602;

import android.support.annotation.NonNull;

/**
 * Told of every change to an item of an AudioCacheMap, with the item's state after it.
 */
public interface StatusListener {
    void onStatusChanged(@NonNull String uri, @NonNull CacheItem.CacheState state);
}
