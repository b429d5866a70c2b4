/*
 * Exercises Playlist on its own: building from resource arrays or plain arrays, stepping through
 * tracks under each repeat mode, shuffling, the difference between matching and identity, saving
 * and loading through PlaylistLoader, expanding podcast feeds fetched from a StubServer, and
 * parcelling an AudioItem. Most tests build their lists through the build helper, and the feed
 * tests start a server that the After method stops.
 */
package com.mivorio.dev546104.app985602;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String TITLE = "Audio544181/playlist_985602_546104_544181";

    private StubServer server;

    /**
     * Runs after every test, but only the feed tests start a server, so in the others the field
     * stays null.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static Playlist build(Playlist.RepeatMode repeat, String... types) {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = types[i].equals("asset") ? "track" + i + ".ogg" : "http://localhost/track" + i;
            titles[i] = "Track " + i;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio544181", TITLE);
        expander.repeatMode = repeat;
        return expander.expand(files, titles, titles, types).build();
    }

    @Test
    public void buildsAScreensTracksFromItsArraysInTheFolderOfItsTitle() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio544181_track_files, R.array.Audio544181_track_titles,
                R.array.Audio544181_track_descriptions, R.array.Audio544181_track_types);
        expander.title = TITLE;
        // With AUTOMATIC folder mode the folder comes out as the part of the title before its
        // slash, here Audio544181.
        expander.folderMode = Playlist.FolderMode.AUTOMATIC;
        Playlist playlist = expander.build();

        assertEquals("Audio544181", playlist.folder);
        assertEquals(4, playlist.size());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).isRemote());
        // openFd throws if the asset is absent, so this proves that the folder plus the URI names
        // a real asset.
        context.getAssets().openFd(playlist.folder + "/" + playlist.getUri(1)).close();
        assertTrue(playlist.getItem(2).isDownloadable() && playlist.getItem(2).isRemote());
        assertTrue(playlist.getItem(3).type.isLiveStream() && !playlist.getItem(3).isDownloadable());
        // Reading past the last index returns null rather than throwing.
        assertNull(playlist.getItem(4));
        assertEquals(3, playlist.indexOfUri(playlist.getUri(3)));
        // Audio544181's arrays are not expandable and Audio544289's are; the latter belong to the
        // screen whose feed the manager test expands.
        assertFalse(Playlist.isExpandable(context, R.array.Audio544181_track_types, R.array.Audio544181_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio544289_track_types, R.array.Audio544289_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // In every mode except ALL_TRACKS, previous at the first track and next at the last return
        // false and leave the index alone; ALL_TRACKS wraps, so previous from 0 in a two-track
        // list lands on 1.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = build(mode, "asset", "asset");
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;

            assertEquals(wraps, playlist.previous());
            assertEquals(mode.name(), wraps ? 1 : 0, playlist.getCurrentIndex());
            // Resetting to 0 makes the next checks independent of where previous left the index.
            playlist.setCurrentIndex(0);
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(wraps, playlist.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(mode.name(), wraps ? 0 : 1, playlist.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndSameOrderComparesUris() {
        // Thirty tracks make it practically impossible for a shuffle to reproduce the original
        // order, so the hasSameOrder check cannot pass by chance.
        String[] types = new String[30];
        java.util.Arrays.fill(types, "file");
        Playlist playlist = build(Playlist.RepeatMode.OFF, types);
        Playlist sequential = build(Playlist.RepeatMode.OFF, types);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrentItem();

        playlist.shuffle();

        assertSame(current, playlist.getCurrentItem());
        assertEquals(30, playlist.size());
        assertFalse(playlist.hasSameOrder(sequential));
        // Two separately built lists have different item objects but equal URIs in equal order, so
        // hasSameOrder compares URIs.
        assertTrue(sequential.hasSameOrder(build(Playlist.RepeatMode.OFF, types)));
    }

    @Test
    public void matchesMeansTheSameScreenAndIsEqualToThisVeryList() {
        Playlist playlist = build(Playlist.RepeatMode.OFF, "asset");
        Playlist again = build(Playlist.RepeatMode.OFF, "asset");

        // matches holds for two lists built from the same input, while isEqualTo holds only for
        // the very same list object.
        assertTrue(playlist.matches(again));
        assertFalse(playlist.isEqualTo(again));
        assertTrue(playlist.isEqualTo(playlist));
        assertFalse(playlist.matches(null));
        assertFalse(AudioItem.areSame(playlist.getItem(0), null));
        // Empty items do not match, not even each other.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
        // indexOf does not find an item from another list even though it has the same URI, so it
        // does not go by URI alone.
        assertEquals(-1, playlist.indexOf(again.getItem(0)));
    }

    @Test
    public void loaderSavesAndLoadsTheListWithTheFileTime() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = build(Playlist.RepeatMode.ALL_TRACKS, "asset", "stream");
        // The index, author and repeat mode are set away from their defaults so that the round
        // trip shows each one is saved.
        playlist.setCurrentIndex(1);
        playlist.author = "Host";
        new Playlist.PlaylistLoader(playlist).save(context, "saved.json");
        File file = new File(context.getFilesDir(), "saved.json");
        // The loader's timestamp is taken from the file's modification time, as the later check
        // against this same value shows.
        assertTrue(file.setLastModified(1000000000000L));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        Playlist loaded = loader.build(context);

        assertFalse(loader.hasFailed());
        assertEquals(1000000000000L, loader.timestamp);
        assertNotSame(playlist, loaded);
        assertTrue(loaded.matches(playlist) && loaded.hasSameOrder(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Audio544181", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Host", loaded.author);
        assertTrue(loaded.getItem(1).type.isLiveStream());
    }

    @Test
    public void loaderFailsOnAMissingOrBrokenFile() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // A missing file throws FileNotFoundException and leaves the loader marked as failed.
            loader.load(context, "missing.json");
            fail();
        } catch (FileNotFoundException e) {
            assertTrue(loader.hasFailed());
        }
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Writes truncated JSON, so the file exists but cannot be parsed.
            out.write("{\"items\":".getBytes(StandardCharsets.UTF_8));
        }
        try {
            new Playlist.PlaylistLoader().load(context, "broken.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException e) {
            // expected
        }
    }

    @Test
    public void expandReplacesAFeedByItsItemsAndTakesTheChannelMetadata() throws IOException {
        // Port 0 lets the server choose a free port, and the feed URL is built from the one it
        // reports.
        server = new StubServer(0, new File("stubs/media"));
        String base = "http://localhost:" + server.getPort();

        Playlist playlist = new Playlist.PlaylistExpander("Audio544289", "Audio544289/list")
                .expand(new String[] {"a.ogg", base + "/feed.xml"}, new String[] {"A", "Feed"},
                        new String[] {"a", "feed"}, new String[] {"asset", "podcast"})
                .build();

        // The feed entry is replaced by its three items, so the list holds the asset plus three: 1
        // + 3 = 4.
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        // The last feed item points at the server's track3.ogg and is titled track3.
        assertEquals(base + "/media/track3.ogg", playlist.getItem(3).uri);
        assertEquals("track3", playlist.getItem(3).title);
        assertTrue(playlist.getItem(1).isDownloadable());
        assertEquals("The audio files of the stub server.", playlist.description);
        assertEquals("Stub server", playlist.author);
        assertEquals(base + "/media/artwork.png", playlist.artwork);
        assertEquals("Placeholder", playlist.category);
        assertEquals("Placeholder audio, free to use", playlist.copyright);
    }

    @Test
    public void aFeedThatCannotBeReadLeavesNoPlaylistAndCancelStopsExpanding() throws IOException {
        server = new StubServer(0, new File("stubs/media"));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio544289", "Audio544289/list");
        // A new expander reports pending before expand is called.
        assertTrue(expander.isPending());

        // A feed the server cannot supply makes build return null, not an empty list.
        assertNull(expander.expand(new String[] {"http://localhost:" + server.getPort() + "/gone.xml"},
                new String[] {"F"}, new String[] {"f"}, new String[] {"podcast"}).build());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio544289", "Audio544289/list");
        // Cancelling before expand means nothing is added, so build gives an empty list rather
        // than null, and the expander reports itself cancelled.
        cancelled.cancel();
        assertEquals(0, cancelled.expand(new String[] {"a.ogg"}, new String[] {"A"}, new String[] {"a"},
                new String[] {"asset"}).build().size());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void itemSurvivesAParcel() {
        AudioItem item = build(Playlist.RepeatMode.OFF, "stream").getItem(0);
        Parcel parcel = Parcel.obtain();
        // writeParcelable stores the class name ahead of the item's data, and readParcelable uses
        // it with the given class loader to recreate the item.
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so that reading starts where writing did.
        parcel.setDataPosition(0);

        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());

        assertTrue(copy.matches(item));
        assertEquals(item.title, copy.title);
        assertEquals(item.description, copy.description);
        assertTrue(copy.type.isLiveStream());
        // Returns the parcel to Android's pool; it must not be used after this.
        parcel.recycle();
    }
}
