/*
 * Drives AudioService directly, without a screen, through playing, pausing, skipping, repeat
 * modes, the notification, remote and cached tracks, and a playlist that must be loaded first.
 * startService() makes every asset decode as two seconds of audio and registers a local receiver
 * that records each broadcast as a short string in heard. It then creates the service. Tests build
 * playlists in memory with playlist() and send commands through command(), which idles the main
 * looper so broadcasts and player callbacks have run before the assertions. stopService()
 * unregisters the receiver before destroying the service.
 */
package com.mivorio.dev546104.app985602;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The playlist id used by assets(), and the screen the notification is expected to reopen.
     */
    private static final String SCREEN = "com.mivorio.dev546104.app985602.Audio544181";
    private static final String BROADCAST = "com.mivorio.dev546104.app985602.broadcast.";
    private static final String EXTRA = "com.mivorio.dev546104.app985602.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /** The broadcasts heard: a state's name, or the action with the text it carries. */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Keeps only the part after the prefix, so "...broadcast.ERROR" becomes "ERROR".
            String action = intent.getAction().substring(BROADCAST.length());
            String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // A state change is recorded as the state alone, such as "Playing". Any other action
            // is followed by its text, such as "NOW_PLAYING_TEXT_CHANGED Two", or by its error
            // message when it has no text.
            heard.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE")
                    : action + (text != null ? " " + text : error != null ? " " + error : ""));
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void startService() {
        // The device's part: it decodes every bundled asset as two seconds of audio.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Only onCreate runs; nothing starts until command() calls onStartCommand.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void stopService() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
    }

    private static Playlist playlist(String id, Playlist.RepeatMode repeat, String type, String... files) {
        // The second argument is passed as it stands.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Audio544181/playlist_985602_546104_544181");
        expander.repeatMode = repeat;
        // The same titles fill both title arrays, so track 0 is "One" and track 1 is "Two".
        String[] titles = {"One", "Two"};
        String[] types = {type, type};
        return expander.expand(files, titles, titles, types).build();
    }

    private static Playlist assets(Playlist.RepeatMode repeat) {
        return playlist(SCREEN, repeat, "asset", "bundled_1.ogg", "bundled_2.ogg");
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves the extra out, for commands that act on the current track.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        // Flags are 0 and the start id is 1.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playingAnAssetGoesPreparingThenPlayingWithItsTitle() {
        service.setPlaylist(assets(Playlist.RepeatMode.OFF));

        command(service.getPlayAction(), 1);

        // The new text and track change come first, then the player states follow as it prepares
        // and starts.
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED Two", "TRACK_CHANGED", "Preparing", "Playing"), heard);
        assertEquals("Two", service.getNowPlayingText());
        // The 2000 ms come from the media info set in startService().
        assertEquals(2000, service.getDuration());
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);
    }

    @Test
    public void theNotificationReopensThePlaylistsScreen() {
        service.setPlaylist(assets(Playlist.RepeatMode.OFF));

        command(service.getPlayAction(), 0);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(SCREEN, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumesAndNextAndPreviousFollowTheRepeatMode() {
        service.setPlaylist(assets(Playlist.RepeatMode.OFF));
        // Playback starts here, and heard is cleared so only what follows is checked.
        command(service.getPlayAction(), 0);
        heard.clear();

        command(service.getPauseAction(), -1);
        command(service.getPlayAction(), 0);
        command(service.getPreviousAction(), -1);
        // Playing the paused track resumes it without Preparing, and Previous on the first track
        // with repeat OFF sends nothing.
        assertEquals(asList("Paused", "Playing"), heard);

        command(service.getNextAction(), -1);
        command(service.getNextAction(), -1);
        // With repeat OFF, a second Next on the last track stays on "Two".
        assertEquals("Two", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, Next wraps from the last track to the first, and Previous wraps back.
        command(service.getNextAction(), -1);
        assertEquals("One", service.getCurrentItem().title);
        command(service.getPreviousAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);
    }

    @Test
    public void aPausedTrackIsNotResumedForAnotherPlaylistsTrackOfTheSameFileName() {
        service.setPlaylist(assets(Playlist.RepeatMode.OFF));
        command(service.getPlayAction(), 0);
        command(service.getPauseAction(), -1);
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(
                "com.mivorio.dev546104.app985602.Audio544289", "Audio544289/playlist_985602_546104_544289");
        // The other playlist's only track has the same file name as the paused track.
        String[] files = {"bundled_1.ogg"};
        Playlist second = other.expand(files, files, files, new String[] {"asset"}).build();
        heard.clear();

        service.setPlaylist(second);
        command(service.getPlayAction(), 0);

        // A full start sequence is heard instead of a resume. The title is the file name because
        // the files array also serves as titles.
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED bundled_1.ogg", "TRACK_CHANGED", "Preparing", "Playing"), heard);
        assertSame(second.getItem(0), service.getCurrentItem());
    }

    @Test
    public void theEndOfATrackRepeatsItOrPlaysTheNextOrStops() {
        Playlist playlist = assets(Playlist.RepeatMode.ONE_TRACK);
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        heard.clear();

        // 2100 ms is just past the 2000 ms track end. ONE_TRACK starts "One" again, repeating the
        // start sequence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED One", "TRACK_CHANGED", "Preparing", "Playing"), heard);

        // The mode is changed on the same Playlist object the service holds, and the service reads
        // it when the track ends.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // When the last track ends with repeat OFF, playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());
    }

    @Test
    public void stopEndsPlaybackAndTheForeground() {
        service.setPlaylist(assets(Playlist.RepeatMode.OFF));
        command(service.getPlayAction(), 0);

        command(service.getStopAction(), -1);

        assertEquals("Stopped", heard.get(heard.size() - 1));
        assertFalse(service.hasTrack());
        // With no track, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aRemoteTrackPlaysFromItsUrlOrItsDownloadAndOneThatCannotBeOpenedIsAnError() {
        String url = "http://localhost/media/track1.ogg";
        String gone = "http://localhost/media/gone.ogg";
        // The URL decodes as two seconds of audio, while "gone" makes the player throw an
        // IOException.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("Not found"));
        service.setPlaylist(playlist(SCREEN, Playlist.RepeatMode.OFF, "file", url, gone));

        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && service.isStreaming());

        // Marks the URL cached; its local path gets media info, so once the map is registered the
        // service plays the download instead of streaming.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setCached(url, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(url)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioCacheService.registerCache("audio_cache.dat", cache);
        command(service.getPlayAction(), 0);
        // The registration is undone at once, so later tests start without this map.
        AudioCacheService.registerCache("audio_cache.dat", null);
        assertTrue(service.isPlaying() && !service.isStreaming());

        heard.clear();
        command(service.getPlayAction(), 1);
        // A track that cannot be opened stops playback and reports the error with its title.
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED Two", "TRACK_CHANGED", "Stopped", "ERROR Unable to play Two"), heard);
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItAndPlaysOnceItArrives() {
        Intent load = Audio544181_PlaylistManager.loadIntent(context, "Audio544181_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", SCREEN)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));

        // The service does not hold this playlist, so it sends the load intent and defers playing.
        service.onStartCommand(play, 0, 1);
        assertTrue(load.filterEquals(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));

        // A playlist with a different id does not fulfil the pending play, so nothing is heard.
        AudioService.onPlaylistLoaded(playlist("com.mivorio.dev546104.app985602.Audio544320",
                Playlist.RepeatMode.OFF, "asset", "bundled_1.ogg", "bundled_2.ogg"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());

        Playlist loaded = assets(Playlist.RepeatMode.OFF);
        // A playlist with the matching id is taken and plays the requested track index 1, "Two".
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
