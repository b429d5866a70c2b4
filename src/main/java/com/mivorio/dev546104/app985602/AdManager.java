/*
 * Gives the screens static ad hooks: loadContentAd is called with the ad layout from onCreate and
 * onDelayedAdLoad, and refresh is called when a screen restarts. The private constructor keeps the
 * class from being instantiated.
 */
package com.mivorio.dev546104.app985602;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ads, so the ad slots of the screens stay empty.
 */
final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the container, which may be null. */
    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads after a screen restarts. */
    static void refresh() {
    }
}
