/*
 * Runs AudioCacheService under Robolectric against a local StubServer that serves files from
 * stubs/media. Each test starts a service on audio_cache.dat and records the DELETED and ERROR
 * local broadcasts in heard. The test drives the helper services itself: run() takes each service
 * intent the shadow application recorded and calls the matching service's onHandleIntent on the
 * test thread, keeping any other intent in started. idle() flushes the main looper, and await()
 * repeats that while polling up to ten seconds for work done on other threads.
 */
package com.mivorio.dev546104.app985602;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix of every action and extra name used here; tests build the full names from it.
     */
    private static final String X = "com.mivorio.dev546104.app985602.";
    private static final String FROM_URI = X + "extra.FROM_URI";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Collects every DELETED or ERROR broadcast in arrival order. Tests read heard.get(0) or
     * assert that heard is empty.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private StubServer stub;
    private AudioCacheService service;

    /**
     * Storage is marked mounted and audio_cache.dat is registered with null before the first
     * service starts. The stub server is given port 0, and url() reads back the real port through
     * getPort.
     */
    @Before
    public void startTheCacheOnItsSharedFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        stub = new StubServer(0, new File("stubs/media"));
        service = startService();
        // Only DELETED and ERROR are heard. Adding CATEGORY_DEFAULT lets broadcasts that carry it
        // match, and an intent with no category matches either way.
        IntentFilter filter = new IntentFilter(X + "AudioCache.broadcast.DELETED");
        filter.addAction(X + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives a test, so every receiver registered on it goes. */
    @After
    public void stopAll() {
        stub.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every service started, including those from startService calls made inside
        // tests.
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
    }

    private AudioCacheService startService() {
        // create() runs onCreate without any start command. The controller is kept so that stopAll
        // can destroy it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService service = controller.get();
        // run() then handles whatever helper services switchTo started, so their work is done
        // before the service is returned.
        service.switchTo("audio_cache.dat");
        run();
        return service;
    }

    private String url(String path) {
        return "http://localhost:" + stub.getPort() + path;
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Idles the looper before each check, sleeps 10 ms between checks, and fails the test once
        // 10 seconds pass without done becoming true.
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Runs the requests to the cache's helper services, one at a time, as the system would. */
    private void run() {
        idle();
        // Handling one intent may start others, so the loop idles and asks again until no started
        // intent is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // Matches on the short class name, such as ".FileDownloader", relative to the app
            // package.
            String name = intent.getComponent().getShortClassName();
            if (name.equals(".FileDownloader")) {
                // A fresh service instance handles each intent, and onHandleIntent runs directly
                // on the test thread instead of an IntentService worker.
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(".AudioCacheLoader")) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(".AudioCacheSaver")) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(".AudioCacheUpdater")) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            } else {
                // Any other service intent, such as the autoplay PLAY intent, is kept for
                // assertions.
                started.add(intent);
            }
        }
    }

    /**
     * The request carries a PendingIntent for AudioService's PLAY action. After run(), the file
     * must sit in the cache directory with the stub's exact bytes and be DOWNLOADED; the PLAY
     * intent must be the first other service started; and the service must have left the
     * foreground. Registering again and starting a second service then shows that the entry was
     * read back from audio_cache.dat.
     */
    @Test
    public void downloadCachesTheFileSendsTheAutoplayIntentAndSavesTheCache() throws Exception {
        String uri = url("/media/track1.ogg");
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(X + "audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri)
                .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 1);
        run();

        File file = new File(service.getPath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/track1.ogg").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).status);
        assertEquals(X + "audio.action.PLAY", started.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService reloaded = startService();
        assertTrue(reloaded.isCached(uri));
        assertEquals(file.getName(), reloaded.getFileName(uri));
    }

    /**
     * After the cached file is overwritten with one byte, download(uri) still returns true, starts
     * no helper and leaves the file at one byte. Only startDownload with true as its second
     * argument fetches the file again, restoring the full length.
     */
    @Test
    public void aCachedFileIsKeptUnlessOverwriteIsAsked() throws Exception {
        String uri = url("/media/track1.ogg");
        service.download(uri);
        run();
        File file = new File(service.getPath(uri));
        Files.write(file.toPath(), new byte[] {1});

        assertTrue(service.download(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.startDownload(uri, true, false, null);
        run();
        assertEquals(new File("stubs/media/track1.ogg").length(), file.length());
    }

    /**
     * switchTo runs before run() handles the download. The finished file then counts in the
     * audio_cache.dat map where the download began, as a new service on that file shows, and not
     * in Audio544181_cache.dat.
     */
    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInTheCacheItStartedIn() throws Exception {
        String uri = url("/media/track1.ogg");
        service.download(uri);
        service.switchTo("Audio544181_cache.dat");
        run();

        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioCacheService.registerCache("audio_cache.dat", null);
        assertTrue(startService().isCached(uri));
    }

    /**
     * Three downloads are queued, and their intents are taken from the started list in request
     * order. The stream request runs on its own thread, and await holds until the downloader's
     * progressCallback is non-null before anything is cancelled.
     */
    @Test
    public void cancelStopsTheRunningOrQueuedDownloadAndTheOthersStillRun() throws Exception {
        stub.setBitrate(40000);
        String stream = url("/stream");
        String first = url("/media/track1.ogg");
        String second = url("/media/track2.ogg");
        service.download(stream);
        service.download(first);
        service.download(second);
        Intent streamRequest = shadowOf(app).getNextStartedService();
        Intent firstRequest = shadowOf(app).getNextStartedService();
        Intent secondRequest = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread running = new Thread(() -> downloader.onHandleIntent(streamRequest));
        running.start();
        await(() -> downloader.progressCallback != null);

        // The two intents that cancelDownload starts go to the busy downloader's onStartCommand
        // with start ids 4 and 5. The test waits for stopSelf with id 5, then expects the stream
        // to be CANCELLED while the service stays in the foreground, because two downloads are
        // still queued.
        service.cancelDownload(first);
        service.cancelDownload(stream);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 5);
        running.join(10000);
        await(() -> shadowOf(downloader).getStopSelfId() == 5);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(stream).status);
        assertFalse(shadowOf(service).isForegroundStopped());

        // The queued requests run afterwards. The cancelled one ends CANCELLED, the other is
        // DOWNLOADED and is the only file left in the cache directory, and none of this produces a
        // DELETED or ERROR broadcast.
        downloader.onHandleIntent(firstRequest);
        downloader.onHandleIntent(secondRequest);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(first).status);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(second).status);
        assertArrayEquals(new String[] {service.getFileName(second)}, new File(service.getCacheDirectory()).list());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(heard.isEmpty());
    }

    /**
     * DELETE is sent through onStartCommand, and the test waits with await for the broadcast
     * instead of calling run(). The DELETED intent must carry the removed file's path in
     * extra.TO_PATH.
     */
    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = url("/media/track1.ogg");
        service.download(uri);
        run();
        String path = service.getPath(uri);

        service.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(FROM_URI, uri), 0, 2);
        await(() -> !heard.isEmpty());
        assertEquals(X + "AudioCache.broadcast.DELETED", heard.get(0).getAction());
        assertEquals(path, heard.get(0).getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    /**
     * A JDK HttpServer on the loopback address answers 200 with text/html; a length of 0 in
     * sendResponseHeaders means a chunked body. The item must end as ERROR with no file at its
     * path, and the broadcast must carry the URI in extra.FILE and a message naming text/html.
     */
    @Test
    public void anHtmlAnswerIsRefusedWithError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>Not audio</html>".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        String uri = "http://localhost:" + server.getAddress().getPort() + "/track.ogg";
        try {
            service.download(uri);
            run();
        } finally {
            server.stop(0);
        }

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).status);
        assertFalse(new File(service.getPath(uri)).exists());
        Intent error = heard.get(0);
        assertEquals(X + "AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(uri, error.getStringExtra(X + "extra.FILE"));
        assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    /**
     * The screen file holds "a" cached and "b" as ERROR, while the shared map already has "b"
     * PAUSED. After the merge, "a" is cached in the shared map and "b" stays PAUSED. The screen
     * name must no longer be registered, and the test waits until its file is gone.
     */
    @Test
    public void loadAndMergeFoldsAScreenCacheFileIntoTheSharedOne() throws Exception {
        AudioCacheMap screen = new AudioCacheMap(8, null);
        screen.setCached("a", true);
        screen.setStatus("b", CacheItem.CacheState.ERROR);
        // getFileStreamPath names a file in the app's private files directory, where the screen
        // cache is written.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("Audio544181_cache.dat"))) {
            screen.write(out);
        }
        service.setItemStatus("b", CacheItem.CacheState.PAUSED);

        service.loadAndMerge("Audio544181_cache.dat");
        run();
        assertTrue(service.isCached("a"));
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem("b").status);
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached("a"));
        assertNull(AudioCacheService.getCache("Audio544181_cache.dat"));
        await(() -> !app.getFileStreamPath("Audio544181_cache.dat").exists());
    }

    /**
     * A service created without switchTo gets "b" flagged and then switches to
     * Audio544276_cache.dat, whose file already holds "a". Both entries must count as cached
     * afterwards.
     */
    @Test
    public void switchingFromTheUnnamedCacheToAnotherFileMergesItsEntriesIntoThatFile() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setCached("a", true);
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("Audio544276_cache.dat"))) {
            saved.write(out);
        }
        AudioCacheService.registerCache("Audio544276_cache.dat", null);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService unnamed = controller.get();
        unnamed.setItemFlag("b", true);

        unnamed.switchTo("Audio544276_cache.dat");
        run();

        assertTrue(unnamed.isCached("a"));
        assertTrue(unnamed.isCached("b"));
    }
}
