/*
 * Checks the two track-info tasks against local sources. ShoutcastMetadataTask is given a stream
 * URL and reads the /7.html status page of a per-test HttpServer, which station starts and
 * stopServer stops. FileTrackInfoTask reads tags that ShadowMediaMetadataRetriever has been given
 * for a path. fetch and the last test both wait on the task's future and then idle the main
 * looper, so the listener callbacks have landed in heard before the assertions run.
 */
package com.mivorio.dev546104.app985602;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * A test that never calls station leaves this null, so stopServer checks it first.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a station whose /7.html answers with the status and page given. */
    private String station(final int status, final String page) throws IOException {
        // Port 0 takes a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, and every other path gets HttpServer's 404. The task is handed a
        // stream URL, so the results show it asks this host and port for /7.html.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            // The length is exact; a 404 still carries its short body.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The URL returned is the stream URL, not the status page.
        return "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /**
     * Callback arguments are kept in call order: either one ResultData, or the URL and the code
     * from onError, possibly followed by a result.
     */
    private final List<Object> heard = new ArrayList<>();

    private void fetch(String url) throws Exception {
        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new ShoutcastMetadataTask.DataListener() {
            @Override
            public void onResult(ResultData result) {
                heard.add(result);
            }

            @Override
            public void onError(String url, int code) {
                heard.add(url);
                heard.add(code);
            }
        });
        // get() waits for the background work. Idling the main looper then delivers the callbacks,
        // which are posted to the main thread.
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStationStatusWithCommasInTheSongTitle() throws Exception {
        // The fields in order are current 3, status 1, peak 5, max 100, unique 4 and bitrate 128.
        // Everything after the sixth comma is the title, so "Song, with, commas" stays whole.
        station(200, "<html><body>3,1,5,100,4,128,Song, with, commas</body></html>");

        fetch("http://localhost:" + server.getAddress().getPort() + "/;stream.mp3");

        ResultData result = (ResultData) heard.get(0);
        // Exactly one entry means no onError call came before the result.
        assertEquals(1, heard.size());
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(5, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Song, with, commas", result.getSongTitle());
    }

    @Test
    public void aBadPageIsErrorMinusOneThenAnEmptyResult() throws Exception {
        String url = station(200, "<html><body>Not a station</body></html>");

        fetch(url);

        // An unparseable page gives onError(url, -1) and then the shared empty result; assertSame
        // checks it is that same instance.
        assertEquals(url, heard.get(0));
        assertEquals(-1, heard.get(1));
        assertSame(ResultData.empty(), heard.get(2));
        assertEquals("", ResultData.empty().getSongTitle());
    }

    @Test
    public void aMissingStatusPageIsErrorMinusThree() throws Exception {
        String url = station(404, "none");

        fetch(url);

        // A 404 status page gives code -3, again followed by the shared empty result.
        assertEquals(-3, heard.get(1));
        assertSame(ResultData.empty(), heard.get(2));
    }

    @Test
    public void readsTheTagsOfAFileOrNothing() throws Exception {
        // Metadata is keyed by the data source path; only artist and year are set, so album stays
        // null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/tagged.ogg"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/tagged.ogg"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        TrackInfoListener listener = info -> heard.add(info);

        new FileTrackInfoTask(listener).execute("/tagged.ogg").get();
        // "/plain.ogg" has no metadata registered, and the listener receives null for it.
        new FileTrackInfoTask(listener).execute("/plain.ogg").get();
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Artist", info.artist);
        assertNull(info.album);
        assertEquals("2024", info.year);
        assertNull(heard.get(1));
    }
}
