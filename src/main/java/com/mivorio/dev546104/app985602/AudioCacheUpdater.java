/*
 * Marks one track as downloaded in a named cache and saves that cache, on the IntentService worker
 * thread. The cache is taken from AudioCacheService's registry when it holds one, otherwise read
 * from its file, otherwise started as a new map. It is changed in place and written back over the
 * file. Any read or write failure turns the SAVED broadcast into ERROR, and the broadcast carries
 * every extra of the request.
 */
package com.mivorio.dev546104.app985602;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records a download that finished after AudioCacheService switched to another
 * cache. The item KEY of the cache AUDIO_CACHE_FILENAME (the registered map, else its file) is
 * marked cached and DOWNLOADED with the file of PATH, and that cache is saved to its file. Then
 * SAVED or ERROR is broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.PATH");
        String action = "com.mivorio.dev546104.app985602.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // No registered map means the service is working on another cache, so this one is
            // loaded from disk.
            if (cache == null) {
                try (InputStream in = openFileInput(filename)) {
                    cache = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the item goes into a new map of the default
                    // size, which the write below then creates.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the last path segment is stored; for example, a PATH of /x/cache/abc.mp3
            // records abc.mp3.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            action = "com.mivorio.dev546104.app985602.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers get AUDIO_CACHE_FILENAME, KEY and
        // PATH back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
