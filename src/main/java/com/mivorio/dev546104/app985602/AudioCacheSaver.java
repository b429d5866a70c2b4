/*
 * Saves a download-cache map to a private file, one request at a time on the IntentService worker
 * thread. onStartCommand puts the service in the foreground on the main thread before the base
 * class queues the intent. onHandleIntent then looks up the map that AudioCacheService holds under
 * the FILENAME extra and writes it. It reports the outcome by local broadcast, and the broadcast
 * carries the same FILENAME so a receiver can tell which cache it concerns.
 */
package com.mivorio.dev546104.app985602;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files dir, and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this and AudioCacheUpdater with startForegroundService, so each
     * request must make the service a foreground one at once.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every request, including those that queue behind one still being written, so
        // the foreground promise is kept each time.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        boolean saved = false;
        // A file name with no registered map counts as a failure: nothing is written and ERROR is
        // broadcast.
        if (cache != null) {
            // MODE_PRIVATE replaces any earlier file of this name; an IOException leaves saved
            // false, so ERROR goes out.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(saved ? "com.mivorio.dev546104.app985602.AudioCacheSaver.broadcast.SAVED"
                : "com.mivorio.dev546104.app985602.AudioCacheSaver.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev546104.app985602.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
