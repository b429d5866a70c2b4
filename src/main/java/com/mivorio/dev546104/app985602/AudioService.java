/*
 * Plays a playlist's tracks with one MediaPlayer that is rebuilt for every new track, driven by
 * start commands and by the screens through the binder. onStartCommand maps each action to play,
 * pause, stop or a move in the playlist. A PLAY for a playlist not yet held stores the wanted
 * index and fires the given load intent, and the managers' callbacks, posted to the main thread,
 * complete or cancel that wait. Every state change passes through setState, which mirrors it into
 * the playlist, toggles the foreground notification and broadcasts it.
 */
package com.mivorio.dev546104.app985602;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The player service. It plays the tracks of the playlist that the screens hand it, on the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions, and tells the screens what it does through local
 * broadcasts. While it plays it runs in the foreground, with a notification that reopens the
 * playlist's screen.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepareAsync until the prepared listener starts the track.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.mivorio.dev546104.app985602.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev546104.app985602.broadcast.";
    private static final String EXTRA = "com.mivorio.dev546104.app985602.extra.";
    private static final String CHANNEL = "audio_player";

    /** The running service, for the playlist managers' hand-overs; used on the main thread only. */
    private static AudioService instance;

    /**
     * Set to 0 by the screens with every playlist they hand over; the track to play comes with
     * PLAY as TRACK_INDEX.
     */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    /** The track in the player; null while stopped. */
    private AudioItem item;
    /** The id of the playlist that item was taken from. */
    private String itemPlaylistId;
    /** True when the track in the player comes from the network. */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Holds the title of the track last loaded, or empty when it has none; stop() does not clear
     * it.
     */
    private String nowPlayingText = "";

    /**
     * A PLAY for a playlist the service did not hold waits for that playlist to be loaded: these
     * are its playlist id and track index, and whether it still starts when the playlist arrives.
     */
    private String awaitedPlaylistId;
    private int awaitedIndex;
    private boolean autoResume;

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static playlist callbacks reach this service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; earlier versions post the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only while it still refers to this service, so a newer instance is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * PLAY plays the track at TRACK_INDEX of the playlist held; with the PLAYLIST_ID of another
     * playlist it sends PLAYLIST_LOAD_INTENT instead and plays once that playlist is loaded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the command does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the held playlist's current track plays, or track 0 when no
            // playlist is held.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Only an id that differs from the held playlist's waits; with no id, or the same id,
            // play() runs at once and does nothing if no playlist is held.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                awaitPlaylist(id, index, (PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // A track starts only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it, so interrupted playback is
        // not restarted.
        return START_NOT_STICKY;
    }

    /** Called by the playlist managers on their worker threads with each playlist they load. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread because the managers call from worker threads and the
        // service's fields are only used there.
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            if (service != null && service.isAwaited(loaded)) {
                // The wait is cleared first, so a second delivery of the same playlist does not
                // restart playback.
                service.autoResume = false;
                service.setPlaylist(loaded);
                service.play(service.awaitedIndex);
            }
        });
    }

    /**
     * Called by the playlist managers on their worker threads with the source of each playlist
     * they expand. The track index that a waiting PLAY names is one of the list before the
     * expansion, so that PLAY is dropped.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            if (service != null && service.isAwaited(source)) {
                // Only the wait is dropped; the playlist held and any playback stay as they are.
                service.autoResume = false;
            }
        });
    }

    private boolean isAwaited(Playlist arrived) {
        // Matches by id only, and only while a wait is live.
        return autoResume && arrived != null && arrived.id != null && arrived.id.equals(awaitedPlaylistId);
    }

    private void awaitPlaylist(String id, int index, PendingIntent loadIntent) {
        // Without a load intent the PLAY is dropped, and any earlier wait stays as it was.
        if (loadIntent == null) {
            return;
        }
        awaitedPlaylistId = id;
        awaitedIndex = index;
        autoResume = true;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent means the playlist will not arrive, so the wait ends.
            autoResume = false;
        }
    }

    /**
     * Plays the track at the index; a paused track of the same playlist is resumed. Assets play from
     * assets/&lt;folder&gt;/&lt;uri&gt;, other tracks from remoteSource.
     */
    private void play(int index) {
        // An index outside the playlist is ignored, and whatever is playing carries on.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem next = playlist.getItem(index);
        // Resumes only the same uri from the same playlist id; the same track reached through
        // another playlist starts over with a new player.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, next) && TextUtils.equals(playlist.id, itemPlaylistId)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Any earlier player, prepared or not, is released; a new one is built for each track.
        release();
        playlist.setCurrentIndex(index);
        item = next;
        itemPlaylistId = playlist.id;
        nowPlayingText = item.title != null ? item.title : "";
        // The track broadcasts go out before preparing, so the screens show the new title even if
        // it then fails.
        Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        send(text);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));

        player = new MediaPlayer();
        // Keeps the CPU awake during playback with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(mp -> {
            mp.start();
            setState(PlaybackState.Playing);
        });
        // At the end of a track the playlist chooses what follows; when it declines, playback
        // stops and the service ends.
        player.setOnCompletionListener(mp -> {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETION)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        });
        // Returning true marks the error handled, so the completion listener is not called
        // afterwards.
        player.setOnErrorListener((mp, what, extra) -> {
            fail();
            return true;
        });
        try {
            if (item.isAsset()) {
                // With folder "rock" and uri "a.mp3" this opens assets/rock/a.mp3; an empty folder
                // opens a.mp3 at the asset root.
                String path = playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                // The descriptor may be closed as soon as setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                streaming = false;
            } else {
                String source = remoteSource(item);
                player.setDataSource(source);
                // A cached copy is a local path, so it does not count as streaming; both http and
                // https URLs do.
                streaming = source.startsWith("http");
            }
        } catch (IOException | IllegalArgumentException e) {
            // fail() names the new track, since nowPlayingText was already set above.
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        // Preparing is asynchronous, so network tracks do not block the main thread; the prepared
        // listener starts playback.
        player.prepareAsync();
    }

    /**
     * Where a file or stream track plays from: the downloaded copy when the shared download cache
     * holds one, else its URL.
     */
    private String remoteSource(AudioItem item) {
        // Only the map registered as audio_cache.dat is consulted; with none registered, every
        // track plays from its uri.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        return cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : item.uri;
    }

    private void pause() {
        // Only a playing track pauses; while Preparing the command is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        item = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Stops, then tells the screens that the track could not be played. */
    private void fail() {
        // The title is read first so the message names the track that failed.
        String title = nowPlayingText;
        stop();
        Intent error = new Intent(BROADCAST + "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        send(error);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Every state goes to the playlist's rows and out as STATE_CHANGED; the service is in the
     * foreground only while it plays.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Called again on every Playing, which also refreshes the notification's title after a
            // track change.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            // Paused keeps the notification and drops only the foreground status; Stopped removes
            // the notification too.
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        send(intent);
    }

    /** A tap on the notification opens the screen whose class name is the playlist's id. */
    private Notification buildNotification() {
        // The playlist id must be an activity class name of this app. A playlist is always held
        // here, since only play() reaches Playing.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
                .setOngoing(true)
                .build();
    }

    private void send(Intent intent) {
        // Every broadcast of the service goes through here, so all carry the default category and
        // stay within the app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces only the reference: the current track keeps playing, and a later play() resumes
        // it only if the ids match.
        this.playlist = playlist;
    }

    /**
     * Whether a PLAY that waits for its playlist still starts it when the playlist arrives. The
     * screens clear it when they hand over a playlist, so their choice wins.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // False once the player is released, even though streaming keeps its last value.
        return player != null && streaming;
    }

    /** True while a track is in the player, prepared or not. */
    public boolean hasTrack() {
        return player != null;
    }

    /** The position in the track in milliseconds, or -1 when there is none. */
    public int getCurrentPosition() {
        // Only Playing and Paused have a prepared player; while Preparing, -1 is returned.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, or -1 when it is not known. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        // Ignored unless a prepared track is loaded. The broadcast carries the requested position,
        // not where the player lands.
        if (isPlaying() || isPaused()) {
            player.seekTo(milliseconds);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", milliseconds);
            send(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** The repeat mode of the playlist held, or OFF without one. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Stored on the playlist itself, so it travels with that playlist; without one, the
            // call does nothing.
            playlist.repeatMode = repeatMode;
        }
    }

    /** The shuffle mode of the playlist held, or SEQUENTIAL without one. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
