/*
 * Shows a playlist in a RecyclerView with a control bar that drives a bound AudioService, while
 * CacheRefreshTask reconciles the per-track states of a bound AudioCacheService. The list is
 * either built directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio544291_PlaylistManager, which hands it over through a static slot and answers with local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop undoes this, so the controls follow playback only in between. Shuffle and
 * repeat modes live in shared preferences and are pushed into both playlists. Context menu entries
 * set ringtones after permission steps, share a track, or open a track-info dialog.
 */
package com.mivorio.dev546104.app985602;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio544291 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean enabledFlag = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Chooses how the playlist is obtained. When true, the list goes through
     * Audio544291_PlaylistManager: it is loaded, expanded, saved in onStop and reloaded in
     * onRestart. When false, onCreate builds it directly from the resource arrays. The value is
     * saved in the instance state, so a recreation keeps the same route.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item whose action view is expanded while an expansion runs. It is null
     * before the menu is built and whenever needRefreshAction has removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that was made while refreshItem was still null.
     * onCreateOptionsMenu replays it once the item exists, and hideRefreshAction drops it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable
     * and is saved in the instance state.
     */
    private boolean needRefreshAction;
    // Track info dialog
    View trackInfoView;
    /**
     * True while the track-info dialog (id 2) should be filled. The dialog's OK button or a cancel
     * clears it. When it is restored as true, onCreate requests a playlist load with a maximum age
     * of zero.
     */
    boolean showingTrackInfo;
    // Track info dialog data
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState reads it from the ScrollView
     * and onPrepareDialog reapplies it; it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    // Compared against a track URL before fetching its metadata; stored in the activity instance state.
    volatile String lastBadUrl;
    // Item whose info is to be fetched
    AudioItem pendingItem;
    // Background task to fetch metadata
    ExpandPlaylistTask pendingTask;
    private boolean resumedFlag;
    // Attached service used to control playback
    private AudioService audioService;
    /**
     * Doubles as the registration flag: onStart registers only while it is null, and onStop
     * unregisters it and sets it back to null. ringtoneReceiver and playlistReceiver follow the
     * same rule.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when cacheConnection connects. While it is null, isCachedFileAvailable reports false and
     * the download and delete menu actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart and again on connection; onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;
    // Playlist shown in the list
    private Playlist playlist;
    private CacheController pendingPlaylistSource;
    /**
     * The reconciliation task started by each cache connection; onStop cancels it so it stops
     * walking the playlist.
     */
    private CacheRefreshTask cacheTask;

    /**
     * The toolbar swatch colour, painted behind the music controls in onToolbarSwatchReady.
     */
    private int toolbarColor;

    protected LinearLayoutManager mLayoutManager;
    protected RecyclerView recyclerView;
    /**
     * Carry a ringtone request across the permission dialogs, the system write-settings screen and
     * the permission callback. The code is 1 for ringtone, 2 for notification sound and 3 for
     * alarm, and the index is the list position. -1 in both means nothing is pending, and every
     * path that finishes or refuses the request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Resource id of the app label, looked up once in onCreate; share text falls back to this
     * label when a track gives no description.
     */
    int appLabelRes = -1;

    /**
     * A single Toast reused by showToast, so repeated mode taps replace the text on screen instead
     * of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Both are overwritten by applyThemeColors. activeColor tints the transport buttons, the times
     * and the title, and marks a shuffle or repeat mode that is on; inactiveColor marks one that
     * is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * These views are looked up lazily by the setters below. onStop nulls seekBar and titleView,
     * and playTrack nulls titleView, so the next lookup and title refresh start afresh.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * serviceBinding is set before bindService, and serviceBound when the connection arrives.
     * onStart and playTrack bind only when both are false; onStop unbinds if either is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * All four context-menu actions start enabled. Each flag both adds its menu entry and gates
     * its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean blinkVisible = false;
    /**
     * Makes the current time blink while playback is paused: each run flips the view between
     * visible and invisible. It does nothing until currentTimeView has been looked up.
     * showStatusText stops it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Main-thread handler used to post dialog changes, so they run after the current callback,
     * such as onPrepareDialog, has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time label from the service once a second. It re-posts itself
     * only while the service reports playing, so the chain ends on its own after a pause or stop.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state and compared with the no_track string to decide whether a new title
     * may replace it.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * refreshList and onServiceConnected first has both a playlist and the service acts on it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, refreshList and onServiceConnected start track 0 if the service is free; onCreate
     * sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Returns "audio_event": the lower-cased word Audio with an _event suffix.
     */
    private static String getEventName( ) {
        String appTitle = "Audio".toLowerCase();
        return appTitle + "_event";
    }

    /**
     * Only the fully mounted state counts. A read-only mount or a removed card returns false, and
     * setRingtone then refuses.
     */
    private static boolean isExternalStorageMounted( ) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The save intent carries only the file name; the list itself travels through the manager's
     * static current-playlist slot, so that slot is set before the service starts.
     */
    private void savePlaylist( ) {
        Intent intent = new Intent(Audio544291_PlaylistManager.ACTION_SAVE_PLAYLIST, null, this, Audio544291_PlaylistManager.class);
        // Loading, expanding and saving all name this same file, so a saved list is the one the
        // next load reads.
        intent.putExtra(Audio544291_PlaylistManager.EXTRA_FILENAME, "Audio544291_playlist.json");
        Audio544291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file with a maximum age in milliseconds. onCreate
     * passes 0 while track info is being shown or fetched and one day otherwise; onRestart passes
     * one day. A failed load comes back as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(Audio544291_PlaylistManager.ACTION_LOAD_PLAYLIST, null, this, Audio544291_PlaylistManager.class);
        intent.putExtra(Audio544291_PlaylistManager.EXTRA_FILENAME, "Audio544291_playlist.json");
        intent.putExtra(Audio544291_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * The flag is set first so the request survives when the menu is not built yet. If refreshItem
     * already exists, the flag is cleared again and the action view is expanded at once.
     */
    private void showRefreshAction( ) {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the progress view and drops any request still waiting for the menu.
     */
    private void hideRefreshAction( ) {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with an empty playlist that carries the title, the automatic folder mode,
     * the current modes and an id equal to this class name, which is the same id the direct build
     * in onCreate uses. The manager expands it from the four resource arrays and saves it. It
     * answers with PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and progress is shown until
     * then.
     */
    private void expandPlaylist( ) {
        Intent intent = new Intent(Audio544291_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio544291_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.title = "Audio544291/playlist_985602_546104_544291";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio544291_PlaylistManager.setCurrentPlaylist(builder.build());
        // Files, titles, descriptions and types come from the same four arrays that onCreate reads
        // for a plain playlist.
        intent.putExtra(Audio544291_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio544291_track_files);
        intent.putExtra(Audio544291_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio544291_track_titles);
        intent.putExtra(Audio544291_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio544291_track_descriptions);
        intent.putExtra(Audio544291_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio544291_track_types);
        intent.putExtra(Audio544291_PlaylistManager.EXTRA_FILENAME, "Audio544291_playlist.json");
        intent.putExtra(Audio544291_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes, separate from the
     * activity-private preferences that saveListPosition uses.
     */
    private SharedPreferences getPrefs( ) {
        return getSharedPreferences("com.mivorio.dev546104.app985602.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode( ) {
        // 1. read repeat mode from shared prefs, if it exists
        // 2. else if playlist is not null, get repeat mode from playlist
        // 3. else if service is not null, get repeat mode from service
        // 4. else repeat is off
        Playlist.RepeatMode mode = readRepeatPref();
        // readRepeatPref defaults a missing key to OFF, so it always returns a mode when
        // getSharedPreferences returns preferences. The playlist, service and OFF fallbacks
        // therefore run only when that call returns null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     * Only setRepeatMode writes this key, always with mode.name().
     */
    private Playlist.RepeatMode readRepeatPref( ) {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Works like readRepeatPref for the PLAYLIST_MODE key, defaulting to SEQUENTIAL; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode readShuffleMode( ) {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode( ) {
        // 1. read shuffle mode from shared prefs, if it exists
        // 2. else if playlist is not null, get shuffle mode from playlist
        // 3. else if service is not null, get shuffle mode from service
        // 4. else play sequentially
        Playlist.ShuffleMode mode = readShuffleMode();
        // As in getRepeatMode, the fallbacks run only when getSharedPreferences returns null,
        // since a missing key already yields SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns at once while recyclerView is null. Otherwise it builds the adapter on the first
     * call and only swaps its playlist afterwards, then carries out any early track choice or
     * refresh request.
     */
    private void refreshList( ) {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio544291));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the position saveListPosition stored, after the adapter has its data.
        restoreListPosition();
        // If user selected track before list was ready and list just turned up, switch to selected track
        if (playlist != null && audioService != null) {
            // Needs both the list and the service. While the service is unbound,
            // onServiceConnected carries out the same request instead.
            if (autoPlayTrack >= 0) {
                final boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
                // An early track choice is only carried out when the service is stopped, or paused
                // on a different list. autoPlayTrack is cleared either way, so the choice is used
                // once.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    // Example: with autoPlayTrack at 3 and the service stopped, track 3 plays.
                    // With the service playing this same list, track 3 is skipped, but the request
                    // is still cleared below.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With neither an early choice nor a refresh request, nothing more is done and
                // pendingRefresh is left as it is.
                if (!pendingRefresh) {
                    return;
                }
                final boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Selects the index in the local list first so the rows show it, then takes the item from the
     * adapter; with no adapter, no item or no service, nothing starts. The playlist is handed to
     * the service, and the play action is started with the index as an extra. recyclerView must
     * already be set by onCreate.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Tell the service to play the item
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Dropping the cached title view makes the next updateControls take the service's
            // now-playing text.
            titleView = null;
            // Stay bound to the service
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Null never counts as new. A url equal to lastBadUrl is not fetched, and onPrepareDialog
     * shows the plain info at once instead.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Needs the cache service bound and a non-empty file name. The path comes from the cache
     * service, and the file must exist on disk.
     */
    private boolean isCachedFileAvailable(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getPath(filename)).exists();
    }

    /*
     * type: 1=ringtone 2=notification 4=alarm
     */
    private void setRingtone(int position, int type) {
        // Checks run in order, and each failure shows a toast and returns: storage mounted,
        // playlist present, valid index, not a live stream and, for ringtones only, a phone radio.
        // SetRingtoneService does the work, using the item, the playlist folder and the type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An out-of-range position yields no item, and the could-not-get-item toast is shown.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are allowed without a phone radio; only the
                // ringtone type is refused.
                if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_ITEM", item);
                setIntent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports that there is
     * no radio.
     */
    private boolean isCellularAvailable( ) {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the first fully visible row in the activity-private preferences, together with the
     * player state and the current track. The row is 0 when none is fully visible, because
     * findFirstCompletelyVisibleItemPosition returns -1, for example on an empty list. commit
     * writes synchronously. Nothing is stored before mLayoutManager exists.
     */
    private void saveListPosition( ) {
        int position = 0;
        if (mLayoutManager != null) {
            position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = null;
            if (prefs != null) {
                editor = prefs.edit();
            }
            if (editor != null)
            {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Only listIndex is read back, defaulting to 0, and scrolling also needs mLayoutManager.
     */
    private void restoreListPosition( ) {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The list position is saved on every pause, so a later refresh or recreation can scroll back
     * to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        resumedFlag = false;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives in the saved state even
     * when the title view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Returns the seek bar and label to the start without touching the service.
     */
    private void resetProgress( ) {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A value of -1 means no accent colour. activeColor then comes from the toolbar theme's text
     * colour, or keeps its earlier value when the theme attribute is absent. inactiveColor is
     * derived from activeColor through the same toolbar theme. Transport buttons, title and times
     * take activeColor; the shuffle and repeat indicators take inactiveColor until
     * updateShuffleIcon and updateRepeatIcon tint them by mode.
     */
    private void applyThemeColors(int lightAccentColor) {
        if (lightAccentColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
            }
        } else {
            activeColor = lightAccentColor;
        }
        inactiveColor = activeColor;
        int actionIconThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (actionIconThemeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, actionIconThemeRes), activeColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * The service's playing state counts only when the service holds this list; otherwise play is
     * shown. When both buttons exist, exactly one of them is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean fPlaying = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (fPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (fPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turning shuffle on only recolours the current drawable. Every other mode restores the
     * shuffle drawable in the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reorders the local list at once. The service list also gets the mode, but
     * it is reshuffled only when its order differs from the local one or there is no local list.
     * When both fields hold the same object, as after onServiceConnected adopts the service list,
     * that list is shuffled once. The mode is then stored, and a non-empty message is shown; menu
     * choices pass null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, CharSequence message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) ) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the repeat drawable, both in the
     * active colour. OFF and any other value use the repeat drawable in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the local list, the icon and the REPEAT_MODE
     * preference, so that all of them agree and getRepeatMode reads the mode back from
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, CharSequence message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the getters, so stored preferences win over the modes the lists hold.
     */
    private void updateModeIcons( ) {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(CharSequence message) {
        if (message !=  null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds share text: the title, followed in parentheses by whichever of album, artist and year
     * exist; remote items then add their uri. Example: title Song, no album, artist Band and year
     * 1999 give "Song (Band, 1999)". A track with no title falls back to its uri, and with neither
     * the result is empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean fAlbum = album != null && album.length() > 0;
                boolean fArtist = artist != null && artist.length() > 0;
                boolean fYear = year != null && year.length() > 0;
                if (fAlbum || fArtist || fYear) {
                    String details = title + " (";
                    if (fAlbum) {
                        details = details + album;
                        if (fArtist) {
                            details += ", " + artist;
                        }
                        if (fYear) {
                            details += ", " + year;
                        }
                    } else if (fArtist) {
                        details += artist;
                        if (fYear) {
                            details += ", " + year;
                        }
                    } else if (fYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        // An empty description stays empty, so the callers name the app instead.
        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    /**
     * Before API 23 writing system settings needs no run-time grant, so this returns true there.
     */
    private boolean canWriteSettings( ) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Keeps the request in the pending fields and asks the user. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * The negative button, any other button or a back press drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app985602"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * When storage writing is already granted, the ringtone is set at once and the request
     * cleared. Otherwise a rationale dialog asks first, or the system prompt appears directly;
     * both end in onRequestPermissionsResult with the same request code.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored code, which still equals requestCode because the
                                // dialog was shown from this same call.
                                ActivityCompat.requestPermissions(Audio544291.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
            // Any other code sets nothing but still clears the request.
            switch (requestCode) {
                case 1:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission. The track index is taken from
     * pendingTrackIndex, which was stored when the request began. A denial only clears the
     * request, and other codes go to the base activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed on to the base activity.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument; a back press
     * reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener responseListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, responseListener).setNegativeButton(android.R.string.cancel, responseListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Looks up the seek bar anew on every call. When the service holds this list, the bar is
     * enabled and filled from the service, the progress updater starts if the track is playing,
     * and a seek listener is installed. Otherwise the bar, times and title return to their empty
     * state, blinking stops and the rows are redrawn, so no row shows as current.
     */
    private void updateControls( ) {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view is not yet looked up
                    // or the shown text is empty or no_track. Other text, such as an error, stays
                    // until a state change replaces it.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second refresh chain in progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service holds this list;
                // progress set from code does not feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fFromUser) {
                        if (fFromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stopping the blinker here keeps a paused track's blinking from carrying on into
                // the empty state.
                showStatusText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Stops blinking and leaves the current time visible.
    private void showStatusText( ) {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking( ) {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * True whenever the service's playlist matches this one, whatever its playback state: playing,
     * paused and stopped all count.
     */
    private boolean isPlayingCurrent( )
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the playlist field itself, so the isEqualTo test below compares the service
        // list with this same list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index recovery only runs when the service holds a different list that still
                // matches newPlaylist. An equal list keeps its own index, and a non-matching list
                // makes the method return without handing newPlaylist to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // If the current track is out of range or a different track, attempt to locate it
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        // Example: the service list says index 4, but the service now plays a
                        // different item. That item is looked up in newPlaylist, first by item and
                        // then by uri, and if it is found at 7, 7 becomes the new current index. A
                        // miss gives -1, which is not a valid index, so the current index is left
                        // unchanged.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Copies the service's playback state onto newPlaylist before handing it over. This
                // happens even when the lists are equal, so the list rows reflect whether the track
                // is playing, paused or stopped.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0, as on every hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, marks it bound and refreshes the
        // controls; a paused track on this list starts the blinking.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)(((ServiceBinder)service).serviceRef.get());
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same list? Update with incoming list
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's object means both sides share one list, so index
                        // and state changes made by the service show in the rows without another
                        // hand-over.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A missing or empty service list gets this one. A non-empty service list that
                    // does not match is left alone, and so is the local list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay requests that arrived before the binding are handled here; playTrack
                // now finds the service bound and starts at once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Icons are refreshed last, after the playlists may have been replaced.
            updateModeIcons();
        }

        // Only the bound flag drops; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Switches the cache service to the shared cache file, merges this activity's own cache
        // file into it, then starts a new CacheRefreshTask. Each connection starts one task, and
        // onStop cancels the latest one.
        @Override
        public void onServiceConnected(ComponentName className, IBinder ibinder) {
            cacheService = (AudioCacheService)(((ServiceBinder)ibinder).serviceRef.get());
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio544291_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio544291.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingPlaylistSource = null;
        }
    };

    /**
     * A swatch of -1 leaves the controls' background alone. toolbarRgb goes to applyThemeColors,
     * where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int toolbarRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;
            final LinearLayout viewGroup = (LinearLayout)findViewById(R.id.music_controls);
            if (viewGroup != null) {
                viewGroup.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarRgb);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app985602.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist, stamp it with the stored modes, hand it to the service, and refresh the list and
     * icons. Only LOADED saves the list again and refreshes the controls, and only EXPANDED hides
     * the progress view. NOT_LOADED falls back to expanding from resources, SAVED needs nothing,
     * and ERROR hides progress after an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio544291_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Worked out against the old playlist, before it is replaced. It is true when the
                // service has no list or holds the old one, and the new list is then handed over
                // below even if syncServicePlaylist returned early because the new list does not
                // match.
                boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio544291_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes from preferences override whatever the loaded file held, so the user's
                    // latest choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Saving right after loading writes the list back with the stamped modes.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // A paused track on this list starts blinking again after the reload.
                    if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if (Audio544291_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // With no usable saved list, the list is built from the resource arrays through
                // the manager, which answers later with EXPANDED.
                expandPlaylist();
            }
            else if (Audio544291_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio544291_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager had no playlist to give.
                hideRefreshAction();
            }
            else if (!Audio544291_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)
                    && Audio544291_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // The status name is converted with valueOf, which throws for a name that is not a
                // PlaylistStatus; only ERROR_EXPANDING changes anything here.
                String statusName = intent.getStringExtra(Audio544291_PlaylistManager.EXTRA_STATUS);
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the service's local broadcasts, but only while the service holds this playlist, so
     * playback of another list leaves these controls alone. STATE_CHANGED updates buttons, title,
     * progress and blinking, then redraws the rows; the other actions update the position, the
     * title or the error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, so pause shows
                        // while the track loads.
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showStatusText();
                        // A real title is blanked when playback stops; the no_track text is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing reruns updateControls, which also restarts the progress chain
                        // and reinstalls the seek listener.
                        updateControls();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The progress chain ends on its own once isPlaying is false, and the
                        // blinker then marks the paused time.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // The rows are redrawn after each state change, so the playing row's marking
                    // follows the service.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev546104.app985602.extra.SEEK_POSITION", 0);
                    // The position comes from the extra, and is 0 when the extra is absent.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While playback is stopped, any other text becomes
                // an empty title unless no_track is showing. Example: stopped with Song showing,
                // the new text Next sets ""; stopped with no_track showing, Next is shown.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            }
            else if (!"com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app985602.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no handling here. An ERROR shows its message in the title
                // line when the message is present.
                String errorText = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's playlist, services and flags through
     * the activity field, which must be set before execute. It returns whether any cache entry
     * changed, and onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        Audio544291 activity;

        @Override
        protected Object doInBackground(Object... none) {
            boolean refreshFlag = false;
            // The whole pass is skipped until both the playlist and the cache service exist.
            if (activity.playlist != null && activity.cacheService != null) {
                // A file counts as cached only while caching is enabled. With caching off, every
                // cached flag is cleared and every downloaded entry is reset to NONE.
                boolean fileRequired = CachePrefs.isCachingEnabled();
                boolean autoQueue = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchesService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, comparing against the empty item makes
                    // sameTrack false for every row.
                    AudioItem currentServiceTrack = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.matches(currentServiceTrack);
                            // Entries are reconciled with the disk. A cached flag is cleared when
                            // its file is missing or caching is off. A DOWNLOADED entry without
                            // the flag becomes cached if its file is there, and NONE otherwise.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(fileRequired && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        refreshFlag = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        if (fileRequired && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        refreshFlag = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.status;
                                // Queued entries start downloading when auto-download is on,
                                // except live streams and items that cannot be downloaded.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Example: row A is marked PLAYING while the service now plays
                                    // row B, so A becomes STOPPED.
                                    if (!matchesService || !sameTrack) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        refreshFlag = true;
                                    }
                                }
                            }
                            // Runs whether or not the url had an entry. The service's current
                            // track is marked STREAMING or PLAYING while it plays and PAUSED while
                            // paused; a stopped track is left alone.
                            if (matchesService && sameTrack) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.cacheService.setItemStatus(url, state);
                                    refreshFlag = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the disk reconciliation runs, and
                    // playback states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(fileRequired && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        refreshFlag = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        if (fileRequired && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        refreshFlag = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return refreshFlag;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean that doInBackground returned.
            boolean refresh = ((Boolean)result).booleanValue();
            if (!this.isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean isToolbarEnabled( ) {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics( ) {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor( ) {
        return false;
    }

    /**
     * The static checker decides from this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable( ) {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics( ) {
        return getString(R.string.Audio544291_activity_title);
    }

    @Override
    protected boolean isDetailActivity( ) {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray( ) {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView( ) {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint( )
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows track info in an inflated view, kept in trackInfoView for onPrepareDialog;
     * its OK button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog for the fetch; its cancel stops the task and removes the dialog, so a later
     * showDialog(3) builds a fresh one. Other ids go to the base activity.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
                String fetchingInfoMessage = getString(R.string.getting_track_info);
                trackInfoProgressDialog.setMessage(fetchingInfoMessage);
                trackInfoProgressDialog.setIndeterminate(true);
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel after showTrackInfo has cleared pendingTask leaves the dialog
                        // alone; showTrackInfo's posted step removes it instead.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = trackInfoProgressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Only the three RingtoneManager types have names, and any other value throws
     * IllegalArgumentException; callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return ringtoneTypeName;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2, it copies the info fields into
     * the view, hiding each optional section together with its heading and divider when the field
     * is null or empty. For dialog 3, it starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The view is filled only while the dialog is meant to be showing and its view has
                // been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A missing or empty title shows the track_has_no_title string.
                    if (textView != null) {
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    // Artist info
                    View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
                    // The artist, album, year, Shoutcast and description sections follow the same
                    // rule: heading, divider line and text are all shown for a non-empty value and
                    // all hidden otherwise. fillTrackInfo always sets artist, album and year to
                    // empty, so those three stay hidden after a fetch.
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitleView != null) {
                            artistTitleView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitleView != null) {
                            artistTitleView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album info
                    View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitleView != null) {
                            albumTitleView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitleView != null) {
                            albumTitleView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year info
                    View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitleView != null) {
                            yearTitleView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitleView != null) {
                            yearTitleView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitleView != null) {
                            shoutcastTitleView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitleView != null) {
                            shoutcastTitleView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Scroll to saved position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout has measured the new
                            // description text.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the metadata fetch for pendingItem when it is prepared. Without
                // an item, the dialog is removed and an error toast shown.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams fetch Shoutcast metadata unless their uri is null or equals the
                    // last bad one; in that case the info is shown at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        // Only fetch stream metadata for URLs not known to be bad
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            TrackDownloadListener downloadListener = new TrackDownloadListener(this, item);
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(downloadListener);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            // ResultData.empty() makes fillTrackInfo use the plain title and an
                            // empty Shoutcast section.
                            showTrackInfo(item, ResultData.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        final TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, item);
                        // An asset is opened through the AssetManager and its descriptor passed to
                        // AssetMetadataTask; any other item passes its uri to FileTrackInfoTask.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                            pendingTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when there is
                                // one, for example a folder of "music" and a url of "a.mp3" give
                                // "music/a.mp3". A playlist still loading after a recreation has
                                // none, and the asset can't be opened.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                // A failed open clears the fetch, so the progress dialog's cancel
                                // has no task left to stop.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                // The title and description are shown instead, posted so
                                // it runs after onPrepareDialog has returned.
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(trackInfoCallback);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        // Posted for the same reason: the error step runs after onPrepareDialog
                        // has returned.
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Loads the content ad into its layout when the base activity signals the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the control bar into its stub, wires the buttons to onClick, sets up the list,
     * restores the dialog and title state, reads the autoplay request, then picks the playlist
     * source. While the manager is idle, an expandable playlist is requested from it and a plain
     * one is built here. While the manager is busy, nothing is requested and the broadcast that
     * ends its work delivers the list. Volume stream, ad, rotation and theme colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio544291_activity_title);
        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip layout passes for them.
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppIconUtils.getLabelRes(this);
        }
        boolean fShowDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // fShowDialog records that a fetch was under way when the state was saved; it is used
            // below to choose the load age.
            if (pendingItem != null) {
                fShowDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // While the manager is already loading or expanding, no new request is made; its finishing
        // broadcast reaches the receiver registered in onStart.
        if (!Audio544291_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio544291_track_types, R.array.Audio544291_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long cacheTimeout;
                // A maximum age of 0 is passed while track info is showing or being fetched, and
                // one day otherwise.
                if (showingTrackInfo || fShowDialog) {
                    cacheTimeout = 0L;
                } else {
                    cacheTimeout = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(cacheTimeout);
            }
            else {
                // A plain playlist is built synchronously here with the same title, folder mode,
                // modes and id that expandPlaylist gives the manager, and is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.title = "Audio544291/playlist_985602_546104_544291";
                builder = builder.fromResources(this, R.array.Audio544291_track_files,
                        R.array.Audio544291_track_titles, R.array.Audio544291_track_descriptions,
                        R.array.Audio544291_track_types);
                builder.folderMode = Playlist.FolderMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start, expandability is worked out here; after a recreation the saved
            // values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio544291_track_types, R.array.Audio544291_track_files);
            }
            if (Audio544291_PlaylistManager.isExpanding(this)) {
                // Progress is shown now only if an expansion, not a load, is running.
                showRefreshAction();
            }
        }
        // The hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Play hands this list to the service and starts it at the list's current index, or at 0
     * without a list; pause and stop send the service's actions. None of the three does anything
     * without a bound service. Previous and next go to the service only when it holds this list;
     * otherwise they just move the local current index and redraw. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio544291.this, audioService.getClass());
                    int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", pos);
                    startIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Audio544291.this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(), null, Audio544291.this, audioService.getClass()));
                        }
                    } else {
                        if (id == R.id.prev) {
                            if (isPlayingCurrent()) {
                                startService(new Intent(audioService.getPreviousAction(), null, Audio544291.this, audioService.getClass()));
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(Audio544291.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingCurrent()) {
                                    startService(new Intent(audioService.getNextAction(), null, Audio544291.this, audioService.getClass()));
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(Audio544291.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode mode = getShuffleMode();
                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        mode = Playlist.ShuffleMode.SHUFFLE;
                                        setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode mode = getRepeatMode();
                                        switch (mode) {
                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With metadata, the title gains a blank line and the stream's song title, and the Shoutcast
     * section lists status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Without metadata, the plain title and an empty section are used. Artist, album and year are
     * always emptied, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ResultData metaData) {
        String statusInfoText;
        if (metaData != null && metaData != ResultData.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metaData.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metaData.getSongTitle() : item.title;
            String statusString = getString(metaData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            statusInfoText = statusString + lineSeparator +
                    getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, metaData.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, metaData.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, metaData.bitrate);
        } else {
            trackInfoTitle = item.title;
            statusInfoText = "";
        }
        trackInfoShoutcast = statusInfoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once, so a later cancel of the progress dialog has no task to
     * stop. It then posts the switch from dialog 3 to dialog 2 to the main-thread handler; dialog
     * 2's onPrepareDialog reads the filled fields and starts at the top.
     */
    void showTrackInfo(final AudioItem item, final ResultData data) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    // The three steps the track-info helpers run between removing dialog 3 and showing dialog 2.
    static void clearTrackInfo(Audio544291 audio) {
        // Leaves all six fields null. onPrepareDialog shows them like empty values: the no-title
        // text, with every optional section hidden.
        audio.trackInfoTitle = audio.trackInfoAlbum = audio.trackInfoArtist = null;
        audio.trackInfoYear = audio.trackInfoShoutcast = audio.trackInfoDescription = null;
    }

    static void resetTrackInfoScroll(Audio544291 audio) {
        audio.trackInfoScrollY = 0;
    }

    // Marks the fetch finished, as showTrackInfo does.
    static void finishTrackInfoFetch(Audio544291 audio) {
        audio.pendingTask = null;
        audio.pendingItem = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance( ) {
        resumedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request code 50 is the return from the write-settings screen that
     * requestWriteSettingsPermission opened. resultCode is not consulted; the permission is
     * checked directly, and when it is granted the stored request continues to the storage
     * permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1  &&  pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Share is pinned to the action bar with its icon when enabled, and removed otherwise. The
     * refresh item is kept only while needRefreshAction holds, and a progress request made before
     * the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat choices need a playlist. Shuffle choices are applied and still passed to the base
     * activity, because handled stays false for them. goto_current_track only shows a toast. Share
     * prefers the service's now-playing text plus a remote uri, then the local current track, then
     * the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String playText = "";
                // Example: service text Song and a remote item at uri u give the listening_to text
                // for Song, then a space and u.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playText.length() > 0) {
                            playText += " ";
                        }
                        playText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service that has a track, the local current track is described,
                    // but only if the list has a current index.
                    playText = describeTrack(playlist.getCurrentItem());
                }
                if (playText.length() == 0) {
                    playText = getString(R.string.listening_to, AppIconUtils.getLabel(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so refreshList scrolls back to it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio544291.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the submenu entries that match the current modes; a repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem currentItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int currentId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        currentId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem currentItem = repeatModeSubMenu.findItem(currentId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status re-expands from
     * resources, SAVED loads the file with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart( ) {
        super.onRestart();
        if (playlistExpandable == true) {
            AdManager.refresh();
            final PlaylistStatus expandStatus = Audio544291_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expandStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the playback service unless it is bound or binding, starts and binds the cache
     * service, and registers the three receivers with the local broadcast manager, so only this
     * process's broadcasts arrive. It then refreshes the controls, which show the empty state
     * until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound  &&  !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.mivorio.dev546104.app985602.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // START only keeps the cache service started, so a download outlives this screen.
            final Intent cacheIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService's return value becomes the flag, so a refused bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter receiverFilters = new IntentFilter("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED");
            receiverFilters.addAction("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilters.addAction("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED");
            receiverFilters.addAction("com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED");
            receiverFilters.addAction("com.mivorio.dev546104.app985602.broadcast.ERROR");
            receiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, receiverFilters);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter receiverFilters = new IntentFilter("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_SET");
            receiverFilters.addAction("com.mivorio.dev546104.app985602.SetRingtoneService.ERROR");
            receiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilters);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter receiverFilters = new IntentFilter(Audio544291_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            receiverFilters.addAction(Audio544291_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            receiverFilters.addAction(Audio544291_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            receiverFilters.addAction(Audio544291_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            receiverFilters.addAction(Audio544291_PlaylistManager.BROADCAST_ERROR);
            receiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilters);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers. It then drops the cached
     * title and seek bar views, so the next updateControls looks them up again, and hides refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio544291_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy( ) {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blinking would go on toggling the views of the destroyed activity.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * The pending item is saved only while a fetch runs, and the scroll only while the info dialog
     * shows; otherwise onCreate reads the scroll as its default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the list position as its item id and the action as its group: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. The ringtone entry also
     * needs a phone radio. An invalid position gets an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularAvailable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list position set in onCreateContextMenu, and -1 goes to the base
     * activity. Groups 1 to 3 first make sure system settings can be written, then go on to the
     * storage permission. Every group listed here reports the event as handled, even when its
     * action does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled == true) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled == true) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled == true) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled == true) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String playedTrackDescription = describeTrack(audioItem);
                                // An empty description falls back to the app label, as the share
                                // menu item does.
                                String playText = (playedTrackDescription.length() > 0) ? playedTrackDescription : getString(R.string.listening_to, AppIconUtils.getLabel(this, appLabelRes));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The fetch itself starts when onPrepareDialog prepares dialog 3.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads a track and plays it afterwards. The play intent is wrapped in a
                // PendingIntent for the cache service, together with a PendingIntent that loads
                // the saved playlist file. Separate request codes from IdGenerator keep the two
                // pending intents from being matched to each other.
                case 11: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev546104.app985602.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_MANAGER_PREFIX", Audio544291_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app985602.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio544291_PlaylistManager.createLoadIntent(this, "Audio544291_playlist.json");
                            playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoplayPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayPendingIntent);
                                }
                                else {
                                    final Intent serviceIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // The same download, without autoplay.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both groups simply play the track at this position.
                case 14:
                case 15: {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act only when the service is on this playlist and
                        // the position is its current track.
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // Rewind: for the service's current track on this list, it seeks to 0 and also
                // resets the stored progress. For any other track, only the stored progress is
                // reset, and only with a bound cache service. The rows are redrawn when either
                // happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean changed = false;
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed == true) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the track's cached copy, either directly or through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                            else {
                                cacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Groups not listed here go to the base activity.
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
}
