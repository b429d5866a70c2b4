/*
 * Answers the cache's setting questions with fixed values, except storage availability, which is
 * checked on every call.
 */
package com.mivorio.dev546104.app985602;

import android.os.Environment;

/**
 * The settings of the download cache. The app offers no way to change them, so they are fixed.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    /** Cached files are kept and used; when off, every cached flag would be cleared. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Items left QUEUED, for example by a download the system stopped, are downloaded again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** True while the external storage that holds the cache directory is mounted. */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so storage that is mounted read-only is reported as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
