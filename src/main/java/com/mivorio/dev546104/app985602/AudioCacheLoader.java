/*
 * Loads a saved cache map file in the background and reports the outcome through a local
 * broadcast. The map is registered with AudioCacheService before the broadcast goes out. The
 * broadcast action tells the receiver whether the load succeeded, the file was missing, or reading
 * it failed. Either way the broadcast carries the request's own extras.
 */
package com.mivorio.dev546104.app985602;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file FILENAME of the app's files dir and registers the map under that name
 * with AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras, FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FILENAME");
        // Starts as LOADED, and only the two catch blocks replace it, so a successful read needs
        // no further assignment.
        String action = "com.mivorio.dev546104.app985602.AudioCacheLoader.broadcast.LOADED";
        // Try-with-resources closes the file stream on every path, including when the read throws.
        try (InputStream in = openFileInput(filename)) {
            // Registered before LOADED goes out, since its receiver takes the map from the registry.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev546104.app985602.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            action = "com.mivorio.dev546104.app985602.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        // The default category is added so that receivers whose filters list that category still
        // match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so the receiver learns which file the result is for
        // without extra bookkeeping.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
