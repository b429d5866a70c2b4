/*
 * Runs the audio list screen. It builds or loads the track playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback by sending action intents to AudioService,
 * mirroring the service's state in the seek bar, time labels, title and play/pause buttons.
 * onStart binds AudioService and AudioCacheService and registers three local receivers; onStop
 * saves an expandable playlist, cancels the cache sync, unbinds and unregisters, so live updates
 * arrive only between those calls. Playlists either come straight from resource arrays or arrive
 * asynchronously as Audio544302_PlaylistManager broadcasts, and every arrival is merged with what
 * the service already plays. Shuffle and repeat choices persist in a private preference file and
 * win over playlist or service values.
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

/**
 * Audio player screen with a track list and playback controls.
 */
public class Audio544302 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    private static boolean defaultFlag = true;
    /**
     * Determines whether parent activity is reachable
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Track list. Every lookup of its adapter casts to PlaylistAdapter, and refreshPlaylistView
     * installs one the first time a playlist is shown. CacheSyncTask reaches it through its
     * activity field.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained in onCreate. onStart registers the three receivers on it and onStop removes them,
     * so broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Broadcast receiver for playlist load and expansion
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, cleared in onPause
     */
    private boolean retainingConfig;
    /**
     * Whether the track resources must be expanded by Audio544302_PlaylistManager rather than
     * built in place. It decides whether onStop saves the playlist and whether onRestart reloads
     * it, and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Track to play once both a playlist and the service exist, taken from the AutoPlayTrack
     * launch extra; -1 means none. Whichever of onServiceConnected or refreshPlaylistView gets
     * there first consumes it and resets it to -1. While it is -1, autoPlayPending asks for track
     * 0 instead.
     */
    private int autoPlayTrack = -1;
    /**
     * Created anew on each cache service connection, so onStop can cancel the sync that the last
     * binding started.
     */
    private CacheSyncTask cacheTask;
    /**
     * Playlist shown in the list. After the service connects, it may be replaced by the service's
     * own instance when the two match, so both then share the current index and modes.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Texts of the track info dialog. showTrackInfo fills them, onPrepareDialog shows a heading,
     * divider and text for each non-empty one, and they are carried through recreation in the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState while the
     * dialog shows, restored in onCreate and applied after layout in onPrepareDialog;
     * showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it. When it is
     * restored as true, onCreate asks for a playlist reload with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose information is being fetched. A non-null value is what makes onPrepareDialog
     * start a fetch for the progress dialog. It is saved as a Parcelable, so the progress dialog's
     * preparation after recreation can start the fetch again. It is cleared once results are shown
     * or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo and finishTrackInfoFetch.
     */
    ExpandPlaylistTask trackInfoTask;
    /**
     * URL compared by isNewUrl: a live stream whose URI equals it gets an empty result instead of
     * a new fetch. Being volatile, a write on another thread is seen by main-thread checks. It is
     * kept across recreation.
     */
    volatile String lastBadUrl;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Label resource of the application, -1 until onCreate reads it. AppIconUtils.getLabel falls
     * back to the package manager label when this is not positive, and that label gives the share
     * text when a track yields none.
     */
    int appLabelResId = -1;
    /**
     * Ringtone request held while the user passes through the settings screen or the permission
     * dialogs: the permission code (1 to 3) and the playlist index. -1 marks nothing pending, and
     * each cancel, denial and completion resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, skip, title and time views and for active shuffle or repeat
     * indicators. applyToolbarTheme replaces it from the toolbar theme or the swatch color.
     */
    private int activeColor = 0xDfffffff;
    /**
     * Tint for the shuffle and repeat indicators when off. It is derived from the toolbar theme
     * and activeColor, or equals activeColor when the theme gives no toolbar style.
     */
    private int inactiveColor = 0xDfffffff;
    private int toolbarColor;
    /**
     * Together with serviceBinding, this keeps onStart and playTrackAt from binding twice and lets
     * onStop unbind while a connection is still pending. onServiceDisconnected clears only this
     * flag.
     */
    private boolean serviceBound = false; // Is service bound even if paused or stopped?
    private boolean serviceBinding = false; // Is service in process of binding?
    /**
     * Feature switches for the context menu. Each one gates both adding its entry in
     * onCreateContextMenu and acting on it in onContextItemSelected; the ringtone entry also needs
     * telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action in the options menu as a bar action with its icon; when false the
     * item is removed.
     */
    private boolean showShareMenu = true;
    /**
     * Visibility the next blink tick applies to the current time label. Each tick flips it, so the
     * label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper, the main
     * thread. showTrackInfo and the error paths of the progress dialog run their UI work through
     * it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Receives the AudioService binding. On connect it refreshes the player views, resumes
     * blinking for a paused track of this playlist, reconciles this screen's playlist with the
     * service's, runs any pending auto play and repaints the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder holds a reference to the service instance. The steps below check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are reconciled, so it first shows what the
            // service was already playing.
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // When the service has a non-empty playlist matching this one, its instance is adopted
            // here and in the adapter. When its playlist is missing or empty, this playlist is
            // handed to it. When it plays a different non-empty playlist, neither side changes. In
            // the first two cases startIndex goes to 0 and auto resume is turned off.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();

                if (playingPlaylist != null &&
                        playingPlaylist.size() != 0) {
                    if (playlist.matches(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track wins over the request for track 0. Both are consumed, so a
                // later reconnection doesn't replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are read through getShuffleMode and getRepeatMode, so the saved
            // preferences win over what the service reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding, prepares the service's cache state and starts a
     * CacheSyncTask that reconciles the playlist's items with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The sync task is created only after switchTo and loadAndMerge have been called, so
            // it works on the state those calls leave.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio544302_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio544302.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTracker = null;
        }
    };
    private AudioService audioService;
    private CacheController cacheTracker;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Tick of the pause blink: it flips the current time label between visible and invisible. It
     * is started when the service pauses on this playlist and stopped by stopStatusBlink and
     * onDestroy.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Toggle the blink state for next time
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress tick posted on the seek bar every 1000 ms. It reschedules itself only while the
     * service is playing, so it ends on pause or stop, once onStop clears seekBar, or once
     * onDestroy clears audioService. A position of -1 means none, and the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;

                // Get the position
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the song title for sharing
     * @param item Song to build title from
     * @return String representation of playing song
     */
    private String buildNowPlayingText(AudioItem item) {
        // With a title, any non-empty album, artist and year are appended in brackets in that
        // order, joined by a comma and a space; remote tracks then get their URI after a space.
        // Without a title, the URI alone is used. An empty result stays empty rather than being
        // wrapped in listening_to, so callers can fall back to the app label. Example: title T,
        // empty album, artist B and year Y give "T (B, Y)", and for a remote track "T (B, Y) "
        // followed by the URI.
        String nowPlaying = "";
        String album;
        String artist;
        String year;
        String delim;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;

        if (item != null) {
            String title;
            String path;

            title = item.title;
            if (title != null && title.length() > 0) {
                delim = ", ";

                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = ((album != null) && (album.length() > 0));
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += (delim + artist);
                        }

                        if (hasYear) {
                            details += (delim + year);
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += (delim + year);
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                if (item.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    nowPlaying = title;
                }
            }
            else {
                path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Starts playing a specified track from the playlist
     * @param index The track number to start playing at
     */
    private void playTrackAt(int index) {
        // The current index is set on this playlist even when no adapter or service exists, so the
        // selection stays until playback can start.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter rather than the playlist. With no adapter item or no
        // service, nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            Intent startItIntent;

            // The service receives the playlist before the start intent, so the TRACK_INDEX extra
            // refers to this playlist's entries.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            startItIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Tell the playlist which file to play
            startItIntent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", index);

            startService(startItIntent);

            // Dropping the cached title view makes refreshPlayerUi treat the title as unset and
            // fetch the new now-playing text instead of keeping the old track's title.
            trackTitleView = null;

            // When not bound yet, binding with the same intent delivers onServiceConnected, which
            // refreshes the UI. When already bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startItIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Initiates playing the track under the cursor
     * @param position 0-based index of the track to be played
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shows a dialog box with information about the track
     * @param item AudioItem to use
     * @param result ResultData to use
     */
    void showTrackInfo(final AudioItem item, final ResultData result) {
        // The fetch is marked finished first. Cancelling the progress dialog afterwards then finds
        // no task, and the saved state no longer holds a pending item.
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            // All dialog work is posted to the handler, so this method can be called from a task
            // callback on any thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StringBuilder metadata = new StringBuilder();

                    // Clear the progress dialog
                    removeDialog(DIALOG_PROGRESS);

                    // Show the results
                    if (result == null || result == ResultData.empty()) {
                        // ResultData.empty() is compared by reference, so only that shared
                        // instance or null counts as no result. The dialog then shows just the
                        // item title and no metadata.
                        trackInfoTitle = item.title;
                        metadata.setLength(0);
                    }
                    else {
                        String newline = System.getProperty("line.separator");

                        // Merge title with description (if any)
                        if (result.getSongTitle().length() > 0) {
                            // The song title from the result goes under the item title after a
                            // blank line, using the platform line separator.
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Load metadata such as listener counts.
                        metadata.append(
                                getString(result.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline));
                        metadata.append(newline);

                        metadata.append(
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners));
                        metadata.append(newline);

                        metadata.append(
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners));
                        metadata.append(newline);

                        metadata.append(
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners));
                        metadata.append(newline);

                        metadata.append(
                                getString(R.string.metadata_bitrate,
                                        result.bitrate));
                    }

                    // The stream metadata goes in the Shoutcast row. Artist, album and year are
                    // blanked so onPrepareDialog hides their rows, and the scroll starts at the
                    // top.
                    trackInfoShoutcast = metadata.toString();
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // The first showDialog creates the dialog through onCreateDialog, and every
                    // showing goes through onPrepareDialog, which copies the fields above into the
                    // view. The fields must therefore be set before this call.
                    showDialog(DIALOG_TRACK_INFO);

                    Audio544302.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track info fields before new values are filled in
     */
    void clearTrackInfo() {
        // Nulling every text makes onPrepareDialog hide each optional row and fall back to the
        // no-title text. The scroll and the showing flag stay as they are.
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * Starts the track info dialog scrolled to the top
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Marks the track info fetch finished
     */
    void finishTrackInfoFetch() {
        // Same effect as the start of showTrackInfo: with no task the progress dialog's cancel
        // does nothing, and with no item the saved state holds no fetch to restart.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Shows either the play or the pause button
     * @param active True if the button's state should be "playing"
     */
    private void updatePlayPauseButtons(boolean active) {
        // Playing counts only when the service plays this screen's playlist. Exactly one of the
        // two buttons is visible, the pause button while playing. The views are looked up lazily
        // and may be missing.
        boolean playing = active && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param path URL to check
     * @return true if the path differs from the last bad URL
     */
    private boolean isNewUrl(String path) {
        // A null path counts as not new, so a live stream without a URI goes straight to an empty
        // result. Example: with lastBadUrl null, path "x" gives true; a path equal to lastBadUrl
        // gives false.
        return (path != null && !path.equals(lastBadUrl));
    }

    /**
     * Tells whether the cache holds an existing file with the given name
     * @param fileName name of the cached file
     */
    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name. Otherwise the cache
        // service turns the name into a path and the file's existence is checked.
        return audioCacheService != null &&
                fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getPath(fileName)).exists();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so each caller switches on the button value.
        // Dismissing with back goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and reused, so each message replaces the
            // text of the previous one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Request write_settings permission before invoking the setup ringtone UI
     * @param permissionCode
     * @param trackIndex
     */
    private void requestWriteSettingsThenSetRingtone(int permissionCode, int trackIndex) {
        // The request is stored before the dialog appears, because the rest of the flow returns
        // through onActivityResult, which reads these fields to continue.
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system write-settings screen for this package. The result
                        // arrives under SET_RINGTONE_REQUEST_WRITE_SETTINGS in onActivityResult,
                        // which checks again and goes on to the storage step. The package in the
                        // URI has to be the application id for the screen to show this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app985602"));
                        startActivityForResult(intent, SET_RINGTONE_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    // Cancel, and any button other than OK, drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // User cancellation of dialog
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * Request write external storage permission then invoke ringtone UI
     * @param permissionCode
     * @param trackIndex
     */
    private void requestStorageThenSetRingtone(int permissionCode, int trackIndex) {
        // Second step of setting a sound. Without the storage permission it asks for it, first
        // explaining in a dialog when the platform wants a rationale, and otherwise asking
        // directly. The permission code serves as the request code, so onRequestPermissionsResult
        // can tell the three sound types apart. With the permission already granted, it sets the
        // sound at once and clears the pending request.
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog path requests with pendingPermissionCode, which was just set to
                // permissionCode, so both paths use the same request code.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show system dialog to request permission from user
                                ActivityCompat.requestPermissions(Audio544302.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // User cancellation of dialog
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, dialogListener, cancelListener);
            }
            else {
                // Just ask for permission without a rationale
                ActivityCompat.
                        requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionCode);
            }
        }
        else {
            // Have the permissions, go ahead and create the ringtone
            switch (permissionCode) {
                // Codes 1 to 3 map to the ringtone, notification and alarm types. Any other code
                // sets nothing but still clears the pending request.
                case SET_RINGTONE_REQUEST_WRITE_RINGTONE: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SET_RINGTONE_REQUEST_WRITE_NOTIFICATION: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SET_RINGTONE_REQUEST_WRITE_ALARM: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private static String getAnalyticsEventName() {
        String name = "Audio";

        return name.toLowerCase() + "_event";
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // the callers here pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    /**
     * Creates a ringtone based upon the specified track
     * @param trackIndex The 0-based track index within the playlist
     * @param ringtoneType The TYPE_xxx constant for RingtoneManager
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Checks run in this order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and telephony for the ringtone type only. The first failure shows a
        // long toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Live streams can't become sounds; the message names the sound type through
                    // getRingtoneTypeLabel.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the type. Its outcome comes back as a local broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode value) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;

            // SEQUENTIAL restores the shuffle icon in the inactive color, and SHUFFLE keeps the
            // current icon in the active color. Any other value falls back to the inactive look
            // and returns early.
            switch (value) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode value) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;

            // OFF and ALL_TRACKS both show the plain repeat icon and differ only in inactive
            // versus active color. ONE_TRACK switches to the repeat-one icon.
            switch (value) {
                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // This playlist is shuffled in place when shuffle is turned on; turning it off only
        // records the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        else {
            playingPlaylist = null;
        }

        // The service's playlist is shuffled only when its order differs from this one. After
        // onServiceConnected adopts the service's instance, both are the same object, so the
        // shuffle above already covered it and it isn't shuffled twice.
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true)) {
                playingPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The choice is written synchronously with commit to the screen's preference file, which
        // getShuffleMode reads first on every later call.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Options menu paths pass null and so show no toast; the indicator button passes a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat goes to the service and to this playlist separately; when the service plays the
        // same instance, both writes land on one object.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing. refreshPlayerUi and the receivers
        // compare it with no_track, and the instance state saves it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void applyToolbarTheme(int color) {
        // -1 means no color was given. The active color then comes from the text color of the
        // toolbar theme, or stays as it was when the theme has none. The inactive color starts
        // equal to it and is derived from the theme when one exists.
        if (color == -1) {
            int resId;

            resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                resId = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                this.activeColor = resId;
            }
        }
        else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;

        int resId;
        resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), this.activeColor);
        }

        // Playback controls and texts take the active color, and shuffle and repeat start
        // inactive; updateShuffleIndicator and updateRepeatIndicator repaint those two from the
        // current modes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    private SharedPreferences getAppPrefs() {
        // Named file holding the shuffle and repeat modes. The list position uses the activity's
        // own preferences from getPreferences instead.
        return getSharedPreferences("com.mivorio.dev546104.app985602.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;

        // loadRepeatMode returns OFF when the key is absent, so the playlist and service fallbacks
        // are reached only when no preferences object comes back.
        repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that isn't a
            // constant; an absent key yields SEQUENTIAL.
            return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        return null;
    }

    private void restoreListScroll() {
        SharedPreferences prefs;

        // The index saved by saveListState, defaulting to 0, is scrolled to after the adapter is
        // set.
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex;

            listIndex = prefs.getInt(PREF_LIST_STATE_INDEX, 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex;
            SharedPreferences prefs;
            int completeItem;

            // The first completely visible row is stored, and NO_POSITION, as with an empty list,
            // stores 0. When a playlist exists, its player state and current track are written
            // alongside.
            completeItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (completeItem == RecyclerView.NO_POSITION) ? 0 : completeItem;

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_STATE_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_LIST_STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_LIST_STATE_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both a service and a playlist exist and this playlist matches the
        // service's.
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }
        return false;
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    // Called by setRingtoneFromTrack()
    private boolean hasTelephony() {
        TelephonyManager telephonyManager;

        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports
        // none, which hides the ringtone entry and refuses the ringtone type.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Read-only mounts and every other state count as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh action animation if and when it is ready to do so
     * @see #stopRefreshAnimation()
     */
    private void startRefreshAnimation() {
        // Before onCreateOptionsMenu has created the refresh item, the request waits in
        // startProgressWhenReady. onCreateOptionsMenu honors that flag, and the instance state
        // carries it across recreation.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh action animation
     * @see #startRefreshAnimation()
     */
    private void stopRefreshAnimation() {
        // The deferred request is cleared as well, so a menu created later doesn't start the
        // animation.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service
     */
    private void refreshPlayerUi() {
        String text;

        // The seek bar is looked up again on each call because onStop clears it; without it
        // nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service plays this screen's playlist. Otherwise
            // everything resets to a stopped look with the no_track title, and the list is
            // redrawn.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                // The seek bar's maximum is the track duration, in the same units as the positions
                // given to setProgress and seekTo.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    int position;
                    seekBar.setMax(duration);

                    // The title is replaced only when it is unset or shows no_track, so an error
                    // message or status already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    // A position of -1 means none and shows 0:00; the same holds for a duration of
                    // -1 below.
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTime(text);

                    // Progress ticks start only while playing, so a paused track keeps its last
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // When the seek bar is adjusted, seek the audio service
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the thumb either way.
                        if (fromUser && Audio544302.this.audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                Audio544302.this.audioService.seekTo(progress);
                            }
                            Audio544302.this.setCurrentTime(TimeFormatter.format(progress));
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Brings the given playlist in line with the one the audio service is playing
     * and hands it to the service.
     */
    private void mergePlayingState(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded playlist. When the service has a playlist,
        // the loaded one gets the service's current track and playback state. It is then handed to
        // the service with startIndex 0.
        if (audioService != null && loadedPlaylist != null) {
            Playlist playlistOnDeck = audioService.getPlaylist();
            if (playlistOnDeck != null) {
                Playlist.prepare();
                // When the service holds a playlist equal to this screen's, the index step is
                // skipped. When it holds one that doesn't match the loaded playlist, the method
                // returns and the service keeps its own.
                if (!playlistOnDeck.isEqualTo(playlist)) {
                    if (!playlistOnDeck.matches(loadedPlaylist)) {
                        return;
                    }

                    // The service playlist's index is kept only when its item is the one the
                    // service is playing. Otherwise the playing item is looked up in the loaded
                    // playlist, first as an item and then by URI. Example: index 3 holds the
                    // playing item, so 3 is used; if it doesn't and the item sits at 5 in the
                    // loaded list, 5 is used; with no playing item, -1.
                    int currentIndex = playlistOnDeck.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(playlistOnDeck.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // Invalid indexes, -1 included, leave the loaded playlist's index as it was.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied in whether or not the index changed.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist yet, which hands the loaded one over
            // directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Synchronizes the cache state of the playlist items with the
     * audio service and the cache service in the background.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose fields the task reads directly from its background thread; it must be set
         * before execute.
         */
        Audio544302 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist onDeckPlaylist = activity.playlist;
            boolean modified = false;

            if (onDeckPlaylist != null && activity.audioCacheService != null) {
                // The cache preferences are read once per run, so a change during the run is seen
                // only on the next connection.
                boolean retainDownloads = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Cache states are tied to the player only when the service plays this
                    // playlist. When it doesn't, no item gets a live state, and any item marked
                    // playing or streaming is set to STOPPED.
                    boolean mergePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = mergePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // Each pass checks isCancelled, so a cancel from onStop ends the loop between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean sameAudio = audioItem.matches(currentItem);

                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem item = activity.audioCacheService.getItem(path);

                                // A cached item keeps its flag only when downloads are retained
                                // and its file still exists; otherwise the flag is cleared.
                                if (item.cached) {
                                    if (!(retainDownloads && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        modified = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (retainDownloads && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = item.status;
                                // With auto download on, a queued item starts downloading if it is
                                // downloadable and not a live stream. Items marked playing or
                                // streaming that aren't the one the service plays are set to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!mergePlaylist || !sameAudio)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The playing item gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. When it is neither, the item is left
                            // unchanged.
                            if (mergePlaylist && sameAudio) {
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(path, playingState);
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the cached flag and the downloaded state are
                    // reconciled, by the same rules as above. An item needing no change is skipped
                    // and doesn't count as modified.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String path = audioItem.uri;

                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem item = activity.audioCacheService.getItem(path);

                                if (item.cached) {
                                    if (retainDownloads && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                }
                                else {
                                    if (item.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (retainDownloads && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to a Boolean for onPostExecute.
            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            // The list is redrawn only for a run that finished and changed something.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                // Reload list to reflect updated download information
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent;

        // The playlist passes to the manager through setCurrentPlaylist before the save action is
        // started with the playlist file name.
        intent = new Intent(Audio544302_PlaylistManager.ACTION_SAVE, null,
                this, Audio544302_PlaylistManager.class);
        intent.putExtra(Audio544302_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);

        Audio544302_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the current time flashing; it flashes only while paused
     */
    private void stopStatusBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();

            // Be sure the view is visible once the flashing stops
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Non static (inner) receiver for setting ringtone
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
     * Non static (inner) receiver for cache service broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This receiver is listening for a response from the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            // A saved playlist was loaded. It replaces this screen's playlist, gets the saved
            // modes, is merged with the service's playing state, is shown and saved back, is
            // handed to the service when needed, and the player UI is refreshed.
            if (Audio544302_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                Playlist loadedPlaylist;
                boolean playerReinitializationNeeded = true;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Evaluated before playlist is replaced: the service is re-initialized only when
                // it exists and either has no playlist or one that matches the old playlist. &&
                // binds tighter than ||, so a null service alone skips it.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playerReinitializationNeeded = false;
                }

                // Modes are read before the switch so the new playlist inherits the saved ones.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio544302_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlayingState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist to cache now. This can be loaded up later.
                    savePlaylist();

                    // mergePlayingState may already have handed the playlist over; this repeats
                    // the handover in the case decided above.
                    if (playerReinitializationNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if (Audio544302_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion, which answers
                // with the expanded broadcast.
                expandPlaylist();
            }
            else if (Audio544302_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                Playlist loadedPlaylist;
                boolean playerReinitializationNeeded = true;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playerReinitializationNeeded = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio544302_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The expanded playlist is handled like a loaded one, except that it isn't
                    // saved here, because expandPlaylist asks the manager to save after expanding.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlayingState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerReinitializationNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if (!Audio544302_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)
                    && Audio544302_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                String statusText;

                // Errors carry a PlaylistStatus name, and valueOf throws for an unknown name. Only
                // ERROR_EXPANDING stops the refresh animation.
                statusText = intent.getStringExtra(Audio544302_PlaylistManager.EXTRA_STATUS);
                if (statusText != null) {
                    PlaylistStatus status;

                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // expandPlaylist() resulted in an error
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Non static (inner) receiver for player service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's playlist, which also
            // covers a missing service.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED".equals(action)) {

                // Enum.valueOf throws NullPointerException when the state extra is missing, so the
                // service has to send it with every state broadcast.
                String stateText = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.STATE");

                intent.getIntExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped zeroes the progress and shows play. A real title is blanked so a
                    // stopped track doesn't keep it, while a no_track title is left.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopStatusBlink();

                        // The following clears the status text and prevents it from
                        // being displayed (alternating with the track title) in the future.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing does a full refresh, which also starts the progress ticks.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    }

                    // Paused shows play and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The list is redrawn after every state change so its rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;

                    // The position goes to the seek bar and the label directly; a missing extra
                    // gives 0.
                    position = intent.getIntExtra("com.mivorio.dev546104.app985602.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.NOW_PLAYING_TEXT");

                // New text is blanked when the service is stopped and a real title is shown,
                // keeping the stopped title empty. Empty or missing text shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app985602.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String message = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    private void setCurrentTime(String playerText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(playerText);
        }

    }

    /**
     * Builds the context menu for a track of the list
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        final AudioItem item;

        // No playlist or an invalid index gives no entries. Each entry's item id is the track
        // index and its group names the action, which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a non-null item; otherwise the header falls back to a
            // generic title.
            menu.add(GROUP_ITEM_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony; the notification, alarm and share entries need only
        // their switches.
        if (this.ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationEnabled) {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmEnabled) {
            menu.add(GROUP_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled) {
            menu.add(GROUP_SHARE_TRACK, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544302_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. With the permission granted and a request still
        // pending, the storage step runs; without it, the pending request is dropped. The result
        // code isn't used because canWriteSettings checks again.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_WRITE_SETTINGS: {
                // User is returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        requestStorageThenSetRingtone(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else {
                    // User declined to grant permission
                    this.pendingPermissionCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            }
        }

        // The superclass sees every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control button presses
     * @param view The UI widget item selected
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        int id;

        // A null view is ignored. Each control sends an action intent to the bound service's
        // class, so play, pause and stop do nothing until the service is connected.
        if (view == null) {
            return;
        }

        id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts at its current index, or at 0
            // without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service when it plays this playlist. Otherwise they
            // only move this playlist's current index and redraw the list, and no playback starts.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
            }
        }

    }


    /**
     * Handles context menu selections of the track list.
     * @param item MenuItem
     * @return true if the item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;

        index = item.getItemId();
        // Item ids carry the track index, so an id of -1 isn't a track action and goes to the
        // superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_SET_RINGTONE: {
                if (this.ringtoneEnabled) {
                    // Each sound type needs write-settings access first. With it, the flow goes
                    // straight to the storage step; otherwise it starts at the settings step,
                    // which leads there after the user returns.
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(SET_RINGTONE_REQUEST_WRITE_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(SET_RINGTONE_REQUEST_WRITE_RINGTONE, index);
                    }
                }
                break;
            }

            case GROUP_SET_NOTIFICATION_SOUND: {
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(SET_RINGTONE_REQUEST_WRITE_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(SET_RINGTONE_REQUEST_WRITE_NOTIFICATION, index);
                    }
                }
                break;
            }

            case GROUP_SET_ALARM: {
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(SET_RINGTONE_REQUEST_WRITE_ALARM, index);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(SET_RINGTONE_REQUEST_WRITE_ALARM, index);
                    }
                }
                break;
            }

            case GROUP_ITEM_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem;

                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Setting the item before showing the progress dialog is what lets
                        // onPrepareDialog start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            case GROUP_SHARE_TRACK: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // When the track gives no text, the share falls back to listening_to
                            // with the app label.
                            String nowPlaying = buildNowPlayingText(audioItem);

                            if (nowPlaying.length() == 0) {
                                String appName;

                                appName = AppIconUtils.getLabel(this, appLabelResId);

                                nowPlaying = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

            case GROUP_START_OFFLINE_PLAYBACK_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem audioItem;

                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Downloads for offline play carry a pending play intent to fire after the
                        // download. Fresh request codes from IdGenerator.next keep each
                        // PendingIntent distinct, since PendingIntents with the same request code
                        // and an equal intent are the same one.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = this.playlist;
                        String trackName = audioItem.title;
                        Intent intent;
                        Intent loadIntent;
                        PendingIntent pendingIntent;

                        intent = new Intent("com.mivorio.dev546104.app985602.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The play intent carries the playlist id, the manager's action prefix, an
                        // optional title and a pending service intent that loads the saved
                        // playlist file.
                        intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_MANAGER_PREFIX", Audio544302_PlaylistManager.getActionPrefix());

                        if (trackName != null && !trackName.isEmpty()) {
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.TITLE", trackName);
                        }

                        loadIntent = Audio544302_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent shows the unable_to_start toast, and nothing is
                        // downloaded.
                        pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise the cache service is started with a download action
                            // carrying the URI and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", true);
                                // Start playing once the download completes
                                cacheIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case GROUP_START_OFFLINE_PLAYBACK_DOWNLOAD_ATTEMPT: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same download without autoplay: an intent when the cache service isn't
                        // bound, a direct call when it is.
                        if (audioCacheService == null) {
                            Intent intent =
                                    new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case GROUP_CANCEL_OFFLINE_PLAYBACK_DOWNLOAD: {
                // Cancelling needs a bound cache service; without one the selection is ignored.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem;

                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both play groups behave the same.
            case GROUP_AUDIO_PLAY:
            case GROUP_AUDIO_PACKED_PLAY: {
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case GROUP_AUDIO_PAUSE: {
                // Pause and stop apply only to the track the service is on in this playlist.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case GROUP_AUDIO_STOP: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case GROUP_AUDIO_RESET: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // Reset zeroes the stored progress of the track, and for the current track of
                    // the playing playlist it also seeks to the start. The list is redrawn when
                    // anything changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case GROUP_AUDIO_FLUSH_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Flushing deletes the cached data for the track, through an intent when
                        // the cache service isn't bound.
                        if (audioCacheService == null) {
                            Intent intent =
                                    new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize activity
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title name
        setToolbarTitle(R.string.Audio544302_activity_title);

        // Inflate the music controls
        ViewStub musicBar = (ViewStub) findViewById(R.id.music_controls);
        // The music controls come from a stub. NO_ID keeps the inflated layout's own id, which
        // onToolbarSwatchReady looks up as R.id.music_controls.
        if (musicBar != null) {
            musicBar.setLayoutResource(R.layout.music_controls);
            musicBar.setInflatedId(View.NO_ID);

            if (musicBar.inflate() == null) {
                musicBar.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once, and this activity handles their clicks in onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Load up the list
        boolean showTrackInfoRefresh = false;
        // The recycler view must exist in the layout because it is used without a null check. The
        // adapter comes later, in refreshPlaylistView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appLabelResId == -1) {
            this.appLabelResId = AppIconUtils.getLabelRes(this);
        }

        // Restores the dialog state, the last bad URL, any pending track info item, the title, the
        // refresh-action flags and expandability. A pending item or a visible dialog sets
        // showTrackInfoRefresh, which later shortens the playlist reload age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
            showTrackInfoRefresh = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(ARG_LAST_BAD_URL);
            trackInfoItem = savedInstanceState.getParcelable(ARG_GETTING_TRACK_INFO);

            if (trackInfoItem != null) {
                showTrackInfoRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString(ARG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ARG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ARG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(ARG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(ARG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ARG_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(ARG_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(ARG_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(ARG_START_PROGRESS_WHEN_ACTION_CREATED);
            needRefreshAction = savedInstanceState.getBoolean(ARG_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(ARG_PLAYLIST_IS_EXPANDABLE);
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the AutoPlayTrack extra is absent.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager isn't busy, an expandable playlist is reloaded if stale and a plain one
        // is built here from the resource arrays. When it is busy, its broadcast delivers the
        // playlist; expandability is computed only on a fresh start, and the refresh animation
        // runs while it expands.
        if (!Audio544302_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio544302_track_types,
                    R.array.Audio544302_track_files);
            if (this.playlistExpandable) {
                // Show refresh while creating the playlist for the first time
                this.needRefreshAction = true;

                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                long expiredDuration = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showTrackInfoRefresh) {
                    expiredDuration = 0;
                }

                loadPlaylistIfStale(expiredDuration);
            }
            else {
                // Built synchronously from the file, title, description and type arrays, with the
                // saved modes and this class name as id, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.title = PLAYLIST_OBJECT_ID;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio544302_track_files,
                        R.array.Audio544302_track_titles,
                        R.array.Audio544302_track_descriptions,
                        R.array.Audio544302_track_types);
                resourceExpander.folderMode = Playlist.FolderMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio544302_track_types,
                        R.array.Audio544302_track_files);
            }

            if (Audio544302_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Until the toolbar swatch arrives, the colors come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory;
                Dialog dialog;
                DialogInterface.OnCancelListener cancelHandler;
                DialogInterface.OnClickListener clickHandler;

                factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so later preparation and the saved
                // state no longer treat the dialog as showing.
                cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                // Built without a dialog title; the title is a text view in the layout, filled by
                // onPrepareDialog.
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, clickHandler).
                                setOnCancelListener(cancelHandler).
                                create();
                return dialog;
            }

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog builds a new one and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Creates the share and refresh menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed. A deferred animation
        // request is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch and clearing the service reference stop late callbacks; with
        // audioService null, the progress tick ends.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        // The blinking would go on toggling the views of the destroyed activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Handles the options menu selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to it.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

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

            case R.id.share: {
                String nowPlaying = "";

                // The share text comes from the service's now-playing text, with a remote track's
                // URL appended. Without a track it comes from this playlist's current item, and
                // without either, from the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String title;

                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        // Tack on the URL
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    String appName;

                    appName = AppIconUtils.getLabel(this, appLabelResId);

                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause and restored when the playlist is next shown.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fills the dialog only while it is meant to be showing and its view exists. Each
                // optional row is shown with its heading and divider when its text is non-empty,
                // and hidden otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText;
                    View headingView;
                    View lineView;

                    // An empty or missing title falls back to track_has_no_title.
                    titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(
                                (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                                        this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutCastText != null) {
                            shoutCastText.setText(this.trackInfoShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (shoutCastText != null) {
                            shoutCastText.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_PROGRESS: {
                // Runs on each showing of the progress dialog and starts the fetch for
                // trackInfoItem. Results reach the dialog through the listeners, and a missing
                // item posts Audio544302$19.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream gets a ShoutcastMetadataTask on its URI, unless isNewUrl
                        // reports the URI as the last bad one; in that case an empty result is
                        // shown at once.
                        if (isNewUrl(item.uri)) {
                            this.trackInfoItem = item;

                            ShoutcastMetadataTask.DataListener listener = new Audio544302$16(this, item);

                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                            this.trackInfoTask = task;
                            // Schedule for async task
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ResultData.empty());
                        }
                    }
                    else {
                        this.trackInfoItem = item;

                        TrackInfoListener listener = new Audio544302$17(this, item);

                        // Assets are opened inside the playlist folder when one is set. Example:
                        // folder music and URI a.mp3 open music/a.mp3; with no folder or an empty
                        // one, a.mp3. An IOException clears the fetch and posts Audio544302$18.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;

                            // Schedule for async task; a playlist still loading after a
                            // recreation gives no folder, and the asset can't be opened
                            try {
                                final String assetFolder = playlist != null ? playlist.folder : null;
                                String assetFilename = item.uri;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFilename = assetFolder + "/" + item.uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio544302$18(this, item));
                                }
                            }
                        }
                        else {
                            // Other tracks are read by FileTrackInfoTask from their URI.
                            FileTrackInfoTask task = new FileTrackInfoTask(listener);
                            trackInfoTask = task;
                            // Schedule for async task
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Audio544302$19(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Selects appropriate items in Shuffle and Repeat Mode submenus.
     * @param menu Menu the options menu
     * @return true after onPrepareOptionsMenu completion processing
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entry that matches the saved shuffle mode.
                MenuItem submenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Off is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks the
                // off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the result of the runtime permission request.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_WRITE_RINGTONE: {
                // Each request code maps to its sound type, and the track comes from
                // pendingTrackIndex, set when the request began. A denied or empty result sets
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_RINGTONE_REQUEST_WRITE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_RINGTONE_REQUEST_WRITE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after any result, including codes handled by the
        // superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an expanded playlist is expanded
        // again, and a saved one is reloaded when older than a day.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio544302_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Save the current data
        super.onSaveInstanceState(state);

        // The pending item is saved only while a fetch is under way.
        if (trackInfoItem != null) {
            state.putParcelable(ARG_GETTING_TRACK_INFO, trackInfoItem);
        }

        state.putString(ARG_LAST_BAD_URL, lastBadUrl);

        state.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog scroll is read only while the dialog shows; otherwise no scroll value is
        // saved.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(ARG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(ARG_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // This is saved to allow the refresh animation to start once the action is ready.
        state.putBoolean(ARG_START_PROGRESS_WHEN_ACTION_CREATED, startProgressWhenReady);

        state.putBoolean(ARG_REFRESH_ACTION, needRefreshAction);

        state.putBoolean(ARG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // onCreate restores this text into the title view.
        state.putString(ARG_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the AudioService and registers the broadcast receivers
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once: serviceBinding stays true until onStop, so a start while a bind is
        // pending doesn't bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startItIntent = new Intent("com.mivorio.dev546104.app985602.audio.action.START", null, this, AudioService.class);
            startItIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
            bindService(startItIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds. cacheBound records whether the bind was accepted.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start. onStop unregisters and nulls it, so the next
        // onStart registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter;

            audioFilter = new IntentFilter("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app985602.broadcast.ERROR");
            // All three filters add CATEGORY_DEFAULT, so a matching broadcast may carry that
            // category or none.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter;

            ringtoneFilter = new IntentFilter("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev546104.app985602.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter;

            playlistFilter = new IntentFilter(Audio544302_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(Audio544302_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(Audio544302_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(Audio544302_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(Audio544302_PlaylistManager.BROADCAST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // The UI is refreshed from whatever service state is known now; onServiceConnected
        // refreshes it again when the binding arrives.
        refreshPlayerUi();
    }

    /**
     * Unbinds from the service and unregisters the receivers
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio544302_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still pending; both flags are reset so the next onStart
        // binds anew.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are dropped so they are looked up again after a restart, and
        // the progress tick stops once seekBar is null.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 leaves the controls' background as it is. The theme color still goes to
        // applyToolbarTheme, where -1 means the colors are derived from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Context menu group ids; the item id of each entry is the track index.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_START_OFFLINE_PLAYBACK_DOWNLOAD = 11;
    private static final int GROUP_START_OFFLINE_PLAYBACK_DOWNLOAD_ATTEMPT = 12;
    private static final int GROUP_CANCEL_OFFLINE_PLAYBACK_DOWNLOAD = 13;
    private static final int GROUP_AUDIO_PLAY = 14;
    private static final int GROUP_AUDIO_PACKED_PLAY = 15;
    private static final int GROUP_AUDIO_PAUSE = 16;
    private static final int GROUP_AUDIO_STOP = 17;
    private static final int GROUP_AUDIO_RESET = 18;
    private static final int GROUP_AUDIO_FLUSH_CACHE = 19;
    private static final int GROUP_ITEM_TRACK_INFO = 6;
    /**
     * Permission request codes, also stored in pendingPermissionCode.
     * SET_RINGTONE_REQUEST_WRITE_SETTINGS is a separate request code for the settings screen's
     * result.
     */
    private static final int SET_RINGTONE_REQUEST_WRITE_RINGTONE = 1;
    private static final int SET_RINGTONE_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int SET_RINGTONE_REQUEST_WRITE_ALARM = 3;
    private static final int SET_RINGTONE_REQUEST_WRITE_SETTINGS = 50;
    private static final String PLAYLIST_OBJECT_ID = "Audio544302/playlist_985602_546104_544302";
    private static final String PLAYLIST_FILENAME = "Audio544302_playlist.json";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    private static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String ARG_LAST_BAD_URL = "LastBad7Html";
    private static final String ARG_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String ARG_START_PROGRESS_WHEN_ACTION_CREATED = "StartProgressWhenActionReady";
    private static final String ARG_REFRESH_ACTION = "NeedRefreshAction";
    private static final String ARG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String ARG_STATUS_TEXT = "StatusText";
    /**
     * Keys in the file from getAppPrefs.
     */
    private static final String PREF_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys in the activity's own preferences, written by saveListState.
     */
    private static final String PREF_LIST_STATE_INDEX = "listIndex";
    private static final String PREF_LIST_STATE_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_STATE_TRACK = "currentTrack";
    /**
     * Refresh action item; null until onCreateOptionsMenu keeps it, and null when no refresh
     * action is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was requested before the item existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps a refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle.
     */
    private String statusText;

    /**
     * Asks the playlist manager to expand the playlist from the track resources
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander expander;

        // A playlist built from the expander's title, folder mode, saved modes and id is handed to
        // the manager, and the intent names the resource arrays to expand. The manager saves after
        // expanding and reports through PlaylistManagerReceiver.
        intent = new Intent(Audio544302_PlaylistManager.ACTION_EXPAND,
                null, getApplicationContext(), Audio544302_PlaylistManager.class);

        expander = new Playlist.PlaylistExpander(this);
        expander.title = PLAYLIST_OBJECT_ID;
        expander.folderMode = Playlist.FolderMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio544302_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(Audio544302_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio544302_track_files);
        intent.putExtra(Audio544302_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio544302_track_titles);
        intent.putExtra(Audio544302_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio544302_track_descriptions);
        intent.putExtra(Audio544302_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio544302_track_types);

        intent.putExtra(Audio544302_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audio544302_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        // The refresh animation runs until the expanded or error broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list and starts any pending auto play
     */
    private void refreshPlaylistView() {
        // Without a recycler view, nothing is shown or played.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as click listener and context menu
        // creator; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio544302));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // An auto play track starts only when the service is stopped, or paused on another
            // playlist. It is consumed either way, so it can't restart playback later.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request nothing more happens. The pending flag is cleared only
                // when a service exists.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * The answer is a loaded or not-loaded broadcast, and the latter leads to expansion.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent;

        intent = new Intent(Audio544302_PlaylistManager.ACTION_LOAD, null,
                this, Audio544302_PlaylistManager.class);
        intent.putExtra(Audio544302_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audio544302_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);

        startService(intent);
    }
}
