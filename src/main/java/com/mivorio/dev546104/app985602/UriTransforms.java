/*
 * Both rewrite and resolve hand back the same Uri object they receive, for every rule value.
 */
package com.mivorio.dev546104.app985602;

import android.net.Uri;

/**
 * Rewrites a link before it is handed to another app. No rewrite is configured, so links pass
 * through unchanged.
 */
final class UriTransforms {

    private UriTransforms() {
    }

    static Uri rewrite(Uri uri, int rule) {
        return uri;
    }

    static Uri resolve(Uri uri) {
        return uri;
    }
}
