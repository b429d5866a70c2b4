package com.mivorio.dev546104.app985602;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class Audio544181$19 implements Runnable {
    final Audio544181 activity;

    Audio544181$19(Audio544181 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast so it does not stay open after the failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
