/*
 * Shows a list of audio tracks and acts as a remote control for a bound AudioService. Play, pause,
 * skip, seek, shuffle and repeat requests go out as service intents or direct calls, and playback
 * state comes back through local broadcasts that AudioServiceReceiver turns into seek bar, title,
 * button and list updates. The playlist is either built at once from resource arrays or, when
 * expandable, loaded and expanded by Audio544181_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver uses to swap in the new list and keep the service's copy in step.
 * onStart binds the audio and cache services and registers the receivers, and onStop undoes both,
 * so the service fields and receivers can be null outside that window and the handlers check them.
 * A per-track context menu shares a track, opens a track info dialog filled by a background
 * metadata task, or sets the track as a ringtone, notification or alarm sound after a
 * write-settings and storage permission flow.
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

public class Audio544181 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    // Context menu group IDs
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * The group ID alone picks the action in onContextItemSelected, because each entry's item ID
     * carries the playlist position rather than a fixed value. Two entries for different tracks
     * share a group and differ only in item ID. Only the track info, ringtone, notification, alarm
     * and share groups are added by onCreateContextMenu here; the other groups are handled when an
     * entry arrives with their ID.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_NOW = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    // identifiers for runtime permission requests
    private static final int RUNTIME_PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These request codes double as the sound kind. setSoundWithPermission passes them to
     * requestPermissions as the request code and switches on them again.
     * onRequestPermissionsResult maps 1, 2 and 3 to the ringtone, notification and alarm types of
     * RingtoneManager, so their values must stay distinct from each other and from
     * REQUEST_WRITE_SETTINGS.
     */
    private static final int RUNTIME_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int RUNTIME_PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult reacts only to this
     * code, re-checks the permission and then resumes the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // dialog IDs
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * IDs for the managed dialogs shown through showDialog. onCreateDialog builds each dialog once
     * and onPrepareDialog fills it on every showing. Preparing GETTING_TRACK_INFO_DIALOG is what
     * starts the metadata task, so showing that dialog is how a fetch begins.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    // broadcast reply receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set back to null
     * in onStop. A null field therefore means "not registered", and onStart tests for null to
     * avoid registering twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Item whose metadata is being fetched. The context menu sets it before showing the progress
     * dialog, and it is saved as a parcelable so that onCreate can tell a fetch was under way. It
     * is cleared when the result is shown, when the fetch is cancelled and in onDestroy.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata task, typed as ExpandPlaylistTask and cast to the concrete task class when
     * it is executed. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    ExpandPlaylistTask trackInfoTask;
    /**
     * URL whose live-stream metadata is not to be fetched again; onPrepareDialog compares each
     * stream URL with it through isNewUrl. It survives recreation under the "LastBad7Html" key.
     * Being volatile, a write from one thread is seen by reads on another.
     */
    volatile String lastBadUrl;

    /**
     * True when the track list comes through the playlist manager rather than straight from
     * resources. onCreate computes it on a fresh start and restores it after recreation. onStop
     * uses it to decide whether to save the playlist, and onRestart uses it to decide whether to
     * reload.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play track 0 once the service and playlist are both ready. onCreate sets it to
     * false, and onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a spinner request made while refreshItem did not exist yet. startRefreshSpinner
     * sets it, and onCreateOptionsMenu starts the spinner and clears it once the item is found. It
     * is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open. The dialog's OK button and cancel listener clear
     * it. After recreation it makes onCreate ask the manager for the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to tell a real title from the placeholder text, and it
     * is saved and restored across recreation.
     */
    private String statusText;
    private int swatchColor;

    // Playlist to play
    private Playlist playlist;

    /**
     * Shared by all instances; isParentReachable asks it whether this screen can reach its parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    // Audio service binding
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindingService covers the gap between
     * bindService and the connection, so that onStart does not bind twice. onStop clears both
     * flags.
     */
    private boolean serviceBound = false;
    private boolean bindingService;

    // cache service binding
    private AudioCacheService audioCacheService;
    /**
     * Set in onStart from the return value of bindService, so it can be true before
     * onServiceConnected has run. onServiceConnected sets it again, and onStop clears it after
     * unbinding.
     */
    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheController;
    /**
     * A new task is started on each cache-service connection, because an AsyncTask can execute
     * only once. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState refreshes it from the dialog's
     * scroll view, and onPrepareDialog applies it after layout. showTrackInfo resets it to 0 for
     * each new dialog.
     */
    int trackInfoScrollY;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh action item. It is null before the options menu exists or when the menu drops
     * it, and startRefreshSpinner then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * All four start true and nothing in this class changes them. onCreateContextMenu checks them
     * before adding an entry, and onContextItemSelected checks them again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // auto-play support
    private int autoPlayTrack = -1;

    // for resolving runtime permission requests
    private int pendingRingtoneType = -1;
    /**
     * The sound request waiting on a permission dialog or the settings screen, stored as the
     * request code and the playlist position. -1 in either field means nothing is pending. Every
     * outcome of the flow, whether granted, refused, cancelled or done at once, resets both to -1.
     */
    private int pendingTrackIndex = -1;

    // track info strings
    String trackInfoTitle;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog shows each
     * non-empty one in its own section, and they are saved across recreation so that a reopened
     * dialog shows the same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // current playback mode
    private PlayerType playerType = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Theme colors
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tints for the player controls. They hold their initial value until applyToolbarColor derives
     * them from the toolbar theme or a swatch text color. accentColor marks active controls and
     * inactiveColor marks idle shuffle and repeat indicators.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * -1 until onCreate resolves the app label resource; the share text uses it to name the app
     * when a track gives no description.
     */
    int appLabelRes = -1;

    // Flag for displaying now-playing track position
    private boolean blinkOn = false;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio544181_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout supplies the music_controls stub, the recycler, the seek bar and
        // the contentAdLayout that onCreate and the UI helpers look up by ID.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A Handler created with no arguments is bound to the Looper of the thread that creates the
     * activity, the main thread. Runnables posted through it, as in showTrackInfo, can therefore
     * touch views.
     */
    private final Handler handler = new Handler();

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Turns the audio service's broadcasts into UI changes. Only STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED and ERROR do anything, and all of them are dropped unless the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Tune out broadcasts for un-started or un-managed playlists
            if (!isPlayingCurrentPlaylist())
            {
                // Bails out when no service is bound, no playlist is set, or the service's
                // playlist does not match this one, so another list's playback cannot move these
                // controls.
                return;
            }

            if ("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // on any other string or a missing extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState)
                {
                    // While a track prepares, the pause button is shown as if playing, blinking
                    // stops and the position drops to 0:00, so the controls already reflect the
                    // coming playback.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                        // refreshPlaybackUi reads the duration and position from the service and
                        // starts the one-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // A paused track flashes its time display through the blinker until
                        // playback resumes or stops.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                    {
                        // seekBar is null after onStop until refreshPlaybackUi runs again, so it
                        // is looked up here to reset the bar.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real track title is blanked, but the no_track text is left in
                        // place. If statusText equals getString(R.string.no_track) the title
                        // stays; if it holds a song title it becomes "".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }
                // The rows are redrawn after every state change so that they can reflect the new
                // playback state. recyclerView is set in onCreate and is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Positions use the same unit as the seek bar's max, which refreshPlaybackUi
                    // sets from getDuration. The same value feeds TimeFormatter for the text.
                    int seekPos = intent.getIntExtra("com.mivorio.dev546104.app985602.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text arriving
                // while the service is stopped blanks a shown song title instead, matching the
                // STATE_CHANGED Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do for a track change
            }
            else if ("com.mivorio.dev546104.app985602.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // A missing error message leaves the current title as it is.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // nothing to do
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; both
     * branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev546104.app985602.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to do
            }
        }
    }

    /**
     * Polling loop for the seek bar and current time. It reposts itself every 1000 ms while the
     * service reports playing, and it ends when playback stops, when the service is gone, or when
     * seekBar has been set to null by onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 marks an unknown position. The bar then gets -1, which a
                // SeekBar clamps to its minimum, and the text reads 0:00.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // continue updating while playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
     * service holds and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The later null checks on audioService cover a null result from serviceRef.get().
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // blink the time display if paused
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            // When the service already holds a non-empty playlist that matches this one, the
            // activity adopts the service's instance so that both share one current index and
            // player state, and the adapter is pointed at it. When the service holds no list or an
            // empty one, it receives this playlist instead. A different non-empty list on the
            // service is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startIndex is set to 0 and auto-resume is turned off each time this
                        // class hands the service a playlist here.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the starting intent wins over autoPlayFirst. Both are
                // cleared so that a later reconnection does not start playback again. Example: the
                // extra AutoPlayTrack=2 plays index 2 once, then autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are redrawn now that the service can supply a mode when no saved mode
            // or playlist mode exists.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects and merges the two named cache files
     * through the service, then starts a CacheSyncTask that brings the cache entries of this
     * playlist up to date off the main thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio544181_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio544181.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. stopBlinking stops the
     * ticks and forces the view visible, so a pause cannot leave the time hidden.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * A textColor of -1 means "derive from the theme": the toolbar theme's text color becomes the
     * accent, and the inactive color is computed from that theme and the accent. Example: with -1
     * and no toolbar_theme attribute, accentColor keeps its previous value and inactiveColor is
     * set equal to it. Any other textColor becomes the accent directly.
     */
    private void applyToolbarColor(int textColor)
    {
        if (textColor == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                accentColor = textColor;
            }
        }
        else
        {
            accentColor = textColor;
        }
        // Without a toolbar theme the inactive color falls back to the accent, so both indicators
        // then share one tint.
        inactiveColor = accentColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);
        }

        // These lookups shadow the fields of the same names and tint every control present in the
        // layout. The shuffle and repeat indicators start in the inactive color, and
        // updateShuffleIndicator and updateRepeatIndicator retint them for the current mode later.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio544181_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls layout is inflated into the stub once. The player buttons looked up
            // below exist only after this inflation.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated controls keep the ID set in their own layout
            // instead of one forced by the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are cached for updatePlayPauseButtons, which looks them up again if
        // they are still null.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // The indicators take clicks too: onClick toggles shuffle and cycles repeat through OFF,
        // ONE_TRACK and ALL_TRACKS.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, so the frequent
        // notifyDataSetChanged calls do not trigger a size relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
        {
            appLabelRes = AppIconUtils.getLabelRes(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // A dialog open at the time of saving makes the restart load offline; a pending fetch
            // does the same below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                // A fetch that was in progress counts as restoring track info, which makes the
                // manager load the playlist with a max age of 0 further down.
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored title text is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }
        }
        else
        {
            restoringTrackInfo = false;
        }

        // check intent for a track to auto-play
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            // -1 when the extra is absent. The value is consumed by onServiceConnected or by
            // refreshList, whichever first finds both a playlist and a bound service.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, the resource arrays decide the path. An expandable list is
        // requested from the manager and arrives later by broadcast. A plain list is built here
        // from the arrays and shown at once.
        if (!Audio544181_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio544181_track_types, R.array.Audio544181_track_files);

            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                // An expandable playlist is loaded by the manager service with a maximum age:
                // DAY_IN_MILLIS is 24 hours. A max age of 0 is passed instead while track info is
                // shown or being restored.
                boolean offlineMode = showingTrackInfo || restoringTrackInfo;

                // the playlist arrives later through the manager's broadcast
                requestPlaylistLoad(offlineMode ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // expand the playlist here and now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The title and the id, the class name, match those set in expandPlaylist, so both
                // paths produce playlists that carry the same identity.
                expander.title = "Audio544181/playlist_985602_546104_544181";
                Playlist.PlaylistExpander resourceExpander = expander
                        .fromResources(this, R.array.Audio544181_track_files, R.array.Audio544181_track_titles, R.array.Audio544181_track_descriptions,
                           R.array.Audio544181_track_types);
                resourceExpander.folderMode = Playlist.FolderMode.AUTOMATIC;
                // The saved or resolved modes are applied before build, so the new list starts in
                // the user's shuffle and repeat modes.
                resourceExpander.shuffleMode = resolveShuffleMode();
                resourceExpander.repeatMode = resolveRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // The services are not bound yet during onCreate, so refreshList only sets up the
                // adapter and the scroll position here; auto-play waits for onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // Already loading or expanding

            if (savedInstanceState == null)
            {
                // A fresh start recomputes the flags, while a recreation keeps the values restored
                // from savedInstanceState above.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio544181_track_types, R.array.Audio544181_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio544181_PlaylistManager.isExpanding(this))
            {
                // If the options menu does not exist yet, startRefreshSpinner only records the
                // request, and onCreateOptionsMenu starts the spinner later.
                startRefreshSpinner();
            }
        }

        // allow volume up/down to control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad fills contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // displayRotation, declared below, records the display rotation at creation.
            displayRotation = display.getRotation();
        }

        // The controls get theme-derived colors now; onToolbarSwatchReady can recolor them once a
        // swatch arrives.
        applyToolbarColor(-1);
    }

    private int displayRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Everything below goes into outState for onCreate to read back after recreation. The
        // scroll position is refreshed only while the dialog shows; otherwise the key is absent
        // and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked items follow the resolved modes. Any
        // shuffle mode other than SEQUENTIAL checks "on". A repeat mode other than ONE_TRACK or
        // ALL_TRACKS checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem modeItem = shuffleMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                int modeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(modeItemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether the superclass also sees the item. The two shuffle cases apply
        // the mode but leave it false, so those IDs reach the superclass too.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                handled = true;
                // This entry shows the no_current_track toast whatever the playback state is.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                Intent stopIntent;

                // Stop is sent as a service intent with the service's own stop action, and only
                // while a service is bound.
                if (audioService != null)
                {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The three repeat choices need a loaded playlist; without one nothing is set and
                // the item goes to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the list can return to it when the
                // expanded playlist arrives through refreshList.
                saveListState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String desc = "";

                // The share text comes from the first source that has data. The service's
                // now-playing title is wrapped in listening_to, and a remote current item adds its
                // URI after a space. Otherwise the playlist's current item goes through
                // describeItem, and otherwise the app label is used. Example: title "Song" on a
                // remote track gives the formatted listening_to text for "Song", then " " and the
                // URI.
                if (audioService != null && audioService.hasTrack())
                {
                    // get now-playing info
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (desc.length() > 0)
                        {
                            desc += " ";
                        }
                        desc += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    desc = describeItem(playlist.getCurrentItem());
                }

                if (desc.length() == 0)
                {
                    // Fallback when neither the service nor the playlist gives any text.
                    desc = getString(R.string.listening_to, AppIconUtils.getLabel(this, appLabelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        // Unhandled IDs, and the shuffle IDs, are passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    // no-op
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Returns "audio_event" on every call; it reads no state.
     */
    private static String buildEventName()
    {
        String releaseType = "Audio";
        return releaseType.toLowerCase() + "_event";
    }

    /**
     * True for a non-null URL that is not the last one recorded in lastBadUrl.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the main-thread handler, so this
     * method can be called from any thread. The dialog is filled from the result when there is
     * real data, and from the item alone when not.
     */
    void showTrackInfo(final AudioItem item, final ResultData result)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // dismiss the progress dialog
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // set track info strings
                    String stationStatus;

                    // ResultData.empty() is compared by reference, so that instance stands for "no
                    // metadata" and falls to the item-only branch.
                    if (result != null && result != ResultData.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        // Example: an item titled "Radio" with song title "Tune" gives "Radio",
                        // two line separators, then "Tune". An empty song title leaves just
                        // "Radio".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;

                        // Five status lines joined by the platform line separator: online state,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        stationStatus = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                     getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                     getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                     getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                     getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        stationStatus = "";
                    }
                    trackInfoShoutcast = stationStatus;
                    // This path has no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // show the track info dialog
                    showingTrackInfo = true;
                    // The first showDialog creates the dialog through onCreateDialog; every
                    // showDialog runs onPrepareDialog, which copies the strings set above into it.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Clears the six track info strings before a helper fills them in.
     */
    void clearTrackInfo()
    {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * Each new track info dialog starts scrolled to the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Marks the track info fetch finished.
     */
    void finishTrackInfoFetch()
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Share text for one item, returned wrapped in the listening_to string. Example: title "Song",
     * artist "A", year "1999", no album gives "Song (A, 1999)". An online item then gets " " and
     * its URI. With no title the URI alone is used, and with neither the result is empty.
     */
    private String describeItem(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parts in brackets are joined with ", ". Example: artist "A" and album "B"
                // with no year give " (A, B)". Album "B" and year "1999" alone give " (B, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemTitle += " (";
                    if (hasArtist)
                    {
                        itemTitle += artist;
                        if (hasAlbum)
                        {
                            itemTitle += ", " + album;
                        }
                        if (hasYear)
                        {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        itemTitle += album;
                        if (hasYear)
                        {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                if (item.isRemote())
                {
                    // itemTitle is non-empty in this branch because a title was required to enter
                    // it, so the space before the URI is added every time.
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }

                title = itemTitle;
            }
            else
            {
                // An item without a title is described by its URI alone, and with no URI either
                // the result stays empty and the caller falls back to the app label.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    title = item.uri;
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            Intent intent;

            switch (v.getId())
            {
                // Play hands the service this playlist and asks it to play the current index. With
                // no playlist the TRACK_INDEX extra is 0.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this list, Previous is sent to the service. Otherwise
                    // only the local current index moves back and the rows redraw, and nothing
                    // starts playing.
                    if (isPlayingCurrentPlaylist())
                    {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    // Mirrors Previous: the service advances when it plays this list, and
                    // otherwise the local index advances with the MANUAL reason and the rows
                    // redraw.
                    if (isPlayingCurrentPlaylist())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, with a
                    // toast naming the new state.
                    boolean wasSequential = resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                    if (wasSequential)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = resolveRepeatMode();
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                    // with its own toast.
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item ID is not a menu resource ID. onCreateContextMenu stores the adapter
        // position there, and the group ID picks the action. So "position" is a playlist index, and
        // every branch below passes it to playlist.getItem or a service call. An ID of -1 means no
        // position and falls through to the superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            Intent menuIntent = null;

            switch (item.getGroupId())
            {
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // Each sound choice first needs permission to write system settings, which
                        // is checked only from API 23. With it, the storage step follows; without
                        // it, the user is sent to the settings screen and the request waits in the
                        // pending fields.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(RUNTIME_PERMISSION_REQUEST_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettings(RUNTIME_PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(RUNTIME_PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettings(RUNTIME_PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_GROUP_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(RUNTIME_PERMISSION_REQUEST_ALARM_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettings(RUNTIME_PERMISSION_REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // describeItem can return "" for an item with neither title nor
                                // URI; the app-label text is used then.
                                String desc = describeItem(audioItem);
                                if (desc.length() == 0)
                                {
                                    desc = getString(R.string.listening_to, AppIconUtils.getLabel(this, appLabelRes));
                                }
                                menuIntent = new Intent(Intent.ACTION_SEND);
                                menuIntent.setType("text/plain");
                                menuIntent.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (menuIntent != null)
                        {
                            startActivity(menuIntent);
                        }
                    }
                    break;

                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // The item is stored before the dialog is shown because
                            // onPrepareDialog of the progress dialog reads gettingTrackInfo to
                            // start the fetch.
                            gettingTrackInfo = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams qualify. A play intent
                        // for this position, with the playlist id, the manager key prefix, an
                        // optional title and a pending playlist-load intent, is wrapped in a
                        // PendingIntent and handed to the download so the track can play when the
                        // download finishes.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntent matching ignores extras and intents with equal
                            // request codes would otherwise be merged.
                            int requestId = IdGenerator.next();
                            Playlist queue = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev546104.app985602.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                            if (queue != null)
                            {
                                playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_ID", queue.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_MANAGER_PREFIX", Audio544181_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev546104.app985602.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio544181_PlaylistManager.loadIntent(this, "Audio544181_playlist.json");
                            playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same URI and autoplay extras starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    menuIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                            AudioCacheService.class);
                                    menuIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
                                    menuIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", true);
                                    menuIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(menuIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                menuIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                menuIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
                                menuIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", false);
                                startService(menuIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_GROUP_STOP_DOWNLOAD:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_GROUP_PLAY_NOW:
                case CONTEXT_GROUP_PLAY:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop apply only when the service plays this list and the
                        // clicked row is its current track.
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case CONTEXT_GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        // Resetting the current track of the playing list seeks the player to 0
                        // and zeroes the stored progress. For any other track only the stored
                        // progress is zeroed, which needs the cache service. The rows redraw only
                        // if something was reset.
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                updated = true;
                            }
                        }
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_GROUP_DELETE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.delete(audioItem.uri);
                            }
                            else
                            {
                                menuIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                menuIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
                                startService(menuIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass; a recognised group returns true below
                    // even when its checks did nothing.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog createdDialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept because onPrepareDialog fills its fields and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                createdDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both the OK button and a cancel clear showingTrackInfo, so a
                                // recreation after closing does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                createdDialog = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog interrupts the task, clears the fetch
                        // state and removes the dialog, so the next showDialog builds a fresh one.
                        // Without a task the dialog just closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
            {
                createdDialog = super.onCreateDialog(id);
                break;
            }
        }

        return createdDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View stationHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View stationLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView stationText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (stationHeading != null)
                    {
                        stationHeading.setVisibility(View.VISIBLE);
                    }
                    if (stationLine != null)
                    {
                        stationLine.setVisibility(View.VISIBLE);
                    }
                    if (stationText != null)
                    {
                        stationText.setText(trackInfoShoutcast);
                        stationText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (stationHeading != null)
                    {
                        stationHeading.setVisibility(View.GONE);
                    }
                    if (stationLine != null)
                    {
                        stationLine.setVisibility(View.GONE);
                    }
                    if (stationText != null)
                    {
                        stationText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after layout; before layout the
                            // new text has no height and scrollTo would clamp to 0.
                            scrollView.post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            // The fetch method depends on the item: live streams are queried with
            // ShoutcastMetadataTask, asset items are read through an AssetFileDescriptor by
            // AssetMetadataTask, and any other item is passed as a path to FileTrackInfoTask.
            if (gettingTrackInfo != null)
            {
                AudioItem item = gettingTrackInfo;

                if (item.type.isLiveStream())
                {
                    // fetch shoutcast info unless the URL is the last one that failed
                    Audio544181$16 callback = null;
                    String url = item.uri;

                    // A URL equal to lastBadUrl is not fetched again. The dialog then shows only
                    // the title and description, with an empty result.
                    boolean newUrl = isNewUrl(url);

                    if (newUrl)
                    {
                        gettingTrackInfo = item;
                        // The callback receives the activity and the item, and trackInfoTask keeps
                        // the task so that a cancel can reach it.
                        callback = new Audio544181$16(this, item);
                        trackInfoTask = new ShoutcastMetadataTask(callback);
                        ((ShoutcastMetadataTask)trackInfoTask).execute(item.uri);
                    }
                    else
                    {
                        // A known failing URL gets no request; the info dialog opens with the
                        // item's own title and description.
                        showTrackInfo(item, ResultData.empty());
                    }
                }
                else
                {
                    // could be local file or asset file
                    gettingTrackInfo = item;
                    Audio544181$17 callback = new Audio544181$17(this, item);
                    if (item.isAsset())
                    {
                        trackInfoTask = new AssetMetadataTask(callback);
                        try
                        {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3". An empty or null folder
                            // leaves the uri unchanged, and so does a playlist still loading after a
                            // recreation: the asset then can't be opened.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                path = assetFolder + "/" + path;
                            }
                            // openFd throws IOException when the path does not name an asset, and
                            // the catch below handles that.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            ((AssetMetadataTask)trackInfoTask).execute(fd);
                        }
                        catch (IOException e)
                        {
                            // Opening the asset failed: the fetch state is cleared and a track info
                            // dialog with only the title and description is shown through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Audio544181$18(this, item));
                            }
                        }
                    }
                    else
                    {
                        // The URI is passed as the file's location.
                        trackInfoTask = new FileTrackInfoTask(callback);
                        ((FileTrackInfoTask)trackInfoTask).execute(item.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no item pending, nothing is fetched, and a runnable built with this
                    // activity is posted to the handler instead.
                    handler.post(new Audio544181$19(this));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RUNTIME_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RUNTIME_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RUNTIME_PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not used; the permission is re-checked with canWriteSettings. If granted
        // and a request is pending, it continues to the storage-permission step; if refused, the
        // request is dropped.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                boolean canWrite = canWriteSettings();
                if (canWrite)
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request, then takes one of three routes. If a rationale is due, it shows a
     * confirm dialog whose OK button requests the storage permission. Otherwise it requests the
     * permission directly. Both routes end in onRequestPermissionsResult. When the permission is
     * already held, the track is set at once.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRingtoneType at click time,
                                // which still holds the value stored above while the dialog is
                                // open.
                                ActivityCompat.requestPermissions(Audio544181.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  ringtoneType);
                // exit and return to onRequestPermissionsResult to do the work
                return;
            }
        }
        else
        {
            // Request codes 1, 2 and 3 map to the RingtoneManager types; any other value sets
            // nothing.
            switch (ringtoneType)
            {
                case RUNTIME_PERMISSION_REQUEST_RINGTONE:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RUNTIME_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RUNTIME_PERMISSION_REQUEST_ALARM_SOUND:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        // we get here if the permission was already granted
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;

    }

    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app985602"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // ringtoneType: 1 ringtone, 2 notification sound, 4 alarm sound
    private void setTrackAs(int trackIndex, int ringtoneType)
    {
        // Checks run in order, and the first failure shows a toast and stops: storage not mounted,
        // no playlist, invalid index, live stream, and a ringtone on a device with no phone radio.
        // Only then is the work handed to SetRingtoneService with the item, the playlist folder
        // and the type.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service reports back through the RINGTONE_SET and ERROR broadcasts that
        // SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameRes;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    private static boolean isExternalStorageMounted()
    {
        // True only in the fully mounted, readable and writable state; a read-only or missing card
        // fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onStart()
    {
        // Binds the services and registers the receivers that onStop releases, then refreshes the
        // player UI from whatever state is known.
        super.onStart();

        // set the player-type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (!serviceBound && !bindingService)
        {
            Intent intent;

            // Set before bindService so that a second onStart before the connection arrives does
            // not bind again.
            bindingService = true;

            intent = new Intent("com.mivorio.dev546104.app985602.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
            // go with the bind intent.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The START action only keeps the cache service started, so a download outlives the screen.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes the return value of bindService, which is true when the bind was
            // accepted, before onServiceConnected has run.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // audio-service receiver for stream-player broadcasts
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985602.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // set-ringtone service broadcasts
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app985602.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // PlaylistManager broadcasts
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(Audio544181_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio544181_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio544181_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio544181_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio544181_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh player UI
        refreshPlaybackUi();
    }

    /**
     * Runs off the main thread. For each track in the playlist it brings the cache entry in line
     * with the files on disk and with the service's live playback. It returns whether any entry
     * changed, so that onPostExecute redraws the list only when needed. It reads the activity's
     * fields directly, including ones the main thread can change.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio544181 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean listChanged = false;

            // Without both a playlist and a cache service there is nothing to sync, and the result
            // is false.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            else
            {
                // Caching turned off makes every cached file count as missing below, so the flags
                // and statuses of cached items are cleared.
                boolean autoCacheEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                boolean setStatus;
                CacheItem cachedItem;
                boolean itemExists;
                AudioCacheService cacheService;
                CacheItem.CacheState statusToSet;
                if (activity.audioService != null)
                {
                    // When the service plays another list, AudioItem.empty() is matched against
                    // the tracks in place of the service's current item.
                    boolean playingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0 ; i < numTracks && !isCancelled() ; i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            boolean playingTrack = track.matches(playingItem);
                            if (activity.audioCacheService.hasItem(url))
                            {
                                cachedItem = activity.audioCacheService.getItem(url);
                                // An entry flagged cached whose file is missing has its flag
                                // cleared. The file counts as present only with a non-empty file
                                // name whose path exists. Example: a file name of "" counts as
                                // missing.
                                if (cachedItem.cached)
                                {
                                    if (autoCacheEnabled && activity.audioCacheService != null)
                                    {
                                        itemExists = cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath
                                                (cachedItem.fileName)).exists();
                                    }
                                    else
                                    {
                                        itemExists = false;
                                    }
                                    if (!itemExists)
                                    {
                                        // there is no cached file
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (autoCacheEnabled && activity.audioCacheService != null)
                                    {
                                        itemExists = cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath
                                                (cachedItem.fileName)).exists();
                                    }
                                    else
                                    {
                                        itemExists = false;
                                    }
                                    if (itemExists)
                                    {
                                        // there is a cached file
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                statusToSet = cachedItem.status;
                                // With auto-download on, queued downloadable tracks that are not
                                // live streams start downloading.
                                if (autoDownloadEnabled && statusToSet == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable())
                                    {
                                        if (!track.type.isLiveStream())
                                        {
                                            activity.audioCacheService.download(track.uri);
                                        }
                                    }
                                }
                                else if (statusToSet == CacheItem.CacheState.PLAYING || statusToSet == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playingList || !playingTrack)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. In any other state
                            // its status is left unchanged.
                            if (playingList && playingTrack)
                            {
                                setStatus = true;
                                statusToSet = CacheItem.CacheState.NONE;
                                cacheService = activity.audioCacheService;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        statusToSet = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        statusToSet = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    statusToSet = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    setStatus = false;
                                }
                                if (activity.audioCacheService != null && setStatus)
                                {
                                    listChanged = true;
                                    cacheService.setItemStatus(url, statusToSet);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // no audio service: only check the cached files
                    int numTracks = activity.playlist.size();
                    for (int i = 0 ; i < numTracks && !isCancelled() ; i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                cachedItem = activity.audioCacheService.getItem(url);
                                if (cachedItem.cached)
                                {
                                    if (autoCacheEnabled && activity.audioCacheService != null)
                                    {
                                        itemExists = cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath
                                                (cachedItem.fileName)).exists();
                                    }
                                    else
                                    {
                                        itemExists = false;
                                    }
                                    if (!itemExists)
                                    {
                                        // there is no cached file
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (autoCacheEnabled && activity.audioCacheService != null)
                                    {
                                        itemExists = cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath
                                                (cachedItem.fileName)).exists();
                                    }
                                    else
                                    {
                                        itemExists = false;
                                    }
                                    if (itemExists)
                                    {
                                        // there is a cached file
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return listChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the main thread. A cancelled task or an unchanged list leaves the rows as
            // they are.
            Boolean listChanged = (Boolean)result;

            if (!isCancelled() && listChanged)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only with both a service and a playlist, when the service's playlist matches this
        // one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on each call because onStop sets the field to null. When this
        // list is not playing, the controls go to an idle state: bar disabled at 0, play button
        // shown, both times at 0:00, no_track title, no blinking.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            // Nothing more to do
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            // Nothing playing yet
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            int duration = audioService.getDuration();
            // The bar's max is the track duration, so positions from the service map straight onto
            // progress.
            seekBar.setMax(duration);

            // title may already have been set by broadcast
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                String nowPlayingText = audioService.getNowPlayingText();
                setTrackTitle(nowPlayingText);
            }

            String currentTime;
            String totalTime;
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                currentTime = TimeFormatter.format(currentPosition);
            }
            else
            {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);

            int totalTimeLength = audioService.getDuration();
            if (totalTimeLength != -1)
            {
                totalTime = TimeFormatter.format(totalTimeLength);
            }
            else
            {
                totalTime = "0:00";
            }
            setTotalTime(totalTime);

            if (audioService.isPlaying())
            {
                // Hand off to the updater
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // A fresh listener is set on each refresh. Only drags by the user act. They seek the
        // service when it plays this list, and the time text follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    String positionText = TimeFormatter.format(progress);
                    setCurrentTime(positionText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void stopBlinking()
    {
        // Only runs once the time view is known. It forces the view visible so that a blink cannot
        // leave it hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playing and when the service plays this list; in every
        // other case the play button shows. The buttons are looked up on demand.
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so onSaveInstanceState still keeps
        // the latest text.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void playTrack(int trackIndex)
    {
        AudioItem selectedItem;

        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            selectedItem = adapter.getItem(trackIndex);
        }
        else
        {
            selectedItem = null;
        }

        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Setting the view to null makes refreshPlaybackUi treat the title as unset and take
            // the new track's text from the service.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindingService = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (Audio544181_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                Playlist loadedPlaylist;
                final Playlist.RepeatMode previousRepeatMode;
                final Playlist.ShuffleMode previousShuffleMode;
                // Computed before the playlist is replaced. The service's list counts as in sync
                // when it has none or when its list matches the old playlist, and only then does
                // the service receive the new list below.
                boolean playingListInSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The current modes are captured first and written onto the incoming list, so a
                // load does not undo the user's shuffle and repeat choices.
                previousRepeatMode = resolveRepeatMode();
                previousShuffleMode = resolveShuffleMode();
                loadedPlaylist = Audio544181_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    expandTo(playlist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // A loaded list is saved back to the manager. Expanded lists are saved by the
                    // manager itself because expandPlaylist sets EXTRA_SAVE_AFTER_EXPANDING.
                    savePlaylistToManager();
                    if (playingListInSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // blink the time display if paused
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if (Audio544181_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // A failed load expands the playlist from the resource arrays instead.
                expandPlaylist();
            }
            else if (Audio544181_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                Playlist expandedPlaylist;
                final Playlist.RepeatMode previousRepeatMode;
                final Playlist.ShuffleMode previousShuffleMode;
                boolean playingListInSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                previousRepeatMode = resolveRepeatMode();
                previousShuffleMode = resolveShuffleMode();
                expandedPlaylist = Audio544181_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    expandTo(playlist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (playingListInSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no current playlist.
                stopRefreshSpinner();
            }
            else if (Audio544181_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action))
            {

            }
            else if (Audio544181_PlaylistManager.BROADCAST_ERROR.equals(action))
            {
                String statusString = intent.getStringExtra(Audio544181_PlaylistManager.EXTRA_STATUS);
                if (statusString != null)
                {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws
                    // otherwise. Only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        private void expandTo(Playlist newPlaylist)
        {
            if (audioService == null || newPlaylist == null)
            {
                return;
            }
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null)
            {
                Playlist.prepare();
                if (!playingList.isEqualTo(playlist))
                {
                    if (!playingList.matches(newPlaylist))
                    {
                        return;
                    }
                    int playingPos = playingList.getCurrentIndex();
                    if (playingPos == -1 || !AudioItem.areSame(playingList.getItem(playingPos), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            playingPos = newPlaylist.indexOf(currentTrack);
                            if (playingPos == -1)
                            {
                                // fall back to URL
                                playingPos = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            playingPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingPos))
                    {
                        newPlaylist.setCurrentIndex(playingPos);
                    }
                }
                // The new list also takes the service's playback state, which saveListState later
                // stores.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylistToManager()
    {
        Intent serviceIntent = new Intent(Audio544181_PlaylistManager.ACTION_SAVE, null,
                                          this, Audio544181_PlaylistManager.class);
        serviceIntent.putExtra(Audio544181_PlaylistManager.EXTRA_FILENAME, "Audio544181_playlist.json");
        Audio544181_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * maxAgeMillis is passed to the manager with the load request. DAY_IN_MILLIS is 24 hours.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent(Audio544181_PlaylistManager.ACTION_LOAD, null,
                                   this, Audio544181_PlaylistManager.class);
        intent.putExtra(Audio544181_PlaylistManager.EXTRA_FILENAME, "Audio544181_playlist.json");
        intent.putExtra(Audio544181_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    private boolean hasPhone()
    {
        boolean phone = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            phone = false;
        }

        return  phone;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed. EXPANDED status triggers a new expansion from
        // resources, and SAVED status requests a load with a one-day max age.
        if (playlistIsExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio544181_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent(Audio544181_PlaylistManager.ACTION_EXPAND, null,
                                   getApplicationContext(), Audio544181_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Audio544181/playlist_985602_546104_544181";
        expander.folderMode = Playlist.FolderMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.id = getClass().getName();
        Audio544181_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(Audio544181_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio544181_track_files);
        intent.putExtra(Audio544181_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio544181_track_titles);
        intent.putExtra(Audio544181_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio544181_track_descriptions);
        intent.putExtra(Audio544181_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio544181_track_types);
        intent.putExtra(Audio544181_PlaylistManager.EXTRA_FILENAME, "Audio544181_playlist.json");
        intent.putExtra(Audio544181_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio544181));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingList = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on another list.
                // Example: paused on this same list does not restart, while paused on another list
                // does. autoPlayTrack is cleared even when nothing was played.
                if (audioService.isStopped() || audioService.isPaused() && !playingList)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean playingList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingList)
                {
                    playTrack(0);
                }
            }
            else
            {
                // Without an auto-play request, autoPlayFirst stays unchanged.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev546104.app985602.AudioActivity", Context.MODE_PRIVATE);
    }

    // Resolution order:
    // 1. saved mode in app
    // 2. playlist mode
    // 3. audio service mode
    // 4. default mode
    // UI will always show the resolved mode.
    // When mode is changed, we'll update all three of these (if not null) and save the new mode.

    private Playlist.ShuffleMode resolveShuffleMode()
    {
        // savedShuffleMode returns the stored name, or SEQUENTIAL when none is stored, so the
        // playlist and service fallbacks are reached only when it returns null.
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode resolveRepeatMode()
    {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist runningPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (runningPlaylist != null)
        {
            runningPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffleNeeded = playlist != null ? !runningPlaylist.hasSameOrder(playlist) : true;
                if (shuffleNeeded)
                {
                    runningPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next resolveShuffleMode reads the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int tintColor;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;

                case SHUFFLE:
                    tintColor = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int tintColor;

            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode savedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private void startRefreshSpinner()
    {
        // With no refresh item yet, the request is only recorded and is started by
        // onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void restoreListScroll()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // The scroll position is saved on each pause, so refreshList can restore it later.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    private void saveListState()
    {
        if (layoutManager == null)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION means no row was fully visible, and that is stored as 0.
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being kept across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is busy with it, cancels the cache sync,
        // unbinds both services and unregisters the three receivers. Setting the view fields to
        // null makes the next start look them up again.
        super.onStop();

        // save the playlist unless the manager is already saving or expanding it
        if (playlistIsExpandable && !Audio544181_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToManager();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so onStart binds again. A bind still waiting for its
        // connection is released too.
        if (serviceBound || bindingService)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request does not carry over to the next
        // menu.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {

        // The metadata task is cancelled and all references to the item, the task and the service
        // are dropped before the activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        // The blinking would go on toggling the views of the destroyed activity.
        if (blinker != null)
        {
            blinker.stop();
        }

        super.onDestroy();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message)
    {
        // One Toast is created and reused, so each message replaces the text of the previous one.
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
