/*
 * Handles requests one at a time on the IntentService worker thread. onHandleIntent reads the
 * item, folder and type extras, refuses live streams and unmounted storage, then calls setSound;
 * an IOException or RuntimeException from setSound becomes an error message. setSound builds the
 * MediaStore values and opens the source through open, which reads an asset, the cached download
 * found by remoteSource, or the URL. copy then streams the source into the new file. The result
 * goes out through LocalBroadcastManager, so only receivers in this process hear it.
 */
package com.mivorio.dev546104.app985602;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound (RINGTONE_TYPE 1, 2 or
 * 4, the RingtoneManager types): copies its audio into the public Ringtones, Notifications or
 * Alarms folder, registers the copy in MediaStore as that kind of sound and makes it the default
 * one. Then it broadcasts RINGTONE_SET, or ERROR with a toast when it cannot.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and result action is this prefix plus a short name. Senders and receivers must
     * use the full names, such as PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev546104.app985602.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without RINGTONE_TYPE sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The word for the sound, used in every error message. Any type other than alarm or
        // notification is called a ringtone.
        String kind = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        String error = null;
        // Live streams are refused before storage is even checked.
        if (item.type.isLiveStream()) {
            error = getString(R.string.unable_to_set_live_stream, kind);
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            error = getString(R.string.unable_to_set_no_external_storage, kind);
        } else {
            try {
                setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                error = getString(R.string.unable_to_set_sound, kind);
            }
        }
        // Exactly one broadcast is sent per request, and it has no extras. The receiver learns
        // success or failure, but not which item it was for.
        Intent result = new Intent(PREFIX + (error == null ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        if (error != null) {
            final String message = error;
            // The toast is shown from the main thread. message is a final copy because error is
            // reassigned above, and a lambda can only capture effectively final locals.
            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Copies the audio into the public folder of the type, registered in MediaStore as that type
     * of sound, and makes it the default one. The audio is opened first, so a track that cannot
     * be read leaves nothing behind.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Uses the same type test as kind: alarm first, then notification, and anything else goes
        // to Ringtones.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The extension is the text after the last dot, so "track1.ogg" gives "ogg". A name
        // without a dot has lastIndexOf -1, so the whole name is looked up.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        // For types 1, 2 and 4, exactly one of these three flags is true, and it records which
        // kind of sound the new row is.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // try-with-resources closes the source on whichever branch ends or throws.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore makes the file in the public folder and hands it out.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the provider refuses the row. Turning that into an
                // IOException sends it down onHandleIntent's error path.
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // isDirectory is checked first because mkdirs returns false when the folder
                // already exists.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot make " + dir);
                }
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // Before Android 10 the row points at the written file through DATA, so the file
                // is written before the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + file);
                }
            }
        }
        // Reached only after the copy and the insert have succeeded. It makes the new row the
        // system default for the given type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1. Neither stream is closed here; the callers'
        // try blocks close them.
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    /** The audio of the track: an asset under assets/&lt;folder&gt;/, else the data at remoteSource. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is read from folder/uri: folder "audio" and uri "a.mp3" give "audio/a.mp3".
            // A null or empty folder reads uri from the assets root.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        return new URL(remoteSource(item)).openStream();
    }

    /**
     * Where a file track's audio comes from: the downloaded copy (as a file: URL) when the shared
     * download cache holds one, else its URL.
     */
    private String remoteSource(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The cached path is turned into a file: URL, so open reads it with the same
        // URL.openStream call it uses for a remote track.
        return cache != null && cache.isCached(item.uri) ? new File(cache.getPath(item.uri)).toURI().toString() : item.uri;
    }
}
