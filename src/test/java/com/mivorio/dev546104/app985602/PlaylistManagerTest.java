/*
 * Runs Audio544289's playlist manager service through its LOAD, SAVE, EXPAND and CANCEL actions
 * and records what it broadcasts. Each test calls onHandleIntent directly, then idles the main
 * looper so that local broadcasts reach the receiver, which turns each one into a short string
 * such as PLAYLIST_NOT_LOADED STALE. Remote tracks come from a StubServer on a free port, and the
 * service's resources are wrapped so that track URLs point at it. The loaded playlist is static on
 * the manager class, so every test begins with the screen's own playlist installed.
 */
package com.mivorio.dev546104.app985602;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServer;

/** One of the eight playlist managers, which all work alike, through each of its actions. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String SCREEN = "com.mivorio.dev546104.app985602.Audio544289";
    /**
     * Actions are this prefix plus action.NAME, and broadcasts are this prefix plus
     * broadcast.NAME.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app985602.Audio544289.PlaylistManager.";
    /**
     * Extras are this prefix plus the extra's name, for example FILENAME or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.mivorio.dev546104.app985602.PlaylistManager.extra.";
    /**
     * Saved to and loaded from the application's files directory.
     */
    private static final String FILE = "Audio544289_playlist.json";

    private final Application context = RuntimeEnvironment.getApplication();
    /** The broadcasts heard, each with the STATUS or PLAYLIST_ID it carries. */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Strips PREFIX plus broadcast. from the action and appends the status and the id when
            // present, so a loaded broadcast with id SCREEN becomes PLAYLIST_LOADED followed by
            // SCREEN.
            heard.add(intent.getAction().substring((PREFIX + "broadcast.").length())
                    + (status != null ? " " + status : "") + (id != null ? " " + id : ""));
        }
    };
    private StubServer server;
    private Audio544289_PlaylistManager manager;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port, and getPort reports the one it chose.
        server = new StubServer(0, new File("stubs/media"));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if the filter lists each of its categories, so this lets through
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The track data names the stub server at its default port; here it is the test's own.
        manager = ServiceController.of(new Audio544289_PlaylistManager() {
            @Override
            public Resources getResources() {
                final Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        String[] items = resources.getStringArray(id);
                        for (int i = 0; i < items.length; i++) {
                            // Every array item passes through here, but only items that name the
                            // default port are changed.
                            items[i] = items[i].replace("localhost:" + StubServer.DEFAULT_PORT, "localhost:" + server.getPort());
                        }
                        return items;
                    }
                };
            }
        }, null).create().get();
        // Set in every setup because the loaded playlist is static and would otherwise carry over
        // from the previous test.
        Audio544289_PlaylistManager.setLoadedPlaylist(screensPlaylist());
    }

    @After
    public void stop() {
        // The receiver and the server belong to one test and must not outlive it.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop();
    }

    /** The playlist the screen hands to its manager before EXPAND and SAVE. */
    private Playlist screensPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio544289_track_files, R.array.Audio544289_track_titles,
                R.array.Audio544289_track_descriptions, R.array.Audio544289_track_types);
        expander.id = SCREEN;
        expander.title = "Audio544289/playlist_985602_546104_544289";
        expander.folderMode = Playlist.FolderMode.AUTOMATIC;
        return expander.build();
    }

    private void handle(Intent intent) {
        // The intent is handled on the test thread, but local broadcasts are delivered through the
        // main looper, so heard fills only after the idle.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent load(String file, long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void savesThenLoadsAFreshFileAndNotAStaleOrMissingOne() {
        // Clearing the static playlist after saving makes the following LOAD read it back from the
        // file.
        handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Audio544289_PlaylistManager.setLoadedPlaylist(null);

        handle(load(FILE, 86400000L));
        assertEquals(5, Audio544289_PlaylistManager.getLoadedPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio544289_PlaylistManager.readStatus(context));

        // Moving the file 90000000 ms (25 h) into the past puts it beyond the 86400000 ms (24 h)
        // maximum age, so the next load reports STALE.
        assertTrue(new File(context.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 90000000L));
        handle(load(FILE, 86400000L));
        // A name with no file behind it reports NOT_FOUND.
        handle(load("Audio544289_missing.json", 86400000L));

        // Only the successful load carries the playlist id; the refusals carry a status instead.
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED " + SCREEN, "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
    }

    @Test
    public void expandsThePodcastFeedThenSaves() {
        // The four resource ids name the arrays that the tracks are read from;
        // SAVE_AFTER_EXPANDING makes the manager also save to FILENAME once expanding ends, which
        // gives the second broadcast.
        handle(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio544289_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio544289_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio544289_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio544289_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        Playlist expanded = Audio544289_PlaylistManager.getLoadedPlaylist();
        assertEquals(4 + 3, expanded.size());
        // The feed item's URL carries the stub server's real port, showing that the getResources
        // rewrite took effect.
        assertEquals("http://localhost:" + server.getPort() + "/media/track1.ogg", expanded.getItem(4).uri);
        assertEquals("Audio544289", expanded.folder);
        assertEquals(asList("PLAYLIST_EXPANDED " + SCREEN, "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Audio544289_PlaylistManager.readStatus(context));
        assertTrue(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelMakesTheNextLoadCancelled() {
        // CANCEL goes through onStartCommand rather than onHandleIntent, and the LOAD after it
        // reports CANCELLED_LOADING in place of any load result, also as the stored status.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        handle(load(FILE, 0));

        assertEquals(asList("ERROR CANCELLED_LOADING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio544289_PlaylistManager.readStatus(context));
    }
}
