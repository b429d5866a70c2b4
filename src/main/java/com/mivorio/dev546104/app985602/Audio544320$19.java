/*
 * Handles a failed track-info fetch by closing dialog 3 and showing a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev546104.app985602;

import android.widget.Toast;

final class Audio544320$19 implements Runnable {
    final Audio544320 activity;

    Audio544320$19(Audio544320 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
