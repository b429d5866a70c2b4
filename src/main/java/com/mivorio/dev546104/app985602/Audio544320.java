/*
 * Runs a music screen that shows a playlist, drives a bound playback service and offers per-track
 * actions such as ringtone setting, sharing, track info and caching. The playlist is either built
 * at once from resource arrays or comes through the playlist manager service, whose broadcasts
 * PlaylistManagerReceiver turns into a list that is matched with the service's list and shown in
 * the RecyclerView. onStart binds the playback and cache services and registers three local
 * receivers, and onStop undoes each of these. Shuffle and repeat modes live in shared preferences
 * and are pushed to the service and the activity's list.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio544320 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    // Track info dialog
    View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the view, onCreate restores it, and onPrepareDialog reapplies it after layout.
     * showTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * These six strings fill dialog 2. onPrepareDialog hides the heading, divider and text of any
     * section whose string is null or empty, and all six are carried across recreation through the
     * saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched: set before showDialog(3), read when that progress dialog
     * is prepared, and cleared when the fetch ends, fails or is cancelled. It is saved as a
     * parcelable, so onCreate can restore a fetch that was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background task of the current info fetch; the progress dialog's cancel listener and
     * onDestroy cancel it with interruption.
     */
    ExpandPlaylistTask trackInfoTask;
    /**
     * Stream URL for which isNewUrl returns false, so a live stream at this URL gets the empty
     * info dialog instead of a metadata fetch. volatile makes a write from another thread visible
     * to the main thread; the bundle keeps it under LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * Set true when the activity hands over a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean nonConfigRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the current options menu, or null while no menu has been built or the item
     * was removed because no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction request made while refreshMenuItem was null;
     * onCreateOptionsMenu replays it once the item exists. It is saved in the bundle, so the
     * request survives recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it whenever the
     * playlist is found to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist goes through the manager service (load, expand, save) instead of
     * being built directly from resource arrays; onRestart and onStop consult it before talking to
     * the manager.
     */
    private boolean playlistExpandable;

    // True while the track info dialog is showing
    boolean showingTrackInfo;
    /**
     * The activity's list. It can be replaced by the service's own list object when the two match,
     * or by the manager's loaded list, so do not assume it is the object built in onCreate.
     */
    private Playlist playlist;
    /**
     * Each receiver field doubles as a registration flag: it is non-null only between its
     * registration in onStart and its removal in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Cache status pass started when the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController pendingAction;

    // Player controls
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily and cached in these fields; onStop clears
     * trackTitleView and seekBar so they are found again after the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager broadcastManager;
    /**
     * Being static, one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker =
            new MivorioActivity.ParentChecker();

    private String trackTitle;

    /**
     * Resource id of the app label used as the share fallback text; -1 until onCreate resolves it.
     */
    int appLabelRes = -1;

    private int toolbarColor;
    /**
     * Both colors keep this default until applyToolbarTheme runs, which onCreate does at its end
     * and onToolbarSwatchReady does again. accentColor marks active controls, tintColor inactive
     * indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Ringtone request waiting on a permission: type 1, 2 or 3 for ringtone, notification or alarm
     * sound, plus the track index. -1 in both means nothing is pending, and each permission path
     * resets them to -1 when it ends.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reread from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so a new message replaces the text of the one already showing instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true only when the connection arrives, while bindRequested turns true as
     * soon as bindService is called; checking both keeps onStart from binding a second time while
     * a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blinker applies on its next tick to the current-time view; flipped on every
     * tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then or when no display is available.
     */
    private int displayRotation = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play from track 0 when no index was given; onCreate sets it to false.
     */
    private boolean autoPlayPending;

    // AudioService connection
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can yield null. Every later use in this callback checks
            // audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed even when audioService came back null; updatePlayerUi then shows
            // the idle state.
            updatePlayerUi();
            // A service already paused on this list makes the current time blink at once, as a
            // Paused broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                        && timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // Three outcomes: a service with no list takes the activity's list; a service holding
            // a matching list lends its own object to the activity so both share one list and its
            // current index; a service on a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // no playlist in service - send current list to service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the adopted object, otherwise its rows would keep
                    // reading the activity's previous list.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A pending autoplay runs here when the service connects after the playlist
                // exists. An explicit index wins over the play-from-start request, and both are
                // cleared so autoplay happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after the service is known, because the mode getters can fall
            // back on the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // These calls run in order on the main thread, so the sync task starts only after both
            // cache calls have returned.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio544320_cache.dat");
            // A new sync task is made per connection; it reads the playlist and both services
            // through the activity reference set next.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio544320.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingAction = null;
        }
    };

    // Blinker for time
    private Blinker timeBlinker = new Blinker(new Runnable() {
        // Each tick flips the current-time view. timeBlinkVisible starts false, so the first tick
        // hides the view and the next shows it again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Code to update the position while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the seek bar's message queue and reposts itself after 1000 ms only while the
            // service is playing, so pausing or stopping ends the loop, as does onStop clearing
            // seekBar.
            if (audioService != null && seekBar != null) {
                int playbackPosition = audioService.getCurrentPosition();
                // -1 means the service reports no position; the label then reads 0:00.
                if (playbackPosition != -1) {
                    seekBar.setProgress(playbackPosition);
                    String curTime = TimeFormatter.format(playbackPosition);
                    setCurrentTime(curTime);
                } else {
                    seekBar.setProgress(playbackPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544320_activity_title);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle clicks on the music control buttons.
     *
     * @param v View that was clicked.
     */
    @Override public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the activity's list to the service and starts it with the play action at the
        // list's current index, or 0 with no list; the intent targets the service's own class.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Set up an intent to start playback with the playlist
                // at the current track index.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop only send the matching action; with no service they do nothing.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this list it steps to the previous track itself; otherwise
            // only the activity's current index moves and the rows redraw, so a later play starts
            // from there.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same as previous, with the activity's list advanced as a manual step.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle; the toast names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for the new mode.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio544320_activity_title);

        // Get views
        ViewStub indicatorStub = (ViewStub) findViewById(R.id.music_controls);
        if (indicatorStub != null) {
            indicatorStub.setLayoutResource(R.layout.music_controls);
            // The control bar is inflated from a stub; setInflatedId(NO_ID) leaves the inflated
            // layout's own root id in place.
            indicatorStub.setInflatedId(ViewStub.NO_ID);
            if (indicatorStub.inflate() == null) {
                indicatorStub.setVisibility(View.GONE);
            }
        }
        // Set listeners
        if (playButton == null) {
            // Buttons are cached in fields, so updatePlayPauseButtons can switch their visibility
            // without looking them up again.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows come from the playlist adapter that refreshPlaylistView sets; until then the list
        // has no adapter.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppIconUtils.getLabelRes(this);
        }

        boolean restoredInfo = false;

        // restoredInfo is true when the info dialog was showing or a fetch was in progress; either
        // makes the later load pass a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoredInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A non-negative AutoPlayTrack picks the track to start once both playlist and service are
        // ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Unless the manager is already loading or expanding, an expandable playlist is requested
        // from it, while a plain one is built synchronously from the four resource arrays and
        // shown at once. Example: a fresh start passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as
        // the maximum age.
        if (!Audio544320_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio544320_track_types,
                    R.array.Audio544320_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistService(showingTrackInfo || restoredInfo ? 0 :
                    DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.title = "Audio544320/playlist_985602_546104_544320";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio544320_track_files,
                        R.array.Audio544320_track_titles,
                        R.array.Audio544320_track_descriptions,
                        R.array.Audio544320_track_types);
                // The built list takes the stored shuffle and repeat modes and this class's name
                // as its id.
                resourceExpander.folderMode = Playlist.FolderMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so no new request starts and its broadcast later delivers the
            // list. Expandability is recomputed only on a fresh start, since otherwise the bundle
            // already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio544320_track_types,
                        R.array.Audio544320_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio544320_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // so that volume controls are for the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the ad layout
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded here and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, adView);

        // Get display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is stored only when a display is available; otherwise displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE is 0xFFFFFFFF, which is -1 as an int. Passing it therefore takes the white
        // branch of applyToolbarTheme, so the accent comes from the toolbar theme rather than from
        // a supplied color.
        applyToolbarTheme(Color.WHITE);
    }

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info. Its view is inflated here and kept in trackInfoView, so
            // onPrepareDialog can fill it each time the dialog is shown.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the saved state stops
                                // marking the dialog as showing and onPrepareDialog stops filling
                                // it.
                                showingTrackInfo = false;
                            } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            } })
                        .create();
                break;
            // Dialog 3 is the indeterminate progress shown while info is fetched.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the fetch with interruption and removes the dialog, so the
                    // next showDialog(3) builds and prepares a fresh one. With no task running,
                    // nothing is reset.
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Any other id is left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Sections are filled only while showingTrackInfo is set; the title falls back to the
            // no-title string when it is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream statistics and description each follow one rule:
                // heading, divider and text become visible together when the string is non-empty
                // and GONE together otherwise, so no empty heading remains.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // If you don't postpone scrolling until the scrollview layout is ready,
                        // it won't do anything because the layout hasn't been computed yet.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the fetch for pendingTrackInfoItem, which
            // onCreate can also restore from the bundle.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // For a live stream, metadata is fetched only when the URL differs from
                // lastBadUrl. A null URL, or the URL stored in lastBadUrl, shows the dialog with
                // an empty result instead.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastMetadataTask shoutcastTask =
                                new ShoutcastMetadataTask(new Audio544320$16(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, ResultData.empty());
                    }
                } else {
                    // Other tracks are read either from a bundled asset or, for any other item,
                    // from its URI by a file task; both report through the same listener.
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio544320$17(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed with a slash. For example,
                            // folder "music" and url "a.mp3" give the asset path "music/a.mp3". A
                            // playlist still loading after a recreation has none.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws for a missing or compressed asset; the IOException
                            // clears the fetch state and posts a handler message for the item
                            // instead of running the task.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{ afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio544320$18(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoTask remoteTask = new FileTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{ item.uri });
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on a later main-loop
                // turn rather than from inside its own prepare callback; a toast says why.
                if (handler != null) {
                    handler.post(new Audio544320$19(this));
                }
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item sits on the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is needed, and a showRefreshAction call
        // made before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload with the inflater and false finishes the menu and supplies the
        // return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    @Override public void onDestroy() {
        // The fetch is cancelled and its item cleared, so no fetch keeps running for this
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // The blinking would go on toggling the views of the destroyed activity.
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffle;

        switch (id) {
            // goto_current_track only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;

            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise the superclass gets the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            // The scroll position is saved before expanding, so refreshPlaylistView can scroll
            // back to it when the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            // Shared text comes from the service's now-playing text when it has a track, plus the
            // item's URI for remote items; otherwise from the activity's current item via
            // describeTrack; failing both, from the app label. Example: now-playing "Song" on a
            // remote item gives listening_to with "Song", a space and the URI.
            case R.id.share:
                String message = "";
                // calculate status or use toolbar title
                if (audioService != null && audioService.hasTrack()) {
                    // get track title
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    // add dynamic URI if one is available
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // get track info
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String title = AppIconUtils.getLabel(this, appLabelRes);
                    message = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override public void onPause() {
        super.onPause();
        // The list position and current track go to preferences whenever the screen leaves the
        // foreground.
        saveListPosition();
        nonConfigRetained = false;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current shuffle mode; any mode other than SEQUENTIAL
        // counts as shuffle on.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Likewise for repeat: ONE_TRACK and ALL_TRACKS map to their entries, and any other mode
        // to off.
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int itemId;
                switch (mode) {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: itemId = R.id.repeat_mode_off; break;
                }

                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the pendingPermissionType values saveWithPermission passed, so
        // a grant goes straight to setAsRingtone with the stored index. A denial, or an empty
        // result array from an interrupted request, sets nothing.
        switch (requestCode) {
            case 1:  // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:  // notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:  // alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared after every result, including codes handled by the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist refreshes ads and follows the manager's stored
        // status: EXPANDED triggers a new expand, SAVED a load of a file up to one day old, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio544320_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being kept across a configuration change; onPause clears the
        // mark.
        nonConfigRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending, so otherwise onCreate reads null and
        // restores no fetch.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Only while the dialog shows is the offset read from its view and saved; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to player
        if (!serviceBound && !bindRequested) {
            // Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
            // then fills audioService.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app985602.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Keep the cache service started, so that a download outlives this screen, and bind to it
        if (!cacheBound) {
            startService(new Intent("com.mivorio.dev546104.app985602.AudioCache.action.START", null,
                    this, AudioCacheService.class));
            // cacheBound takes bindService's return value at once, before the connection arrives,
            // so onStop unbinds a pending bind too and a refused bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for messages from service
        if (audioReceiver == null) {
            // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this
            // app's process reach these receivers.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985602.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // register for results from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app985602.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for messages from PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio544320_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio544320_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio544320_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio544320_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio544320_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service state is known; before the connection
        // arrives this shows the idle state.
        updatePlayerUi();
    }

    @Override public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding one.
        if (playlistExpandable && !Audio544320_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop CacheSyncTask
        if (cacheTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so the task cannot redraw rows after
            // stop.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from player
        if (serviceBound || bindRequested) {
            // A bind still waiting for its connection is released too, and both flags are reset
            // so onStart binds again on the next start.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind from cache service
        if (cacheBound) {
            // Unbinding does not stop the cache service, because onStart also started it with
            // startService.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister from messages from service
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // unregister from results from SetRingtoneService
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from messages from PlaylistManager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // release views
        trackTitleView = null;
        // Clearing seekBar ends the progress loop, since progressUpdater does nothing and does not
        // repost when it finds the field null; updatePlayerUi looks the views up again.
        seekBar = null;

        // Hide refresh progress
        hideRefreshAction();
    }

    @Override protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // White signals no usable toolbar color, so the control bar keeps its background; the
        // accent is still applied and, for white, resolved from the toolbar theme.
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    /**
     * Overridden without calling super, so the superclass's handling of this callback does not
     * run.
     */
    @Override protected void onUserLeaveHint() {
        // do nothing
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Colors the music controls from the given accent color or the toolbar theme
    private void applyToolbarTheme(int accentColor) {
        // White means no color was supplied: the accent then comes from the toolbar theme's text
        // color, or keeps its previous value when no theme is set. Example: onCreate passing
        // Color.WHITE with no theme leaves accentColor at its field default.
        if (accentColor == Color.WHITE) {
            // If there is a toolbar theme selected, get the theme colors.
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // tintColor starts as the accent and becomes the theme's inactive variant when a theme
        // exists; only the shuffle and repeat indicators use it, the other controls the accent.
        tintColor = this.accentColor;
        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            tintColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createThemedContext(this, toolbarThemeRes), this.accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * The result is wrapped in listening_to, or empty for a null item or one with neither title
     * nor URL. With a title, the extras follow in parentheses: title "Song" with artist "Band"
     * gives "Song (Band)", and with album "LP" as well it gives "Song (LP, Band)".
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                text = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Extras join with commas in album, artist, year order. Example: title "Song" with
                // artist "Band" and year "1999" gives "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text =  text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text =  text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // A remote item adds its URI after a space, also when the track has no extras.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title the URI alone is the text, whether or not the item is remote.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Empty text stays empty, so callers can fall back to the app label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override public void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index. Each uses its group id as the action and the
        // row position as the item id, which onContextItemSelected reads back: 6 info, 1 ringtone,
        // 2 notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; hasTelephony counts a missing telephony
            // manager as having it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 marks a header rather than a track row. Other item ids are playlist
        // indexes, because onCreateContextMenu uses the track position as the item id.
        if (position == -1) {  // inserted header
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        // The group id picks the action and the item id is the playlist index it applies to.
        switch (groupId) {
            case 1:  // ringtone
                // Ringtone, notification and alarm share two gates: first the system
                // write-settings permission, requested through the settings screen when missing,
                // then the storage permission in saveWithPermission.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(groupId, position);
                    } else {
                        requestWriteSettingsPermission(groupId, position);
                    }
                }
                break;
            case 2:  // notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(groupId, position);
                    } else {
                        requestWriteSettingsPermission(groupId, position);
                    }
                }
                break;
            case 3: // alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(groupId, position);
                    } else {
                        requestWriteSettingsPermission(groupId, position);
                    }
                }
                break;
            // Share builds the text with describeTrack, falls back to the app label, and sends it
            // as plain text; a missing item or playlist shows an error toast instead.
            case 4: // share
                if (shareMenuEnabled) {
                    int errorId = 0;
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);
                        if (selection != null) {
                            String message = describeTrack(selection);
                            if (message.length() == 0) {
                                String title = AppIconUtils.getLabel(this, appLabelRes);
                                message = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info stores the item and shows the progress dialog; preparing that dialog
            // starts the fetch.
            case 6:  // track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        pendingTrackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            // Play in background applies only to downloadable, non-live items: the cache service
            // downloads the track and is handed callback, a PendingIntent that starts playback of
            // this position in this playlist.
            case 11: // Play in background
                AudioItem selection = null;
                if (playlist != null) {
                    selection = playlist.getItem(position);
                    // Only download cacheable items
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        PendingIntent callback = null;

                        // Create intent to play a specific item
                        int requestCode = IdGenerator.next();
                        Playlist selectionPlaylist = playlist;
                        String selectionTitle = selection.title;
                        Intent queueIntent = new Intent(
                                "com.mivorio.dev546104.app985602.audio.action.PLAY", null,
                                this, AudioService.class);
                        queueIntent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", position);
                        queueIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                        if (selectionPlaylist != null) {
                            queueIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_ID",
                                    selectionPlaylist.id);
                        }
                        queueIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio544320_PlaylistManager.getActionPrefix());
                        if (selectionTitle != null && !selectionTitle.isEmpty()) {
                            queueIntent.putExtra("com.mivorio.dev546104.app985602.extra.TITLE", selectionTitle);
                        }
                        // The play request also carries a PendingIntent for loading this
                        // playlist's saved file through the manager.
                        Intent loadIntent = Audio544320_PlaylistManager.newLoadIntent(
                                this, "Audio544320_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0);
                        queueIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadIntent);
                        // Each PendingIntent gets a fresh IdGenerator request code; since
                        // PendingIntent matching ignores extras, this keeps an existing one with
                        // an equal intent from being returned with its older extras.
                        callback = PendingIntent.getService(this, requestCode, queueIntent, 0);

                        if (callback != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same URI, autoplay flag and callback starts it.
                            if (cacheService != null) {
                                cacheService.startDownload(selection.uri, false, true, callback);
                            } else {
                                // The cache service downloads the track and then starts playback
                                intent = new Intent(
                                        "com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", selection.uri);
                                intent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY_INTENT", callback);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download takes the same path without autoplay or callback.
            case 12: // Download
                if (playlist != null) {
                    selection = playlist.getItem(position);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selection.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", selection.uri);
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel needs both a playlist and the bound cache service; with either missing it
            // does nothing.
            case 13:  // cancel
                if (playlist != null && cacheService != null) {
                    selection = playlist.getItem(position);
                    if (selection != null) {
                        cacheService.cancelDownload(selection.uri);
                    }
                }
                break;
            case 14:  // play
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when a service and playlist exist and the row is the current
            // item of a list matching the service's; other rows are ignored.
            case 16:  // pause
                if (audioService != null && playlist != null) {
                    boolean inList = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (inList) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:  // stop
                if (audioService != null && playlist != null) {
                    boolean inList = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (inList) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind seeks the service to 0 when the row is its current item and resets that URI's
            // cached progress; for any other row only the cached progress resets, which needs the
            // cache service. Rows redraw only when something changed.
            case 18:  // rewind
                if (audioService != null && playlist != null) {
                    boolean inList = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    boolean rewound = false;
                    if (inList) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service directly, or through a DELETE intent when it
            // is not bound.
            case 19:  // Delete download
                if (playlist != null) {
                    selection = playlist.getItem(position);
                    if (selection != null) {
                        if (cacheService != null) {
                            cacheService.delete(selection.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev546104.app985602.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", selection.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks let nothing happen.
        return true;
    }

   /**
    * Stores the request first, since a permission result arrives later in
    * onRequestPermissionsResult with the type as request code. With storage already granted it
    * sets the sound at once and clears the pending values.
    */
   private void saveWithPermission(int type, int trackIndex) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a rationale dialog asks first; OK requests the permission,
            // while the negative button or a dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio544320.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                } } }, new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            } });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionType);
            }
        } else {
            // Types other than 1 to 3 set nothing.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Pending values are stored so onActivityResult can continue with them when the settings
        // screen returns with request code 50.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app985602"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        } } }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            } });
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Back from the settings screen, the write-settings check is repeated; on success
                // the storage step runs with the stored values, on failure they are cleared.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        saveWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
        }
        // The superclass sees every result, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge; the answer comes as a
     * LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent =
                new Intent(Audio544320_PlaylistManager.ACTION_LOAD,
                        null, this, Audio544320_PlaylistManager.class);
        intent.putExtra(Audio544320_PlaylistManager.EXTRA_FILENAME, "Audio544320_playlist.json");
        intent.putExtra(Audio544320_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * Hands the manager an unfilled playlist with the modes and id, plus the four resource array
     * ids to expand it from, and asks for a save afterwards. The refresh progress shows until the
     * EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(Audio544320_PlaylistManager.ACTION_EXPAND,
                        null, getApplicationContext(), Audio544320_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.title = "Audio544320/playlist_985602_546104_544320";
        expander.folderMode = Playlist.FolderMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The list travels through the manager's static current playlist, not the intent, so it is
        // set before startService.
        Audio544320_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(Audio544320_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.Audio544320_track_files);
        intent.putExtra(Audio544320_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.Audio544320_track_titles);
        intent.putExtra(Audio544320_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio544320_track_descriptions);
        intent.putExtra(Audio544320_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio544320_track_types);
        intent.putExtra(Audio544320_PlaylistManager.EXTRA_FILENAME, "Audio544320_playlist.json");
        intent.putExtra(Audio544320_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent =
                new Intent(Audio544320_PlaylistManager.ACTION_SAVE,
                        null, this, Audio544320_PlaylistManager.class);
        intent.putExtra(Audio544320_PlaylistManager.EXTRA_FILENAME, "Audio544320_playlist.json");
        // As with expanding, the list is handed over through the manager's static current playlist
        // before the service starts.
        Audio544320_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, otherwise points it at the new list, then scrolls to the
     * saved position.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio544320));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Autoplay runs only if the service is stopped, or paused on a different list; a service
        // paused on this list keeps its track. Example: autoPlayTrack 3 with the service paused on
        // this list starts nothing, yet the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.matches(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.matches(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The list's current index is set first, even when playback then cannot start.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item comes from the adapter, so an index it cannot resolve, or a missing service,
        // starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // Set up an intent to start playback at the
            // specified track index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing trackTitleView makes updatePlayerUi reread the now-playing text.
            trackTitleView = null;
            // Without a connection the same play intent is also used to bind; the connection
            // callback then updates the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the current track and player state
    private void syncWithServicePlaylist(Playlist list) {
        // Called with a freshly installed list. When the service holds a different list whose
        // content does not match, the method returns early and the loaded list is not handed to
        // the service.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service already holds the activity's very list, the current index is
                // left alone. Reconciliation below happens only for a different but same-content
                // list.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(list)) {
                        return;
                    }
                    // If the service list's current item differs from what the service is playing,
                    // the index is looked up in the loaded list, first by item, then by URI.
                    // Example: a playing item found only by URI at index 4 makes 4 the loaded
                    // list's current index.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1) {
                                index = list.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // Copy player state from service
                list.playerState = audioService.getPlaybackState();
            }
            // Whether or not the index was reconciled, the loaded list has taken the service's
            // playback state and now replaces the service's list.
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    /**
     * The activity's list is shuffled whenever shuffle is chosen; the service's list takes the
     * mode and is shuffled only when its order differs from the activity's or there is no activity
     * list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleService = false;
                if (playlist != null) {
                    // Don't re-shuffle service list if it matches
                    // the activity list.
                    if (!serviceList.hasSameOrder(playlist)) {
                        shuffleService = true;
                    }
                } else {
                    // Always shuffle service if there is no
                    // activity list.
                    shuffleService = true;
                }
                if (shuffleService) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Save in preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes before returning, so getSavedShuffleMode reads the new value at
                // once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // getSavedShuffleMode returns null only when the preferences object is null, since a
        // missing key yields SEQUENTIAL; the list and service fallbacks below apply only then.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffleIcon = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SHUFFLE keeps the current drawable and colors it with the accent; any other mode
            // loads the shuffle drawable in the inactive tint.
            int shuffleColor = tintColor;
            Drawable shuffleDrawable = null;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleDrawable = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    break;
                case SHUFFLE:
                    shuffleColor = accentColor;
                    break;
                default:
                    shuffleDrawable = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    break;
            }
            if (shuffleDrawable != null) {
                shuffleIcon.setImageDrawable(shuffleDrawable);
            }
            shuffleIcon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat mode is set through the service and on the activity's list, then stored under
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save in preferences
        SharedPreferences prefs = getAppPreferences();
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

    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the fallbacks run only when preferences are unavailable; a missing key
        // gives OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            // OFF uses the plain icon in the tint, ONE_TRACK the repeat-one icon in the accent,
            // ALL_TRACKS the plain icon in the accent; the filter set at the end decides the final
            // color.
            int repeatColor = tintColor;
            Drawable repeatDrawable = null;

            switch (mode) {
                case OFF:
                    repeatDrawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    repeatColor = tintColor;
                    break;
                case ONE_TRACK:
                    repeatDrawable = getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp);
                    repeatColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatDrawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    indicatorRepeat.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatColor = accentColor;
                    break;
            }
            // When no case set a drawable, the plain icon in the tint is used.
            if (repeatDrawable == null) {
                repeatDrawable = getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp);
                repeatColor = tintColor;
            }
            indicatorRepeat.setImageDrawable(repeatDrawable);
            indicatorRepeat.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only a reported PHONE_TYPE_NONE
        // returns false.
        if (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    private void setCurrentTime(String time) {
        // The view is looked up on first use and cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showRefreshAction() {
        // Expands the action view when the item exists; otherwise the request waits in
        // refreshPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            // Any type other than the three ringtone types throws, so callers pass one of them.
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
     * and for ringtones telephony; each failure shows its own toast. Passing them all,
     * SetRingtoneService gets the item, the list's folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist list = playlist;
            if (list != null) {
                AudioItem item = list.isValidIndex(index) ?
                        list.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_FOLDER", list.folder);
                        intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-finds the seek bar on each call, since onStop clears it.
     */
    private void updatePlayerUi() {
        // Set seek bar maximum and progress.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service holds this list; otherwise times reset to
            // 0:00, the title to no-track, play is shown and blinking stops.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when no title view is cached, no
                    // title is stored, or the stored one is the no-track text.
                    if (trackTitleView == null
                            || trackTitle == null
                            || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int playbackPosition = audioService.getCurrentPosition();
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        String curTime = TimeFormatter.format(playbackPosition);
                        setCurrentTime(curTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int trackDuration = audioService.getDuration();
                    String totalTime = (trackDuration != -1) ?
                            TimeFormatter.format(trackDuration) : "0:00";
                    setTotalTime(totalTime);

                    // The progress loop starts only while playing; a paused track keeps its last
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call. Only user drags act: they
                // seek the service when it holds this list and update the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                // Rows are redrawn to reflect the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this list; play shows in every other
        // case, so of the two found buttons exactly one is visible.
        boolean show = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only list identity is checked, through matches. The result is true for paused and stopped
     * services too, not only while audio is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            isPlaying = playlist.matches(serviceList);
        }
        return isPlaying;
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so onSaveInstanceState keeps it.
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetTimeBlink() {
        // Stops blinking and leaves the time visible; timeBlinkVisible is not reset, so a later
        // blink continues from its stored value.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False with no cache service or an empty name; otherwise the file at the service's path
        // for that name must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    private SharedPreferences getAppPreferences() {
        // Mode preferences live in this named file, apart from the per-activity preferences that
        // hold the list position.
        return getSharedPreferences(
                "com.mivorio.dev546104.app985602.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffle = null;
        if (prefs != null) {
            String playlistMode =
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a stored name that is not a ShuffleMode constant; values written
            // here come from mode.name().
            shuffle = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        return shuffle;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeat = null;
        if (prefs != null) {
            String repeatMode =
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return repeat;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void saveListPosition() {
        // Remember first completely visible position of the list
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION (-1), as when no row is fully
            // visible, saves 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The player state and current track are written too when a list exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key scrolls to the top, position 0.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Reacts to the manager's broadcasts: LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding, SAVED is ignored, and ERROR hides the refresh
     * progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceMatch;
            // serviceMatch and both modes are read before playlist is replaced, so they reflect
            // the previous list; the service counts as matching when it holds no list or one
            // matching the old list.
            if (Audio544320_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // check if the service is even playing the same playlist
                serviceMatch = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio544320_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    // The stored modes override whatever the loaded list carried.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager.
                    savePlaylist();

                    // A service that held the previous list, or none, is switched to the new list
                    // object.
                    if (serviceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // A service paused on this list makes the time blink, as after a fresh
                    // connection.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if (Audio544320_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved playlist, so it is rebuilt by expanding.
                expandPlaylist();
            } else if (Audio544320_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // check if the service is even playing the same playlist
                serviceMatch = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio544320_PlaylistManager.getCurrentPlaylist();

                // Same installation as LOADED, but without a save here, since expandPlaylist asked
                // the manager to save after expanding, and without the player UI refresh; the
                // refresh progress is hidden in every case.
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (Audio544320_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // do nothing
            } else if (Audio544320_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // Only expanding uses the UI
                String statusValue =
                        intent.getStringExtra(Audio544320_PlaylistManager.EXTRA_STATUS);
                if (statusValue != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below Android 6.0 there is no runtime write-settings permission, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isNewUrl(String url) {
        // A null URL is not new, so a live stream without a URL gets the empty info dialog.
        return (url != null && !url.equals(lastBadUrl));
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Follows playback broadcasts from the service and updates the controls, the title and the
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events unless the service is playing this activity's playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a state name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause right away, zeroes the position and shows the
                    // service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        // Show play button
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // Stopped resets the position and buttons, and blanks the title unless it is
                    // already the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (trackTitle != null
                                && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar, which is null after onStop.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev546104.app985602.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTime(time);
                }
            } else if ("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message =
                        intent.getStringExtra("com.mivorio.dev546104.app985602.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track string; a non-empty one is blanked while the
                // service is stopped and a real title is showing.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState()
                            == AudioService.PlaybackState.Stopped) {
                        // Clear the title while the service is stopped
                        if (trackTitle != null
                                && !trackTitle.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app985602.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message leaves it as it is.
                String message =
                        intent.getStringExtra("com.mivorio.dev546104.app985602.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Both buttons share one listener, told apart by which; a dismissal without a button runs
     * cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called when a fetch finishes. Fetch state is cleared at once, and the dialog work is posted
     * so views are touched on the main thread even when a background thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ResultData result) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide progress dialog
                    removeDialog(3);
                    // Populate and show track info dialog
                    if (result != null && result != ResultData.empty()) {
                        // A non-empty result adds stream data; null or ResultData.empty() shows
                        // only the item's title and description. Example: item "Radio" with song
                        // "Tune" gives the title "Radio", two line separators, then "Tune".
                        String lineSeparator =
                                System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream status lines: online or offline from result.online being
                        // non-zero, then current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        trackInfoShoutcast =
                                getString(result.online != 0 ?
                                        R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_max_listeners,
                                        result.maxListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_bitrate,
                                        result.bitrate);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }
                    // Each new info view starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // The track-info helpers call these three between removing the progress dialog and showing
    // the info dialog.
    void clearTrackInfo() {
        // With all six null, onPrepareDialog hides every section and shows the no-title text.
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void finishTrackInfoFetch() {
        // Clears the fetch state without touching any dialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both results from the ringtone service are received, and neither branch acts on them.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app985602.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored.
         */
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that makes each playlist item's cache entry agree with the files on disk and
     * with the player, and reports whether anything changed. The activity field is set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio544320 activity;

        @Override protected Object doInBackground(Object[] args) {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.cacheService != null) {
                // Update cache item status so that it matches the files and the player
                boolean checkFiles = CachePrefs.isCachingEnabled();
                // With checkFiles off, file presence is not checked, so a cached flag is always
                // dropped and a DOWNLOADED entry always reset to NONE; requeue enables the
                // re-download of QUEUED entries below.
                boolean requeue = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, playing is the empty item, so no entry
                    // here counts as current.
                    AudioItem playing =
                            activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int entryCount = activity.playlist.size();
                    for (int i = 0; i < entryCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(playing);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem entry = activity.cacheService.getItem(url);
                                // A cached entry whose file is missing or unchecked loses its
                                // flag; a DOWNLOADED entry without the flag gains it when the file
                                // exists and otherwise falls back to NONE.
                                if (entry.cached) {
                                    if (!(checkFiles && activity.cachedFileExists(entry.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (entry.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.cachedFileExists(entry.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // If requested, get queued files
                                CacheItem.CacheState state = entry.status;
                                // With auto-download on, QUEUED downloadable non-live items are
                                // downloaded again; otherwise PLAYING or STREAMING entries that
                                // are not the player's current item become STOPPED.
                                if (requeue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else {
                                    // Mark files playing or streaming as stopped
                                    if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                            && (!activePlaylist || !isCurrent)) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped player leaves it
                            // unchanged.
                            if (activePlaylist && isCurrent) {
                                // Set status of the current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; player-related statuses stay as
                    // they are.
                    int entryCount = activity.playlist.size();
                    for (int i = 0; i < entryCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem entry = activity.cacheService.getItem(url);
                                if (entry.cached) {
                                    if (!(checkFiles && activity.cachedFileExists(entry.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (entry.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.cachedFileExists(entry.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * After cancel, AsyncTask calls this instead of onPostExecute, so nothing redraws.
         */
        @Override protected void onCancelled() {
        }

        @Override protected void onPostExecute(Object result) {
            // Rows redraw only when a status changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
