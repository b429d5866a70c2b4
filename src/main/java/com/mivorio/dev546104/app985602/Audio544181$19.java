package com.mivorio.dev546104.app985602;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class Audio544181$19 implements Runnable {
    final Audio544181 activity;

    Audio544181$19(Audio544181 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The progress dialog is closed before the toast so it does not stay open after the failure.
        activity.removeDialog(Audio544181.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
