/*
 * Drives the app the way a person at the launcher would. The launcher is set up and its view tree
 * printed. The list item whose text equals the screen property is clicked, and the activity that
 * click started is built. Audio screens first get their bound services and media info through
 * hostAudio. Then runStartedIntentServices drains the intent services the screen started, and the
 * screen is printed by print and saved by save. Everything runs on the test thread, with
 * main-looper idles between steps so that posted work lands before the next step reads the views.
 */
package com.mivorio.dev546104.app985602;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/**
 * Starts the app with Robolectric as the device: prints what the launcher shows and, given
 * -Dscreen=TITLE, opens that screen, prints what it shows and saves a picture of it as
 * target/TITLE.png. Run with: mvn -q test -Dtest=StartExample [-Dscreen="Website 743430"]
 * For an Audio screen it does the host's part, handing out the services the screen binds, and the
 * device's part, the media info of its tracks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // setupActivity takes the launcher through create, start, resume and visible, so its views
        // are laid out before printing.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        show(launcher);
        String screen = System.getProperty("screen");
        // With no property, or an empty one, only the launcher is printed.
        if (screen == null || screen.isEmpty()) {
            return;
        }
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // The item must be a String equal to the title. Every matching row is clicked, but
            // only the first started activity is taken below.
            if (screen.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // This pops the oldest started activity; null means no row matched or the click started
        // nothing.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (intent == null) {
            throw new IllegalArgumentException("No screen is titled " + screen);
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // Any activity whose simple name begins with "Audio" gets hosted. This happens before the
        // activity is built, so binds made during setup find their services.
        if (type.getSimpleName().startsWith("Audio")) {
            hostAudio(launcher, type.getSimpleName());
        }
        Activity opened = Robolectric.buildActivity(type, intent).setup().get();
        // Idling delivers service connections and other posted work before the intent services
        // run.
        ShadowLooper.idleMainLooper();
        runStartedIntentServices();
        show(opened);
        // The file is named after the title. FileOutputStream fails if the target folder does not
        // exist.
        save(opened, new File("target", screen + ".png"));
    }

    /**
     * The services the Audio screens bind are built and handed out, and every bundled asset and
     * every track URL of the screen is known to the player as two seconds of audio.
     */
    private static void hostAudio(Activity launcher, String screen) {
        String x = "com.mivorio.dev546104.app985602.";
        ScreenHost.bindable(AudioService.class, new Intent(x + "audio.action.START", null, launcher, AudioService.class));
        // AudioCacheService answers both its START action and a plain explicit intent, and both
        // are bound to the same instance.
        ScreenHost.bindable(AudioCacheService.class, new Intent(x + "AudioCache.action.START", null, launcher, AudioCacheService.class),
                new Intent(launcher, AudioCacheService.class));
        // The transform ignores the descriptor and offset and maps every descriptor data source to
        // the key "asset". Every asset opened by descriptor therefore shares the one media info
        // entry added next.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The first value is the duration in milliseconds (two seconds); the second is the
        // preparation delay (none).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // For a screen class AudioX this looks up the array resource "AudioX_track_files". A
        // missing array gives id 0, and then getStringArray throws Resources.NotFoundException.
        int files = launcher.getResources().getIdentifier(screen + "_track_files", "array", launcher.getPackageName());
        for (String file : launcher.getResources().getStringArray(files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
    }

    /**
     * The device's part: the intent services a screen starts, such as its playlist manager, run
     * until none is left. A podcast feed is read from the stub server at its default port, which
     * is started here unless it runs already.
     */
    private static void runStartedIntentServices() throws Exception {
        // Starts as null so the server is created only once an intent service is actually found,
        // and is stopped only if created here.
        StubServer server = null;
        try {
            // Services started while one is handled join the queue and are handled in a later
            // pass, until none is left.
            for (Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                    started != null; started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
                // Started services that are not IntentService subclasses are popped and dropped
                // without running.
                if (!IntentService.class.isAssignableFrom(Class.forName(started.getComponent().getClassName()))) {
                    continue;
                }
                if (server == null) {
                    try {
                        // A BindException means the port is taken, and another StubServer is taken
                        // to be there. server stays null, so the next intent service tries to
                        // start one again.
                        server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/media"));
                    } catch (BindException e) {
                        // one runs already
                    }
                }
                ScreenHost.handle(started);
                // Idling after each request lets results posted to the main thread reach the
                // screen before the next request.
                ShadowLooper.idleMainLooper();
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) throws Exception {
        // GONE and INVISIBLE views are both skipped, together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The order of these checks matters. AdapterView, RecyclerView and WebView are all
        // ViewGroups, so they are tested before the generic branch. That way lists print their
        // items, not their child views. A RecyclerView with any other adapter falls through to the
        // ViewGroup branch.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  - " + list.getItemAtPosition(i));
            }
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof PlaylistAdapter) {
            PlaylistAdapter tracks = (PlaylistAdapter) ((RecyclerView) view).getAdapter();
            for (int i = 0; i < tracks.getItemCount(); i++) {
                System.out.println("  - " + tracks.getItem(i).title + ": " + tracks.getItem(i).description);
            }
        } else if (view instanceof WebView) {
            // The shadow only records the last loaded URL; nothing is rendered, so a bundled
            // page's text is read from assets instead.
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("  page: " + url);
            String assets = "file:///android_asset/";
            if (url != null && url.startsWith(assets)) {
                try (InputStream in = view.getContext().getAssets().open(url.substring(assets.length()))) {
                    // The "\A" delimiter makes the whole stream one token; an empty file makes
                    // next() throw NoSuchElementException.
                    String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    // The head block is dropped, every tag becomes a space, and whitespace runs
                    // are collapsed. For example, "<p>Hi</p>\n<b>there</b>" prints as "Hi there".
                    System.out.println("  " + html.replaceAll("(?s)<head>.*</head>|<[^>]+>", " ")
                            .replaceAll("\\s+", " ").trim());
                }
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // TextViews with empty text are left out of the output.
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; a zero width or height makes createBitmap
        // throw IllegalArgumentException. Under NATIVE graphics mode, draw produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
