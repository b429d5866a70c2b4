/*
 * Runs SetRingtoneService on one bundled asset and checks two outcomes. On success the media store
 * row becomes the default notification sound. On failure an error broadcast and a toast are
 * produced and the default is left unset. Each test calls set, which handles the intent
 * synchronously and then drains the main looper. The test then reads the broadcast names that the
 * receiver has collected in heard.
 */
package com.mivorio.dev546104.app985602;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Actions and extras share this prefix; the receiver strips it, so heard holds short names
     * such as "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev546104.app985602.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the broadcasts in the order they arrive. The tests compare the whole list, so an extra
     * or repeated broadcast fails them.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            heard.add(intent.getAction().substring(PREFIX.length()));
        }
    };

    @Before
    public void listen() {
        // Every test starts with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A broadcast's categories must all be in the filter. Adding DEFAULT lets broadcasts that
        // carry it match, and broadcasts with no categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // LocalBroadcastManager keeps one instance per process, so the receiver is removed after
        // each test to keep it from hearing the next one.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void set(String asset, int type) {
        // The first test reads the copied asset back from "Audio544181/bundled_1.ogg", so the
        // asset path is the folder extra joined with the item's name.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Bundled", "", AudioItem.Type.ASSET, null, null, null))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio544181")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread. Idling the main looper afterwards
        // delivers any broadcasts and toasts posted from it before the assertions run.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts bytes one at a time; the test compares only sizes, not contents.
     */
    private static long length(InputStream in) throws IOException {
        long length = 0;
        while (in.read() != -1) {
            length++;
        }
        return length;
    }

    @Test
    public void anAssetBecomesTheDefaultNotificationSound() throws Exception {
        set("bundled_1.ogg", RingtoneManager.TYPE_NOTIFICATION);

        // The default notification URI should point at the media store row the service inserted.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = context.getContentResolver().query(sound, null, null, null, null);
                InputStream copy = context.getContentResolver().openInputStream(sound);
                InputStream asset = context.getAssets().open("Audio544181/bundled_1.ogg")) {
            assertTrue(row.moveToFirst());
            // A TYPE_NOTIFICATION request must mark the row as a notification only, with
            // IS_NOTIFICATION set to 1 and IS_RINGTONE set to 0.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    .startsWith(Environment.DIRECTORY_NOTIFICATIONS));
            // The copy must have exactly as many bytes as the bundled asset.
            assertEquals(length(asset), length(copy));
        }
        assertEquals(asList("RINGTONE_SET"), heard);
    }

    @Test
    public void aMissingAssetIsAnErrorWithAToast() {
        set("missing.ogg", RingtoneManager.TYPE_RINGTONE);

        assertEquals(asList("ERROR"), heard);
        assertEquals("Unable to set the ringtone", ShadowToast.getTextOfLatestToast());
        // A failed copy must not leave a default ringtone behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
