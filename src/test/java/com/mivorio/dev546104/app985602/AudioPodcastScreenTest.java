/*
 * Checks, for each screen listed in screens(), that the Refresh menu item reads a podcast feed
 * again, so files added to the feed folder show up as new rows. start() puts two tracks in a
 * temporary folder, serves that folder through a stub server, points the default ProxySelector at
 * the server, and binds the audio and cache services. stop() undoes each of these steps. Each test
 * opens the screen and then calls runPlaylistManager(), which plays the system's part: it hands
 * the screen's PlaylistManager intents to ScreenHost.handle and idles the main looper after each
 * one.
 */
package com.mivorio.dev546104.app985602;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServer;

/**
 * The screens whose playlist holds a podcast feed: Refresh expands the playlist again through the
 * screen's PlaylistManager, which reads the feed anew.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPodcastScreenTest {

    /**
     * Each row becomes one constructor argument, and "{0}" labels each run with its screen class,
     * so a failure names the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio544289.class},
                {Audio544320.class},
        });
    }

    /**
     * This folder is the stub server's root, so a file copied into it joins the served feed. JUnit
     * deletes the folder after each test.
     */
    @Rule
    public final TemporaryFolder media = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private final Class<? extends MivorioActivity> screen;
    private StubServer server;
    private ProxySelector proxies;
    private ActivityController<? extends MivorioActivity> controller;
    private final List<ServiceController<?>> services = new ArrayList<>();

    public AudioPodcastScreenTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        // These two files give the starting count of 4 + 2 rows that both tests assert.
        copyToFeed("track1.ogg");
        copyToFeed("track2.ogg");
        // Port 0 is passed, and the port actually used is read back through getPort() instead of
        // being assumed.
        server = new StubServer(0, media.getRoot());
        // The track data names the stub server at its default port; it is the test's own.
        proxies = ScreenHost.redirectStubPort(server.getPort());
        // The audio service is bound with its START intent; the cache service gets a plain intent
        // and a START intent.
        services.add(ScreenHost.bindable(AudioService.class,
                new Intent("com.mivorio.dev546104.app985602.audio.action.START", null, context, AudioService.class)));
        services.add(ScreenHost.bindable(AudioCacheService.class, new Intent(context, AudioCacheService.class),
                new Intent("com.mivorio.dev546104.app985602.AudioCache.action.START", null, context, AudioCacheService.class)));
    }

    @After
    public void stop() {
        // The screen and the services go, so none of them hears the broadcasts of a later test.
        if (controller != null) {
            // controller is still null when a test fails before open(), so there is then no screen
            // to tear down.
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Puts back the selector that redirectStubPort returned, so the redirection does not
        // outlive this test.
        ProxySelector.setDefault(proxies);
        server.stop();
    }

    @Test
    public void refreshExpandsThePodcastFeedAgainThroughThePlaylistManager() throws Exception {
        MivorioActivity activity = open();
        // The list is only filled once the queued PlaylistManager request has been handled, so the
        // count is read after this call.
        runPlaylistManager();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // No saved playlist yet: the manager expands the four tracks and the feed's two files.
        assertEquals(4 + 2, list.getAdapter().getItemCount());

        // track3 arrives after the first load, so it can only appear if Refresh reads the feed
        // again.
        copyToFeed("track3.ogg");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The spinner is checked before runPlaylistManager(), while the refresh request is queued
        // but not yet handled.
        assertTrue("spinner", spinnerShown(activity.getWindow().getDecorView()));
        runPlaylistManager();

        // The four fixed tracks take positions 0 to 3 and the feed's files follow, so the new
        // third file sits at index 6.
        assertEquals(4 + 3, list.getAdapter().getItemCount());
        assertEquals("track3", ((PlaylistAdapter) list.getAdapter()).getItem(6).title);
        assertFalse("spinner", spinnerShown(activity.getWindow().getDecorView()));
        // The manager's preferences file is named after the screen class plus ".PlaylistManager".
        // A missing STATUS would make Enum.valueOf throw on null, failing the test with an
        // exception.
        assertEquals(PlaylistStatus.SAVED, PlaylistStatus.valueOf(context.getSharedPreferences(
                screen.getName() + ".PlaylistManager", 0).getString("STATUS", null)));
    }

    @Test
    public void aRefreshWhoseFeedCannotBeReadStopsTheSpinnerAndKeepsTheList() throws Exception {
        MivorioActivity activity = open();
        runPlaylistManager();
        // With the server stopped, the refresh cannot read the feed.
        server.stop();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        runPlaylistManager();

        assertFalse("spinner", spinnerShown(activity.getWindow().getDecorView()));
        // After the failed refresh, the list still holds the 4 + 2 rows from the first load.
        assertEquals(4 + 2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    private MivorioActivity open() {
        // setup() takes the screen through create, start, resume and visible, so its views and
        // menu can be used at once.
        controller = Robolectric.buildActivity(screen, new Intent(context, screen)).setup();
        return controller.get();
    }

    private void copyToFeed(String name) throws Exception {
        // Files.copy throws if the target already exists, so each name can be copied only once per
        // test.
        Files.copy(new File("stubs/media", name).toPath(), new File(media.getRoot(), name).toPath());
    }

    /**
     * The device's part: runs the requests the screen started on its playlist manager, and those
     * that follow from the broadcasts.
     */
    private void runPlaylistManager() throws Exception {
        // The queue is read again on every pass, so intents started while one is handled are
        // picked up by later passes.
        for (Intent intent = shadowOf(context).getNextStartedService(); intent != null;
                intent = shadowOf(context).getNextStartedService()) {
            // Intents for other services, such as the audio and cache services, are taken off the
            // queue and dropped.
            if (!intent.getComponent().getClassName().equals(screen.getName() + "_PlaylistManager")) {
                continue;
            }
            ScreenHost.handle(intent);
            // Idling after each intent lets broadcasts sent during handling reach the screen
            // before the next intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** True when the refresh item's spinner, a plain ProgressBar unlike the seek bar, is shown. */
    private static boolean spinnerShown(View view) {
        // isShown() is false when the view or any ancestor is hidden, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return false;
        }
        // The class is compared exactly, so no subclass of ProgressBar ever matches.
        if (view.getClass() == ProgressBar.class) {
            return true;
        }
        if (view instanceof ViewGroup) {
            // Searches children depth-first and stops at the first one that holds a shown spinner.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
