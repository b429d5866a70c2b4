package com.mivorio.dev546104.app985602;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
