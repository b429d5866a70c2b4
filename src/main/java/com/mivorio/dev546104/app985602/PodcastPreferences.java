/*
 * getPlayerType returns PlayerType.STREAM for every context passed in, and the private constructor
 * keeps the class from being instantiated.
 */
package com.mivorio.dev546104.app985602;

import android.content.Context;

/**
 * The player settings of the Audio screens. There is no setting screen, so the player streams.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
