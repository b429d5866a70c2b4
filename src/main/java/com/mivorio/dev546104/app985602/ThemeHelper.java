/*
 * Reads the theme from ApplicationInfo, so an activity's own android:theme is not what this
 * returns.
 */
package com.mivorio.dev546104.app985602;

import android.content.Context;

/**
 * Theme lookups for the screens.
 */
final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The theme resource id that the manifest gives the app, or 0 when it sets none. */
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
