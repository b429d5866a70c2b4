/*
 * Runs each Audio screen listed in screens() through its user-facing jobs: listing tracks, playing
 * and pausing, setting a track as a system sound, showing track info, sharing, and surviving
 * recreation. host() mounts external storage and routes track URLs to a stub server. It also makes
 * every asset and listed file decode as two seconds of audio, and binds real AudioService and
 * AudioCacheService instances, kept as player and cache for assertions. Tests act on the screen's
 * views, then call run() or await(). These play the system's part by idling the main looper and
 * delivering started service intents. What a screen should show is read from string arrays named
 * after its class.
 */
package com.mivorio.dev546104.app985602;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import stubs.StubServer;

/**
 * The jobs of an Audio screen, done through the screen started as the launcher starts it. Each
 * screen takes one line in screens(); its resources are found by its class name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {AudioScreenTest.ManagedDialogs.class, AudioScreenTest.ManagedDialogsCompat.class})
public class AudioScreenTest {

    private static final String X = "com.mivorio.dev546104.app985602.";

    // Each row becomes one constructor argument; "{0}" labels each run with its screen class.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio544181.class},
                {Audio544276.class},
                {Audio544291.class},
                {Audio544295.class},
                {Audio544311.class},
                {Audio544289.class},
                {Audio544320.class},
                {Audio544302.class},
        });
    }

    /**
     * Robolectric's ShadowActivity keeps the dialogs of showDialog in a map of its own, which a
     * recreation neither saves nor restores; this shadow runs Activity's own managed dialogs.
     * ManagedDialogsCompat makes the sandbox, shared with the other test classes, drop the
     * ShadowActivity it has bound for AppCompatActivity, which would otherwise stay on the screens.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The real activity this shadow is bound to, which the reflector calls into.
         */
        @RealObject private Activity activity;

        @Implementation
        protected void showDialog(int id) {
            // The reflector calls Activity's own showDialog. That code saves managed dialogs with
            // the instance state, so a dialog shown before recreate() comes back afterwards.
            reflector(ActivityDialogs.class, activity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, activity).removeDialog(id);
        }
    }

    // It adds no methods; its annotation alone binds the same managed-dialog behaviour to
    // AppCompatActivity.
    @Implements(AppCompatActivity.class)
    public static class ManagedDialogsCompat extends ManagedDialogs {
    }

    // direct = true makes these calls run Activity's own code instead of the shadow methods above,
    // so they do not call back into themselves.
    @ForType(value = Activity.class, direct = true)
    interface ActivityDialogs {
        void showDialog(int id);

        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }

    private final Class<? extends MivorioActivity> type;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private StubServer stub;
    private ProxySelector proxies;
    // The instances the host bound. run() delivers intents to them, and tests read their state
    // directly.
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;

    public AudioScreenTest(Class<? extends MivorioActivity> type) {
        this.type = type;
    }

    @Before
    public void host() throws IOException {
        // Storage reads as mounted in every test, so code that checks it goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resets the registration for audio_cache.dat to null at the start of each test.
        // AudioServiceTest uses the same call to undo its own registration.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The servers the track data names at localhost:8010 are the test's own stub.
        stub = new StubServer(0, new File("stubs/media"));
        proxies = ScreenHost.redirectStubPort(stub.getPort());
        // The device's part: every asset and every track URL plays as two seconds of audio.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The screen's remote file URLs also get 2000 ms of media. That length is why the total
        // time reads "0:02".
        for (String file : array("files")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // The host's part: the services the screen binds.
        player = bind(AudioService.class, new Intent(X + "audio.action.START", null, app, AudioService.class));
        // The cache service is given a START intent and a plain intent.
        cache = bind(AudioCacheService.class, new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class),
                new Intent(app, AudioCacheService.class));
    }

    @After
    public void stop() {
        if (controller != null) {
            // controller is null when a test failed before open().
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        ProxySelector.setDefault(proxies);
        stub.stop();
    }

    // Keeps each controller so stop() can destroy the service.
    private <T extends android.app.Service> T bind(Class<T> service, Intent... intents) {
        ServiceController<T> built = ScreenHost.bindable(service, intents);
        services.add(built);
        return built.get();
    }

    private String[] array(String name) {
        // For the screen Audio544181 and the name "titles", this reads the array
        // Audio544181_track_titles. getIdentifier returns 0 for a missing name, and getStringArray
        // then throws Resources.NotFoundException.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                type.getSimpleName() + "_track_" + name, "array", app.getPackageName()));
    }

    private int indexOfType(String trackType) {
        // Returns -1 when the screen has no track of that type; listsItsTracks uses this to tell
        // screens with a podcast from those without one.
        return Arrays.asList(array("types")).indexOf(trackType);
    }

    /** Opens the screen as the launcher does, with the extras given. */
    private void open(Intent intent) throws Exception {
        // setClass fills in the screen class, so the caller passes only the extras.
        controller = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        screen = controller.get();
        // Delivers the intents sent while the screen started, such as its binds and its playlist
        // manager request, so the screen is ready before the test acts.
        run();
    }

    /**
     * Idles the main thread and hands the intents started for services to them, as the system
     * would: the bound ones get onStartCommand, the others are built and handle theirs. The host
     * lists the intents of binds there too; one without an action is such a bind.
     */
    private void run() throws Exception {
        ShadowLooper.idleMainLooper();
        // The main looper is idled after every intent, so what one intent causes has reached the
        // screen before the next intent is read.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (intent.getAction() == null && (service == AudioService.class || service == AudioCacheService.class)) {
                continue;
            } else if (service == AudioService.class) {
                // Starts go to the same instances host() bound, with flags 0 and start id 1.
                player.onStartCommand(intent, 0, 1);
            } else if (service == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Other intents, such as those for a screen's playlist manager, go to
                // ScreenHost.handle.
                ScreenHost.handle(intent);
            }
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // The awaited work may finish off the main thread, so real time has to pass. Each check is
        // 10 ms apart, and the test fails once 20 seconds of wall-clock time have gone by.
        long end = System.currentTimeMillis() + 20000;
        // run() comes before every check, so results posted to the main looper are applied before
        // the condition is read.
        for (run(); !done.getAsBoolean(); run()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        // Titles come from the adapter, not from views, so rows scrolled out of sight still count.
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private View row(int position) {
        RecyclerView list = list();
        // Measuring and laying out again at the current size makes the scroll take effect now, so
        // a bound view holder exists for the position.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the entry of its context menu with that title. */
    private void contextMenu(int position, int entry) throws Exception {
        // The long press must be handled; the context menu then shows as the latest AlertDialog,
        // with one MenuItem per list entry.
        assertTrue(row(position).performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // The entry is matched by its title text, not by its position in the menu.
            if (screen.getString(entry).equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(entries).performItemClick(i);
                run();
                return;
            }
        }
        throw new AssertionError("No entry " + screen.getString(entry));
    }

    private Dialog trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is showing, belongs to the current screen, and has a
        // title_text view. This rules out the context menu, and also any dialog left from before a
        // recreation.
        return dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen
                && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracks() throws Exception {
        open(new Intent());

        List<String> fixed = new ArrayList<>();
        String[] titles = array("titles");
        for (int i = 0; i < titles.length; i++) {
            // Podcast rows come from the feed and are not among the listed titles, so only the
            // other types' titles must appear.
            if (!"podcast".equals(array("types")[i])) {
                fixed.add(titles[i]);
            }
        }
        assertTrue(rows().containsAll(fixed));
        // A screen with a podcast type must show more rows than its fixed titles; one without must
        // show no more.
        assertEquals(indexOfType("podcast") != -1, rows().size() > fixed.size());
        // Before anything plays, the title view shows the no_track text.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysThePauseButtonPausesAndTheModesAreKept() throws Exception {
        open(new Intent());

        row(1).performClick();
        run();
        assertTrue(player.isPlaying());
        assertEquals(rows().get(1), text(R.id.track_title));
        // The two-second media info set in host() shows as "0:02".
        assertEquals("0:02", text(R.id.time_total));
        screen.findViewById(R.id.next).performClick();
        run();
        // Next moves from row 1 to row 2.
        assertEquals(rows().get(2), player.getNowPlayingText());

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed-time view blinks: two readings taken 500 ms apart must differ
        // in visibility.
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());

        // One click each must turn shuffle to SHUFFLE and repeat to ONE_TRACK. Both modes are
        // checked on the service and in the AudioActivity preferences.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("SHUFFLE", app.getSharedPreferences(X + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", app.getSharedPreferences(X + "AudioActivity", 0).getString("REPEAT_MODE", null));
        // clickMenuItem returns true only when the screen handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        run();
        assertTrue(player.isStopped());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceTheServiceIsBound() throws Exception {
        // The track plays at once because open() runs the bind, which is when the screen acts on
        // the extra.
        open(new Intent().putExtra("AutoPlayTrack", 1));

        assertTrue(player.isPlaying());
        assertEquals(rows().get(1), player.getNowPlayingText());
    }

    @Test
    public void theContextMenuSetsATrackAsAlarmSoundOnceStorageIsGranted() throws Exception {
        open(new Intent());
        int asset = indexOfType("asset");

        contextMenu(asset, R.string.audio_context_menu_alarm_sound);
        // The screen first asks for storage permission instead of writing the sound.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The test grants the permission and then delivers the result itself, with the request
        // code the screen used.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        run();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aRefusedStoragePermissionSetsNoSound() throws Exception {
        open(new Intent());

        contextMenu(indexOfType("asset"), R.string.audio_context_menu_alarm_sound);
        // The denial is delivered without the permission being granted, so no alarm sound may be
        // set.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        run();

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        // Permission is granted first, so the refusal comes from the stream type and not from
        // storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(new Intent());

        contextMenu(indexOfType("stream"), R.string.audio_context_menu_notification_sound);

        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void trackInfoOfTheStationShowsItsStatusAndSong() throws Exception {
        // The stub server reports this song title for the station.
        stub.setSongTitle("Stub song");
        open(new Intent());
        int station = indexOfType("stream");

        contextMenu(station, R.string.audio_context_menu_track_info);
        // The info is fetched in the background, so the test waits until the dialog shows.
        await(() -> trackInfo() != null);

        Dialog info = trackInfo();
        // Only the end of the title is checked, since the song may follow other text.
        assertTrue(text(info, R.id.title_text).endsWith("Stub song"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals(array("descriptions")[station], text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndDescription() throws Exception {
        // Every asset reads as the "asset" data source, so these tags apply to whichever asset is
        // opened.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(new Intent());
        int asset = indexOfType("asset");

        contextMenu(asset, R.string.audio_context_menu_track_info);
        await(() -> trackInfo() != null);

        Dialog info = trackInfo();
        assertEquals(rows().get(asset), text(info, R.id.title_text));
        assertEquals("Stub artist", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        // No album tag was given, so the album row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(array("descriptions")[asset], text(info, R.id.description_text));
    }

    @Test
    public void aDownloadWhoseFileIsGoneLosesItsCachedMarkWhenTheScreenBindsTheCache() throws Exception {
        open(new Intent());
        String url = array("files")[indexOfType("file")];
        // The file is marked cached even though no downloaded file exists.
        cache.setItemFlag(url, true);

        // Pausing, stopping, restarting and resuming brings the screen through onStart again, so
        // it binds the cache anew and the missing file is noticed.
        controller.pause().stop().restart().resume();

        await(() -> !cache.isCached(url));
    }

    @Test
    public void shareNamesThePlayingTrackAndRecreationKeepsWhatTheScreenShows() throws Exception {
        open(new Intent());
        int file = indexOfType("file");
        // Plays the remote file, so the share text names it after recreation.
        row(file).performClick();
        run();
        contextMenu(indexOfType("asset"), R.string.audio_context_menu_track_info);
        await(() -> trackInfo() != null);

        // recreate() builds a new activity from the saved state, so screen must point at the new
        // instance.
        controller.recreate();
        screen = controller.get();
        run();

        assertEquals(rows().get(file), text(R.id.track_title));
        // The info dialog was a managed dialog, so the ManagedDialogs shadow lets it come back
        // with the new screen.
        Dialog info = trackInfo();
        assertNotNull(info);
        assertEquals(rows().get(indexOfType("asset")), text(info, R.id.title_text));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is listening_to, formatted with the track title, then a space and the
        // file's URL.
        assertEquals(screen.getString(R.string.listening_to, rows().get(file)) + " " + array("files")[file],
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRecreationWhileAnAssetsTrackInfoIsFetchedStillShowsIt() throws Exception {
        open(new Intent());
        int asset = indexOfType("asset");
        // The fetch is held, so the recreation comes while its progress dialog shows.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(asset, R.string.audio_context_menu_track_info);
        // Resetting to null lets background tasks started after this line run.
        ShadowPausedAsyncTask.overrideExecutor(null);

        controller.recreate();
        screen = controller.get();
        await(() -> trackInfo() != null);

        assertEquals(rows().get(asset), text(trackInfo(), R.id.title_text));
    }

    @Test
    public void pauseInTheContextMenuActsOnlyOnThePlayingTrack() throws Exception {
        open(new Intent());
        row(1).performClick();
        run();
        // RoboMenuItem ids 0 and 1 stand for two rows in one group; id 1 matches the row tapped
        // above, which is playing.
        RoboMenuItem other = new RoboMenuItem(0);
        RoboMenuItem playing = new RoboMenuItem(1);
        other.setGroupId(16);
        playing.setGroupId(16);

        screen.onContextItemSelected(other);
        run();
        // Pausing a row that is not playing leaves playback running.
        assertTrue(player.isPlaying());
        screen.onContextItemSelected(playing);
        run();
        assertTrue(player.isPaused());
    }
}
