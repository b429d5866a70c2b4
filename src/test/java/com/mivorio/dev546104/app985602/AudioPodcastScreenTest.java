package com.mivorio.dev546104.app985602;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/**
 * The screens whose playlist holds a podcast feed: Refresh expands the playlist again through the
 * screen's PlaylistManager, which reads the feed anew.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPodcastScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio544320.class},
        });
    }

    @Rule
    public final TemporaryFolder media = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private final Class<? extends MivorioActivity> screen;
    private StubServer server;

    public AudioPodcastScreenTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        copyToFeed("track1.ogg");
        copyToFeed("track2.ogg");
        server = new StubServer(0, media.getRoot());
        bindable(AudioService.class, "com.mivorio.dev546104.app985602.audio.action.START");
        bindable(AudioCacheService.class, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void refreshExpandsThePodcastFeedAgainThroughThePlaylistManager() throws Exception {
        MivorioActivity activity = Robolectric.buildActivity(screen, new Intent(context, screen)).setup().get();
        runPlaylistManager();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // No saved playlist yet: the manager expands the four tracks and the feed's two files.
        assertEquals(4 + 2, list.getAdapter().getItemCount());

        copyToFeed("track3.ogg");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue("spinner", spinnerShown(activity.getWindow().getDecorView()));
        runPlaylistManager();

        assertEquals(4 + 3, list.getAdapter().getItemCount());
        assertEquals("track3", ((PlaylistAdapter) list.getAdapter()).getItem(6).title);
        assertFalse("spinner", spinnerShown(activity.getWindow().getDecorView()));
        assertEquals(PlaylistStatus.SAVED, PlaylistStatus.valueOf(context.getSharedPreferences(
                screen.getName() + ".PlaylistManager", 0).getString("STATUS", null)));
    }

    private void copyToFeed(String name) throws Exception {
        Files.copy(new File("stubs/media", name).toPath(), new File(media.getRoot(), name).toPath());
    }

    /** The device's part: binding the service creates it and hands over its binder. */
    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, context, type);
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /**
     * The device's part: runs the requests the screen started on its playlist manager, and those
     * that follow from the broadcasts. The track data names the stub server at its default port;
     * the manager reads it at the test's own.
     */
    private void runPlaylistManager() throws Exception {
        for (Intent intent = shadowOf(context).getNextStartedService(); intent != null;
                intent = shadowOf(context).getNextStartedService()) {
            if (!intent.getComponent().getClassName().equals(screen.getName() + "_PlaylistManager")) {
                continue;
            }
            IntentService manager = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent)
                    .create().get();
            final Resources resources = manager.getResources();
            ReflectionHelpers.setField(ContextWrapper.class, manager, "mBase", new ContextWrapper(manager.getBaseContext()) {
                @Override
                public Resources getResources() {
                    return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                        @Override
                        public String[] getStringArray(int id) {
                            String[] items = resources.getStringArray(id);
                            for (int i = 0; i < items.length; i++) {
                                items[i] = items[i].replace("localhost:" + StubServer.DEFAULT_PORT, "localhost:" + server.getPort());
                            }
                            return items;
                        }
                    };
                }
            });
            ReflectionHelpers.callInstanceMethod(IntentService.class, manager, "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** True when the refresh item's spinner, a plain ProgressBar unlike the seek bar, is shown. */
    private static boolean spinnerShown(View view) {
        if (!view.isShown()) {
            return false;
        }
        if (view.getClass() == ProgressBar.class) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
