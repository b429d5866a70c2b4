/*
 * Runnable that reports a failed track-info lookup to the user of the Audio544311 it holds,
 * showing the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev546104.app985602;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audio544311 audio;

    ErrorToastRunnable(Audio544311 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Removes dialog 3 first. The toast is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
