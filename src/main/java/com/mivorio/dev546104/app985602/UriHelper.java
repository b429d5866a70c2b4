/*
 * Only isAppLink and shouldLoadInWebView test anything. getDisplayUrl, formatDisplayUrl and
 * toDialUri hand back their input unchanged, or the input's string form.
 */
package com.mivorio.dev546104.app985602;

import android.net.Uri;

/**
 * Tests and display forms of the links that the Website screen meets.
 */
final class UriHelper {

    private UriHelper() {
    }

    /** Links of this app's own "mivorio" scheme, which go to the app that takes them. */
    static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    static String formatDisplayUrl(String url) {
        return url;
    }

    /** The uri to dial for a tel: link. */
    static Uri toDialUri(Uri uri) {
        return uri;
    }

    /** Schemes that the WebView shows itself. */
    static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // The scheme comparison is case-sensitive, so "HTTP" does not match. A uri with no scheme
        // has a null scheme and also returns false.
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme);
    }
}
