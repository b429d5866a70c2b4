/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent chooses the path by action. A load
 * reads a file through a PlaylistLoader and checks its age, an expand builds a full track list
 * from string-array resources through a PlaylistExpander, and a save writes the current playlist
 * through a loader. Every status change goes into a volatile field and into shared preferences, so
 * the static readStatus helpers can answer for other components. A successful load or expand
 * replaces the static current playlist, which expand and save then read, while cancel intents are
 * caught on the main thread in onStartCommand.
 */
package com.mivorio.dev546104.app985602;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio544311_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app985602.Audio544311.PlaylistManager.action.CANCEL";

    /**
     * Set by a cancel intent on the main thread and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so every later load or expand in the same service instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can cancel
     * the expander the worker is using. The field keeps the last expander after its work ends.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Replaced by each load and each save, for the same cross-thread cancelling as the expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Shared across service instances. It is set by successful load and expand broadcasts or by
     * setCurrentPlaylist, and it is read as the input to expand and save.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value committed to shared preferences; broadcastError and
     * broadcastNotLoaded copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio544311_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audio544311_PlaylistManager() {
        super("Audio544311_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist; an intent without that extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio544311_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. A failed load
     * sets ERROR_LOADING; a cancelled one leaves the status at LOADING, as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading so a cancel that arrives mid-load reaches this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            Playlist playlist;
            long age;
            // The time is sampled before load, so time spent loading is not counted toward the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // A cancelled load sets no status here; onHandleIntent then sees the cancelled
                // loader and records CANCELLED_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                playlist = null;
            } else {
                age = now - loader.timestamp;
                // A positive max age rejects both old files and future timestamps. With the
                // default of 86,400,000 ms, a file stamped 90,000,000 ms before now gives age
                // 90,000,000 and STALE, and a stamp 5 ms ahead gives age -5 and STALE too. Zero or
                // a negative max age skips the check.
                if (maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    // FRESH is recorded only after build returns, and the audio service is
                    // notified after that.
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty name, fails at once with ERROR_SAVING and an error
        // broadcast carrying whatever name was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy, which checks the status, does
        // not mark this save's loader cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is committed before the broadcast, so receivers that read the status see the
            // result.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the persisted status, so it works from any context without reaching this service. The
     * value is the last one committed and stays until a later setStatus overwrites it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * True only for LOADING or EXPANDING; every end state, including CANCELLED_LOADING and STALE,
     * gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        // With no stored status this returns UNKNOWN. A stored string that is not a PlaylistStatus
        // name makes valueOf throw IllegalArgumentException.
        return preferences != null
                && preferences.contains(PREF_KEY_STATUS) ?
                PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()))
                : status;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before the caller goes on to
        // broadcast.
        editor.commit();
    }

    private void setStatus(PlaylistStatus status) {
        // The status field is assigned only here, so the field and the stored preference always
        // change together.
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    /**
     * The prefix to use for actions and broadcasts created by this class.
     */

    public static String getActionPrefix() {
        // The BROADCAST_ constants already start with LOCAL_PREFIX, so each broadcast action
        // equals this prefix plus broadcast.NAME, and each ACTION_ constant equals it plus
        // action.NAME.
        return ACTION_PREFIX + LOCAL_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast helper depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left unmarked. Otherwise a loader still pending or running
        // is marked CANCELLED directly, and a live expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age is MILLI_SECONDS_PER_DAY.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLI_SECONDS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over the load result, even when a playlist was returned. The
                // flag, the loader, or an expander still in the field from an earlier cancelled
                // expand each turn this into CANCELLED_LOADING.
                if (cancelled
                        || ((loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is read before expanding so the error broadcasts below can name the
                // playlist.
                final String playlistId = playlist.id;
                // Each array-id extra is 0 when the intent lacks it.
                final int trackLocationsResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null one still reads the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename)
                        ? false
                        : intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A service that is already cancelled skips expansion and reports
                // CANCELLED_EXPANDING at once.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs so a cancel intent can reach it.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] trackLocations = resources
                                    .getStringArray(trackLocationsResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            // Carry the playlist's details over before building the full track list.
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.expand(
                                    trackLocations, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel that lands during expand wins over a built playlist.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // The status is set before the expanded broadcast. broadcastExpanded makes the
                    // new playlist current before any save, so a chained save writes the expanded
                    // list under the intent's filename.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        broadcastExpanded(filename, expandedPlaylist);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current, as set by the last successful load or
                // expand or by setCurrentPlaylist.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * The status name comes from the field, so callers set the failure status first. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastExpanded(String filename, Playlist playlist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The new playlist becomes current before the broadcast is sent, so a receiver that calls
        // getCurrentPlaylist gets it; only its id travels in the intent.
        currentPlaylist = playlist;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent loadErrorIntent = new Intent();
        loadErrorIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
        loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status may be STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a cancelled load.
        loadErrorIntent.putExtra(EXTRA_STATUS, status.name());
        loadErrorIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadErrorIntent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expand, the loaded playlist is made current before sending, and the intent
            // carries the filename and id, not the playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives, while onHandleIntent would see it only after the running request; the
            // worker checks the flags set here.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with intents still queued,
                // and onDestroy then runs its own cancel checks.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The prefix to use for actions and broadcasts for this project.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev546104.app985602.";

    /**
     * The prefix to use for actions and broadcasts created by this class.
     */
    private static final String LOCAL_PREFIX = "Audio544311.PlaylistManager.";

    /**
     * Name of the shared preferences used by this class.
     */
    private static final String PREF_FILENAME = ACTION_PREFIX + "Audio544311.PlaylistManager";

    /**
     * The shared preference key for status of the last operation.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Intent string constants.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + LOCAL_PREFIX
            + "action.LOAD";

    static final String ACTION_EXPAND = ACTION_PREFIX + LOCAL_PREFIX
            + "action.EXPAND";

    static final String ACTION_SAVE = ACTION_PREFIX + LOCAL_PREFIX
            + "action.SAVE";

    public static final String BROADCAST_ERROR = LOCAL_PREFIX
            + "broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_LOADED = LOCAL_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = LOCAL_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = LOCAL_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_EXPANDED = LOCAL_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    static final String EXTRA_FILES_RES_ID = ACTION_PREFIX
            + "PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX
            + "PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX
            + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX
            + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = ACTION_PREFIX
            + "PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS = ACTION_PREFIX
            + "PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = ACTION_PREFIX
            + "PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX
            + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX
            + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, small enough for the int arithmetic done before widening
     * to long.
     */
    static final long MILLI_SECONDS_PER_DAY = 24 * 60 * 60 * 1000;
}
