/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with
 * download and cache state kept by a bound AudioCacheService. The list is either built at once
 * from resource arrays or loaded, expanded and saved by the Audio544276_PlaylistManager service,
 * which hands the result over through its static current playlist and announces it by local
 * broadcast. onStart binds both services and registers the local receivers, the receivers and
 * service callbacks update the list, seek bar, title and play/pause buttons, and onStop saves
 * state, unbinds and unregisters them. Context menu actions for ringtone, notification and alarm
 * sounds pass through a settings-permission and storage-permission flow that keeps the pending
 * request in fields. Track info is fetched in the background behind a managed progress dialog.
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

/**
 * The activity is its own click listener for the music control buttons, its own row-click listener
 * and its own context menu creator; refreshList passes this three times to PlaylistAdapter, so all
 * three roles end up in the methods below.
 */
public class Audio544276 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Filled lazily in onCreate and used only to build the app label for share texts that have no
     * track to describe.
     */
    int labelRes = -1;
    private MenuItem refreshItem = null;
    /**
     * The ringtone request code (one of REQUEST_CODE_SET_*) waiting on a permission dialog, the
     * system write-settings screen or a runtime permission request; -1 means none is pending. It
     * is cleared on every outcome, granted or not.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index that goes with pendingRequestCode; onRequestPermissionsResult and onActivityResult
     * read it back once the user returns from the permission step.
     */
    private int pendingTrackIndex = -1;
    /**
     * The list the activity shows and plays from. It is replaced by the service's own instance
     * when onServiceConnected finds that they match, and by the manager's list when a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
     */
    private Playlist playlist = null;
    /**
     * True when Playlist.isExpandable says the tracks need the playlist manager service (load,
     * expand, save); false means the list is built in onCreate from the resource arrays. It is
     * restored from saved state so a recreated activity keeps the same mode.
     */
    private boolean playlistExpandable;
    private CacheController cacheObserver = null;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background reconciliation of cache entries, created when the cache service connects and
     * cancelled in onStop so it stops touching the list after the activity is hidden.
     */
    private CacheSyncTask syncTask = null;
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF; // for music controls
    private int secondaryColor = 0xDFFFFFFF; // for music controls
    /**
     * Stays 0 until onToolbarSwatchReady supplies a value other than -1, which is then also
     * applied to the music controls background.
     */
    private int toolbarColor = 0;
    /**
     * When true, refreshList or the service connection plays track 0 once the service is
     * available, and then clears the flag; onCreate starts it at false.
     */
    private boolean autoPlayPending = false;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private AudioService audioService = null;
    /**
     * Set only in onServiceConnected; onStop and onServiceDisconnected clear it.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so onStart does not issue a second bind while
     * the first connection is still on its way.
     */
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with the local
     * broadcast manager, so onStart registers each one once and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver = null;
    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Switches for the context menu entries; each is checked both when the menu is built and again
     * when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Display rotation recorded in onCreate; it stays -1 if no default display is returned.
     */
    private int rotation = -1;
    /**
     * Row to play automatically, read from the launching intent's "AutoPlayTrack" extra; -1 means
     * none. It is consumed once, either by refreshList or by onServiceConnected, whichever first
     * sees both a list and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again at the next
     * onPause.
     */
    private boolean retainingConfig = false;
    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu expands the refresh item when it finds this set. It is also kept across
     * recreation.
     */
    private boolean startProgressPending = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set for expandable
     * playlists.
     */
    private boolean needRefresh = false;

    private TextView titleView = null;
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;

    /**
     * Each tick flips the current-time label between visible and invisible, giving the blinking
     * clock shown while playback is paused; it is started on the Paused state and stopped by
     * stopBlinking and onDestroy.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility the next blink tick applies, inverted after each tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Polls the service for the play position once a second and writes it to the seek bar and the
     * time label. A position of -1 means no position, which shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // onStop nulls seekBar, so a tick that arrives after the activity is hidden ends here
            // and the chain of reposts stops.
            if ((audioService == null) || (seekBar == null))
                return;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // The runnable reposts itself only while the service is playing, so pausing or
            // stopping ends the polling; refreshPlaybackUi starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Saved scroll offset of the track info dialog, restored by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY = 0;
    /**
     * The six info strings fill the track info dialog; each one that is null or empty hides its
     * heading, divider and text in onPrepareDialog, and all are saved and restored across
     * recreation.
     */
    String infoTitle = null;
    String infoAlbum = null;
    String infoArtist = null;
    String infoYear = null;
    String infoShoutcast = null;
    String infoDescription = null;
    /**
     * True while the track info dialog is meant to be visible; its OK button and its cancel both
     * clear it.
     */
    boolean showingTrackInfo = false;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState, which
     * reads the dialog's scroll offset from it.
     */
    private View trackInfoView = null;
    /**
     * Track whose info is being fetched. It is parcelled into the saved state, so after recreation
     * onCreate sees it and the fetch starts again when the progress dialog is prepared.
     */
    AudioItem pendingItem = null;
    /**
     * Background task fetching track info; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    ExpandPlaylistTask pendingTask = null;
    /**
     * Uri compared in isNewUrl to decide whether a live stream gets a metadata fetch; volatile
     * because it may be written outside the main thread, and saved in onSaveInstanceState.
     */
    volatile String lastBadUrl = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and put back after recreation; several checks compare it with the no_track
     * placeholder.
     */
    private String statusText = null;

    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int PROGRESS_DIALOG_TRACK_INFO = 3;

    /**
     * Used both as runtime permission request codes and as values of pendingRequestCode;
     * applyRingtoneChoice and onRequestPermissionsResult map each one to a RingtoneManager sound
     * type.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Group ids of context menu items; the item id carries the row index. onCreateContextMenu here
     * adds the track info, ringtone, notification, alarm and share groups, and
     * onContextItemSelected also handles the remaining groups.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_DELETE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_DETAIL = 15;
    private static final int CONTEXT_MENU_GROUP_PLAY_PROGRESS_PLAY = 16;
    private static final int CONTEXT_MENU_GROUP_PLAY_PROGRESS_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_PLAY_PROGRESS_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body and no super call, so the superclass's handling of this
     * callback does not run for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The result comes back in onRequestPermissionsResult under the same code, which is one of
     * REQUEST_CODE_SET_*, so the sound type survives the request.
     */
    private void requestStoragePermission(int requestCode) {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
    }

    /**
     * Assumes telephony when the system returns no TelephonyManager and reports none only for
     * PHONE_TYPE_NONE; it hides the ringtone entry and refuses ringtones on such devices.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * setAsSound refuses to work unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android M there is no separate write-settings grant, so it is treated as given; from
     * M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then asks the user to confirm. A confirm opens the system
     * write-settings screen for this app's package with request code 50, which onActivityResult
     * handles by retrying applyRingtoneChoice; cancel or back clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog passes this one listener to both buttons, so the switch on
                // which tells confirm from cancel.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app985602"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        // The dialog itself does not change the setting; only the system screen started by a
        // confirm can grant it.
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    /**
     * Second gate of the sound flow: needs WRITE_EXTERNAL_STORAGE. Without it, it shows a
     * rationale dialog when the system asks for one, or requests the permission straight away, and
     * returns with the pending request kept for onRequestPermissionsResult. With the permission
     * granted it dispatches at once to setAsSound and clears the pending request.
     */
    private void applyRingtoneChoice(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Order of checks in the caller: write-settings permission first, then this storage
        // permission, then setAsSound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field at click time; it still holds the code stored on
                                // entry unless another request replaced it meanwhile.
                                requestStoragePermission(pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);
            }
            else {
                requestStoragePermission(requestCode);
            }
            // Returns without clearing pending values, because onRequestPermissionsResult reads
            // pendingTrackIndex when the answer arrives.
            return;
        }
        // A code outside the three sound types matches no case and only clears the pending
        // request.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Fills the content ad container once the superclass signals that delayed ads may load.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * When returning to an expandable list, re-runs whatever step the manager last reached: an
     * expanded but unsaved list is expanded again, and a saved list is reloaded if it is no older
     * than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio544276_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 24 * HOUR_IN_MILLIS is 86,400,000 ms, the maximum age the manager is given for
                // the saved file.
                loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544276_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A toolbarColor of -1 leaves the controls background unchanged; menuIconColor is passed on,
     * and -1 there makes applyColors fall back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int menuIconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
        }
        applyColors(menuIconColor);
    }

    /**
     * primaryColor comes from menuIconColor, or from the toolbar theme's text color when it is -1;
     * secondaryColor is the theme's inactive variant of it. Play, pause, prev, next, title and
     * both times get primaryColor, while shuffle and repeat get the inactive secondaryColor until
     * updateShuffleIcon or updateRepeatIcon marks them active.
     */
    private void applyColors(int menuIconColor) {
        // With -1 and no toolbar theme attribute, primaryColor keeps its previous value, the field
        // default on first use.
        if (menuIconColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = menuIconColor;
        }
        // secondaryColor starts equal to primaryColor and stays so when the theme has no toolbar
        // theme to derive an inactive color from.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(primaryColor);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(primaryColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Order matters here: the controls are inflated before any findViewById on their ids, the
     * recycler is set up before refreshList can attach an adapter, and saved state is read before
     * the playlist source is chosen, since showingTrackInfo and pendingItem change the maximum age
     * passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used for every receiver registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio544276_activity_title);

        // Replaces the stub with the music_controls layout. With NO_ID the inflated root keeps the
        // id from its own layout instead of taking one from the stub, which onToolbarSwatchReady
        // later looks up under R.id.music_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields because updatePlayButtons toggles their visibility on every
        // state change.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        // The recycler must exist in the layout; it is used without a null check here and in later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks labelRes as not loaded yet; the value is later passed to
        // AppIconUtils.getLabel for the fallback share text.
        if (labelRes == -1)
            labelRes = AppIconUtils.getLabelRes(this);

        // True when the track info dialog was showing or a fetch was in progress before
        // recreation; either case makes the playlist load with maximum age 0 instead of 24 hours.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem makes the progress dialog's prepare step start the fetch
            // again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing at save time, since the offset is only
            // saved then.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restores the mode chosen by the previous instance; the branch below may overwrite it
            // when the manager is idle.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation, including recreation, so a recreated activity sees the same
            // extra again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is off at creation; only autoPlayTrack can trigger playback from
        // refreshList.
        autoPlayPending = false;
        // When the manager is idle, either ask it to load the saved expandable list or build the
        // list here from resources and show it at once. When it is already loading, this instance
        // waits for its broadcast; on a first creation it works out needRefresh, and it shows the
        // spinner if an expansion is under way.
        if (!Audio544276_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio544276_track_types, R.array.Audio544276_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normally 86,400,000 ms (24 hours) is passed; 0 is passed while track info is
                // being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * DateUtils.HOUR_IN_MILLIS : 0);
            }
            else {
                // Builds the list straight from four resource arrays: files, titles, descriptions
                // and types.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.title = "Audio544276/playlist_985602_546104_544276";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio544276_track_files, R.array.Audio544276_track_titles, R.array.Audio544276_track_descriptions, R.array.Audio544276_track_types);
                tracks.folderMode = Playlist.FolderMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The class name is also the id expandPlaylist gives its lists, so both paths
                // produce lists with the same id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // After recreation the saved playlistExpandable and needRefresh are kept; only a first
            // creation computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio544276_track_types, R.array.Audio544276_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner while the manager is expanding; if the menu is not built yet,
            // showRefreshItem defers this through startProgressPending.
            if (Audio544276_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        // Only the default display is read; its rotation is kept in the rotation field.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Tints the controls from the theme now; onToolbarSwatchReady may retint them later with a
        // palette color.
        applyColors(-1);
    }

    /**
     * The share item is forced into the toolbar as an icon when shareActionEnabled and removed
     * otherwise. The refresh item is kept only when needRefresh; it is stored for showRefreshItem
     * and expanded at once if a spinner was asked for before the menu existed. Any other case
     * leaves refreshItem null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument variant gets the already inflated menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Marks the submenu entries that match the current shuffle and repeat modes, which come from
     * preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Starts at "off" so a repeat mode outside the three cases still checks an entry.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled ids return true; unhandled ones fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the service when it has a track, else from the list's
                // current row, else from the app label. Example: now-playing text "Song" with a
                // remote current item uri u gives listening_to("Song") followed by a space and u.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves text empty.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    // An index of -1 means no current row, and the text stays empty for the
                    // fallback below.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = describeTrack(currentItem);
                    }
                }
                // Fallback wraps the app label from labelRes in the same listening_to format.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppIconUtils.getLabel(this, labelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            break;
            // For the two shuffle ids handled stays false, so the superclass also receives them
            // after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            break;
            // Saves the scroll position first, then starts a fresh expansion from resources;
            // expandPlaylist shows the spinner and the EXPANDED or ERROR broadcast hides it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            break;
            // Sends the service's stop action as an intent to the service's own class rather than
            // calling it directly.
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each start binds the playback service and the cache service, registers the three local
     * receivers and refreshes the playback controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change made on another screen applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that neither a completed nor an in-flight bind is repeated.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent svcIntent = new Intent("com.mivorio.dev546104.app985602.audio.action.START", null, this, AudioService.class);
                svcIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                bindService(svcIntent, playbackConnection, BIND_AUTO_CREATE);
            }
        }

        // cacheBound holds bindService's own result, so a failed bind is retried at the next
        // onStart.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.START", null, this, AudioCacheService.class);
            // Starting before binding keeps the cache service running after onStop unbinds, as a
            // started service stays alive until it is stopped.
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // The five playback broadcasts are all handled by AudioServiceReceiver, which ignores them
        // unless the service is playing this activity's list.
        if (audioReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app985602.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService is still null, so the controls show the idle state;
        // onServiceConnected calls this again once the service is bound.
        refreshPlaybackUi();
    }

    /**
     * Saves the scroll position and the current track each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Uses the activity-private preferences, separate from getPrefs, which holds the shuffle and
     * repeat modes.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current index are stored only when a list exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be killed.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Every key written here is read back in onCreate; the key names must stay identical on both
     * sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Track info flow
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only when the dialog is showing; otherwise no offset is saved
        // and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the expandable list unless the manager is already saving, stops the cache sync,
     * unbinds both services, unregisters all receivers, drops cached views and collapses the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping when a save is running avoids starting a second SAVE for the same file.
        if (playlistExpandable && !Audio544276_PlaylistManager.isSaving(this))
            savePlaylist();

        // cancel(true) also sets isCancelled, which ends the sync loops early and makes
        // onPostExecute return.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are reset so onStart binds again; serviceBinding left true would block the
        // next bind. A bind still waiting for its connection is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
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

        // Nulled so they are looked up again next time; a null seekBar also stops the progress
        // updater at its next tick.
        titleView = null;
        seekBar =  null;

        // Also clears startProgressPending, so a spinner does not reappear by itself at the next
        // menu creation.
        hideRefreshItem();
    }

    /**
     * Cancels any track info fetch and stops the blinker before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        // Cancelling keeps a finishing fetch from posting a dialog for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Drops the service reference so nothing here keeps using it after destruction.
        audioService = null;

        // The blinking would go on toggling the views of the destroyed activity.
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Called by PlaylistAdapter with the long-pressed row. The row index is used as every item's
     * id, which is how onContextItemSelected knows the row; an invalid index yields an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // A missing list or an out-of-range index adds no items.
        if ((playlist == null) || !playlist.isValidIndex(index))
            return;

        // A null item still gets sound and share entries under a generic title, but no track info
        // entry.
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, since a device without a phone cannot ring.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row index set in onCreateContextMenu; -1 means the item did not come from
     * that menu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every group below reads this index against the current playlist, which may have changed
        // since the menu was built.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            // Downloads only downloadable, non-live items. Without a bound cache service it starts
            // the service with a DOWNLOAD intent and AUTOPLAY false; with one it calls download
            // directly.
            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    // The application context is used so the intent does not hold
                                    // on to this activity.
                                    Intent intent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else {
                                    cacheService.download(audioItem.uri);
                                }
                            }
                        }
                    }
                }
            }
            break;
            // Cancelling needs a bound cache service; without one the choice does nothing.
            case CONTEXT_MENU_GROUP_DELETE: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Removing from cache works either way: through a DELETE intent when unbound, or
            // directly when bound.
            case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
            }
            break;
            // The three sound groups share one path: write-settings permission first, then
            // applyRingtoneChoice for storage permission, then setAsSound.
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        applyRingtoneChoice(REQUEST_CODE_SET_RINGTONE, trackIndex);
                    else
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE, trackIndex);
                }
            }
            break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings())
                        applyRingtoneChoice(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                }
            }
            break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings())
                        applyRingtoneChoice(REQUEST_CODE_SET_ALARM, trackIndex);
                    else
                        requestWriteSettings(REQUEST_CODE_SET_ALARM, trackIndex);
                }
            }
            break;
            // Shows a toast when there is no list or no item at the row, otherwise sends a
            // plain-text share of the described track.
            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int message = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            // describeTrack returns an empty string when the item has neither
                            // title nor uri, and the app label fallback is used then.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppIconUtils.getLabel(this, labelRes));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            message = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        message = R.string.error_no_playlist;
                    }
                    if (message != 0) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
            }
            break;
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG_TRACK_INFO);
                    }
                }
            }
            break;
            // Plays after download: builds a PLAY intent for the service carrying the row, list
            // id, manager prefix, an optional title and a PendingIntent to reload the saved
            // playlist, wraps it in a PendingIntent and hands that to the cache service as the
            // action to run once the download allows playback.
            case CONTEXT_MENU_GROUP_PLAY_NOW: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate ids from IdGenerator keep PendingIntent.getService from
                            // returning a previously created PendingIntent for an earlier request
                            // with the same code and equal intent.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev546104.app985602.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_MANAGER_PREFIX", Audio544276_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty()))
                                intent.putExtra("com.mivorio.dev546104.app985602.extra.TITLE", title);
                            // The reload intent points at the same saved playlist file that
                            // savePlaylist writes.
                            Intent managerIntent = Audio544276_PlaylistManager.createLoadIntent(this, "Audio544276_playlist.json");
                            intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // The same PendingIntent travels either as an argument to
                                // startDownload on a bound service or as the AUTOPLAY_INTENT extra
                                // of a DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent download = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;
            // Both play groups behave like a row tap.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_DETAIL: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Acts only when the row is the service's current track in this activity's list; it
            // resets startIndex, turns auto-resume off and then sends the pause action.
            case CONTEXT_MENU_GROUP_PLAY_PROGRESS_PLAY: {
                if (audioService != null) {
                    boolean isCurrentTrack = (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                }
            }
            break;
            case CONTEXT_MENU_GROUP_PLAY_PROGRESS_STOP: {
                if (audioService != null) {
                    boolean isCurrentTrack = (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                }
            }
            break;
            // For the service's current track it seeks to 0 and zeroes the stored progress; for
            // any other row it only zeroes the stored progress, which needs a bound cache service.
            // The rows are redrawn only when something was reset.
            case CONTEXT_MENU_GROUP_PLAY_PROGRESS_RESET: {
                if ((audioService != null) && (playlist != null)) {
                    boolean updateUi = false;
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        updateUi = true;
                    }
                    else if (cacheService != null) {
                        // Without a bound cache service a non-current row is left unchanged and
                        // updateUi stays false.
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        updateUi = true;
                    }
                    // A full data-set refresh redraws every row, since the adapter reads progress
                    // from the cache.
                    if (updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A negative index means the click had no valid adapter position and is ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Uses pendingTrackIndex stored before the request. An empty result array, as when the request
     * is interrupted, or a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_CODE_SET_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_CODE_SET_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only request code 50, the write-settings screen, is handled here; the superclass gets every
     * result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // applyRingtoneChoice then checks the storage permission, so a grant here may
                // still lead to a second permission request.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    applyRingtoneChoice(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Still no write-settings permission: the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills them before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case PROGRESS_DIALOG_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and discards the dialog, but only if a
                // task is running; otherwise the dialog is just dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing the managed dialog makes the next showDialog build a new
                            // one instead of reusing this instance.
                            removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            // The inflated content view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Managed dialogs run this before each showing. The track info dialog gets its fields filled
     * from the saved strings; the progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // When showingTrackInfo is false the dialog is shown with whatever its views last
            // held.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = infoTitle;
                    // A null or empty title shows the track_has_no_title string.
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                // Each optional field is a heading, a divider line and a text view shown or hidden
                // together; artist, album, year, stream status and description follow the same
                // pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // the offset is the restored or reset trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG_TRACK_INFO) {
            // With no pending item, for example after the fetch was cleared, a posted
            // Audio544276$19 runs instead.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams whose uri is not the remembered lastBadUrl get a Shoutcast
                    // metadata fetch; others show track info with an empty result at once.
                    boolean isShoutCast = isNewUrl(audioItem.uri);
                    if (isShoutCast) {
                        pendingItem = audioItem;
                        ShoutcastMetadataTask.DataListener listener = new Audio544276$16(this, audioItem);
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                    else {
                        showTrackInfo(audioItem, ResultData.empty());
                    }
                }
                else {
                    // Non-live items: the metadata is read from a bundled asset or from the uri
                    // through a file task, and both report to the same listener.
                    pendingItem = audioItem;
                    TrackInfoListener listener = new Audio544276$17(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String path = audioItem.uri;
                            // Asset uris are relative to the playlist folder when it has one:
                            // folder "music" and uri "a.mp3" give "music/a.mp3". A playlist still
                            // loading after a recreation has none, and the asset can't be opened.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                                path = folder + "/" + path;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for instance when it is missing.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // On failure the fetch state is cleared and Audio544276$18 is posted
                            // with the item, so the spinner is not left waiting.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio544276$18(this, audioItem));
                            }
                        }
                    }
                    else {
                        // The uri is passed as a plain string to the file task.
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio544276$19(this));
            }
        }
    }

    /**
     * True for any non-null uri except lastBadUrl, which is kept across recreation under
     * "LastBad7Html".
     */
    private boolean isNewUrl(String uri) {
        // Example: with lastBadUrl null every non-null uri counts as new; with lastBadUrl equal to
        // u, only u is refused.
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Clears the fetch state first, then does the dialog work on the handler, which was created
     * with the activity and so runs on its thread; callers may be background tasks.
     */
    void showTrackInfo(final AudioItem item, final ResultData result) {
        // Clearing before posting means a recreation in between no longer restarts a fetch that
        // has already finished.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                    String shoutcast;
                    // A null result or the shared empty result shows only the item title with no
                    // stream status.
                    if ((result != null) && (result != ResultData.empty())) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title gives just "Radio".
                        infoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
                        // A non-zero online value reads as online; listener counts and bitrate
                        // follow, one per line.
                        shoutcast =
                                getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        // The stream status text stays empty, so onPrepareDialog hides that
                        // section.
                        infoTitle = item.title;
                        shoutcast = "";
                    }
                    infoShoutcast = shoutcast;
                    // Artist, album and year are always set empty here, so those sections are
                    // hidden and only title, status and description can show.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Nulls all six info strings; onPrepareDialog then shows the no-title fallback and hides every
     * other section.
     */
    void clearTrackInfo() {
        infoTitle = null;
        infoAlbum = null;
        infoArtist = null;
        infoYear = null;
        infoShoutcast = null;
        infoDescription = null;
    }

    /**
     * Next showing of the dialog starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the running fetch without cancelling it.
     */
    void finishTrackInfoFetch() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The list is handed over through the manager's static slot before the SAVE intent starts, so
     * the service finds it when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.SAVE", null, this, Audio544276_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", "Audio544276_playlist.json");
        // Saves whatever playlist currently holds, which may be null before a list has been
        // loaded.
        Audio544276_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
     * makes PlaylistManagerReceiver expand from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.LOAD", null, this, Audio544276_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", "Audio544276_playlist.json");
        // Maximum age in milliseconds the saved file may have to be accepted, for example
        // 86,400,000 for 24 hours.
        intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Gives the manager an empty list carrying the current modes and the class-name id, then the
     * ids of the four resource arrays to fill it from, and asks it to save after expanding. The
     * spinner stays until the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio544276_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Audio544276/playlist_985602_546104_544276";
        expander.folderMode = Playlist.FolderMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // Set before startService so the service finds the skeleton list when it starts expanding.
        Audio544276_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILES_RES_ID", R.array.Audio544276_track_files);
        intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544276_track_titles);
        intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio544276_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio544276_track_types);
        intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", "Audio544276_playlist.json");
        // Because the manager saves after expanding, the EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    // Hands the given playlist to the service, keeping the service's current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list. A service with no list simply receives the
        // new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.prepare();
                // Callers have already put newPlaylist into playlist, so this usually compares the
                // service's list with the new one; if they differ and do not match, the service
                // keeps its own list.
                if (!playing.isEqualTo(playlist)) {
                    if (!playing.matches(newPlaylist))
                        return;
                    // Carries the service's current track over to the new list so playback does
                    // not jump to another row.
                    int index = playing.getCurrentIndex();
                    // If the service's list has no current index, or its current row is not the
                    // item the service reports per AudioItem.areSame, the item is searched in the
                    // new list, first as an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state whenever the service already had
                // a list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // startIndex is reset after every hand-over, as in the other places that give the
            // service a list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private file used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app985602.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. loadShuffleMode returns null only when getPrefs does, so the list,
     * service and SEQUENTIAL fallbacks apply only then.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Missing key means SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
        // valueOf throw IllegalArgumentException.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same rule as getShuffleMode: the stored value, defaulting to OFF, wins whenever preferences
     * exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                // The final setColorFilter after the switch runs for this case too, so the icon
                // ends tinted primaryColor.
                case ALL_TRACKS:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the activity list, redraws the icon, persists it and
     * shows an optional toast; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        saveRepeatMode(mode);
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * The name is stored, so loadShuffleMode can read it back through valueOf.
     */
    private void saveShuffleMode(Playlist.ShuffleMode mode) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
    }

    private void saveRepeatMode(Playlist.RepeatMode mode) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only changes its tint to primaryColor; SEQUENTIAL
     * restores the plain icon in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                // Shuffle has a single drawable, so only the tint marks the mode.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity list is reshuffled each time SHUFFLE is chosen; the service's list gets the new
     * mode and is reshuffled under the condition below.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // SEQUENTIAL only changes the mode and does not restore the previous order.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playing = audioService != null ? audioService.getPlaylist() : null;
        if (playing != null) {
            playing.shuffleMode = mode;
            // The service's list is reshuffled only when there is no activity list or
            // hasSameOrder(playlist) is false.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null || !playing.hasSameOrder(playlist)))
                playing.shuffle();
        }
        updateShuffleIcon(mode);
        saveShuffleMode(mode);
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * If the menu does not exist yet, the request is remembered in startProgressPending and
     * applied by onCreateOptionsMenu; otherwise the refresh item's action view is expanded at
     * once.
     */
    private void showRefreshItem() {
        startProgressPending = refreshItem == null;
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Collapses the refresh item's action view and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressPending = false;
    }

    /**
     * The adapter is created on first call with the row layout and with this activity as click
     * listener and menu creator; later calls swap in the current list. It then restores scroll,
     * and once the service exists handles auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // A null playlist still creates the adapter, so the recycler has one from the first call
        // on.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio544276));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restored on every call, so a reloaded list returns to the saved row.
        restoreListIndex();
        if (playlist != null) {
            if (audioService != null) {
                // Auto-play happens when the service is stopped, or paused on a different list; a
                // service paused on this list, or playing, is left alone. autoPlayTrack is
                // consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                    // Example: autoPlayTrack 3 with a stopped service plays row 3; with the
                    // service paused on this list nothing starts, and the request is dropped.
                    if (audioService.isStopped())
                        playTrack(autoPlayTrack);
                    else if (audioService.isPaused()) {
                        if (!playlistIsPlaying)
                            playTrack(autoPlayTrack);
                    }
                    // Without a service this is not reached, so onServiceConnected still sees the
                    // request.
                    autoPlayTrack = -1;
                }
                else {
                    // The usual path: no auto-play asked for, nothing more to do.
                    if (!autoPlayPending)
                        return;
                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped())
                        playTrack(0);
                    else if (audioService.isPaused()) {
                        if (!playlistIsPlaying)
                            playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The item is looked up through the adapter, so an index the adapter cannot resolve does
     * nothing beyond moving the list's current index. Needs the service object; the list is handed
     * to it and a PLAY intent with the row index is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Assumes the recycler exists, which onCreate ensures.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svcIntent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", trackIndex);
                startService(svcIntent);
                // Forces setTrackTitle to look the title view up again.
                titleView = null;
                // After a disconnect the service object remains but the binding is gone, so it
                // binds again and onServiceConnected refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(svcIntent, playbackConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Handles the music control buttons wired in onCreate; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play:
            {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current row, or row 0 when there is no list.
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    svcIntent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", trackIndex);
                    svcIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
            case R.id.pause:
            {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            }
            break;
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            }
            break;
            case R.id.prev:
            {
                // Prev and next go to the service only when it plays this activity's list;
                // otherwise they just move the list's current row and redraw, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            case R.id.next:
            {
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            case R.id.indicator_shuffle:
            {
                // Shuffle toggles between two modes, while repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }
            break;
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // The mode comes from getRepeatMode, so the cycle follows the stored preference
                // rather than the service.
                switch (mode) {
                    case OFF:
                    {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    }
                    break;
                    case ONE_TRACK:
                    {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * False when either the service or the list is missing; otherwise Playlist.matches decides
     * whether the service's list counts as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text can still be
     * saved and restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    /**
     * The buttons show playing only for this activity's list; while the service plays another list
     * the play button stays visible. Exactly one of play and pause is visible whenever both
     * buttons exist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // A false argument is kept as is; only a claimed playing state is checked against the
        // list.
        if (isPlaying)
            isPlaying = isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is found once and cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String theCurrentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(theCurrentTime);
    }

    private void setTotalTime(String theTotalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(theTotalTime);
    }

    /**
     * On connect it takes the service out of the binder, refreshes the controls and starts
     * blinking if this list is paused. It then reconciles lists: a non-empty matching service list
     * replaces the activity's, an empty or missing one receives the activity's, and a different
     * non-empty one is left alone. Finally pending auto-play runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Resumes the paused-state blinking that the activity lost while it was hidden.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playing = audioService.getPlaylist();
                    // A matching list is adopted by instance, so the activity and the service then
                    // share one list and its current index.
                    if ((playing != null) && (playing.size() != 0)) {
                        boolean samePlaylist = playlist.matches(playing);
                        if (samePlaylist) {
                            // The adapter is pointed at the same instance so the rows show the
                            // service's state.
                            playlist = playing;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(playing);
                        }
                    } else {
                        // The service had no list or an empty one, so it takes this activity's
                        // list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    // autoPlayTrack has priority over autoPlayPending; both are cleared once used.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Icons are redrawn after connecting because the stored modes may differ from what the
            // controls show.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps the old object, so playTrack binds
        // again when used.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the service, switches it to the shared cache file, merges this
     * activity's own cache file into it, and only then starts CacheSyncTask to reconcile the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // switchTo runs before loadAndMerge, and the sync task starts only after both return.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio544276_cache.dat");
            // owner must be set before execute, since doInBackground reads the activity's fields
            // through it.
            syncTask = new CacheSyncTask();
            syncTask.owner = Audio544276.this;
            syncTask.execute();
        }

        // Disconnect keeps cacheService; onStop is where it is nulled.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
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
     * Reacts to the playlist manager's broadcasts: a loaded or expanded list replaces the
     * activity's list and is synced to the service, a missing saved list triggers an expansion,
     * and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService becomes false when there is no service or the service holds a
            // different list; a service with no list still receives the new one.
            boolean updateService = true;
            if ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null) || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager returns the list through its static slot, not through the intent.
                Playlist loadedPlaylist = Audio544276_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Each freshly loaded list is saved back, which refreshes the saved file.
                    savePlaylist();
                    // Reached only with a non-null service, because updateService is false when
                    // audioService is null.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
                return;
            }
            // No usable saved list: build one from resources through the manager.
            if ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Like the loaded case, except that the manager has already saved the list and the
            // spinner is hidden.
            if ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio544276_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR only the ERROR_EXPANDING status hides the
            // spinner; valueOf throws for a name that is not a PlaylistStatus constant.
            if (!"com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshItem();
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
     * Updates the controls from the playback service's broadcasts: state changes, position,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's list.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist)
                return;

            if ("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and the new title and resets time and seek
                    // bar to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been nulled in onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio544276.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // A real title is cleared to an empty string; the no_track placeholder is
                        // left showing.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi also restarts the progress updater, which stopped when
                    // playback paused.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Pausing starts the blinking clock; the Preparing, Stopped and Playing states
                    // stop it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                // Rows are redrawn after every state change so the playing row's display follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position updates arrive only while the seek bar field is set; after onStop they
                // are dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app985602.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder.
                if (text == null || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    // While the service is stopped, a new text does not replace a real title,
                    // which is cleared to an empty string instead.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.mivorio.dev546104.app985602.broadcast.ERROR".equals(intentAction)) {
                // The error message replaces the title; an error without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Stops the blinking and leaves the current time visible.
    private void stopBlinking() {
        // Needs the time view to exist, since it must be made visible again after blinking.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on every call. While the service plays this list, the bar is
     * enabled and set to the duration and position, the title is filled if missing, the times are
     * shown and the updater started; otherwise every control is reset to the idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            // Without a track the bar is enabled but kept at 0 and the times are not touched.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text is shown only when no title view is cached, no title is
                // stored, or the placeholder is showing, so a title set by an error or by the
                // state receiver is kept.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                // Polling starts one second later and only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // User drags seek the service only while it plays this list, but the time label
            // follows the drag in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Play or pause buttons follow the service's current state.
            updatePlayButtons(audioService.isPlaying());
        }
        else {
            // Idle state: disabled bar at 0, both times "0:00", placeholder title, no blinking,
            // rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * Order of checks: storage mounted, list present, valid row, not a live stream, and telephony
     * for ringtones; the first failure shows a toast. The work itself is done by
     * SetRingtoneService, which gets the item, the list folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // The toast names the requested sound type, for example the alarm sound name for
        // TYPE_ALARM.
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                // Live streams have no fixed file to install as a sound.
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    // Notification and alarm sounds are still allowed without telephony.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // The list folder travels with the item, as for the asset paths in track info.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                int message = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            int message = R.string.error_no_playlist;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast instance is reused, so quick mode toggles replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Background pass over the list that makes cache entries agree with the files on disk and with
     * the playback state, then redraws the rows if anything changed; it reads the owner's fields
     * from a background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Set by the cache connection before execute; doInBackground reads it without a null
         * check.
         */
        Audio544276 owner = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            // Needs both a list and a bound cache service; otherwise it reports no change.
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                // With a service, file checks are followed by playback-state fixes; without one
                // only the file checks run.
                if (owner.audioService != null) {
                    boolean isPlayingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list the comparison item is
                    // AudioItem.empty().
                    AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // The loop checks isCancelled on each row, so onStop's cancel ends it early.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // fileExists is false whenever caching is disabled, so with
                                    // caching off every cached entry in the list loses its flag.
                                    boolean fileExists = cachingEnabled && owner.cacheService != null && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.cacheService.getPath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // An uncached entry marked DOWNLOADED is repaired: flagged as
                                    // cached if its file exists, otherwise reset to NONE.
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cachingEnabled && owner.cacheService != null && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.cacheService.getPath(cacheItem.fileName))).exists();
                                        if (fileExists)
                                            owner.cacheService.setItemFlag(uri, true);
                                        else
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState currentState = cacheItem.status;
                                // Queued downloads are restarted only when
                                // CachePrefs.isAutoDownloadEnabled is on, and never for live streams.
                                if (autoDownloadEnabled && (currentState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                }
                                else if ((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING)) {
                                    // A row left marked PLAYING or STREAMING that is not the
                                    // service's current track in this list is set to STOPPED.
                                    if ((!isPlayingThisPlaylist || !isCurrentItem)) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row gets its status even without a cache entry; a
                            // service neither playing nor paused leaves it as it is.
                            if ((isPlayingThisPlaylist && isCurrentItem)) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service: example, a cached entry whose file exists is skipped, a
                    // cached entry whose file is gone loses its flag, an uncached DOWNLOADED entry
                    // is repaired, and all other entries are skipped without setting changed.
                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = cachingEnabled && owner.cacheService != null && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.cacheService.getPath(cacheItem.fileName))).exists();
                                    // continue skips changed = true, so rows that were already
                                    // consistent do not cause a redraw.
                                    if (fileExists)
                                        continue;
                                    owner.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cachingEnabled && owner.cacheService != null && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.cacheService.getPath(cacheItem.fileName))).exists();
                                        if (fileExists)
                                            owner.cacheService.setItemFlag(uri, true);
                                        else
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                // Reached only when a flag or status was written for this row.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            // Boxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task leaves the rows as they are.
         */
        @Override
        protected void onPostExecute(Object data) {
            if (isCancelled())
                return;

            // doInBackground always returns a Boolean, so the cast holds.
            boolean changed = (Boolean)data;
            if (changed && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The same listener serves both buttons and must switch on which; back or touch outside goes
     * to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onConfirmListener).setNegativeButton(android.R.string.cancel, onConfirmListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Example: title "Song", album "A", artist "B", year "Y" give "Song (A, B, Y)"; artist and
     * year only give "Song (B, Y)"; a remote item adds a space and its uri. Without a title the
     * uri alone is used.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty.
                boolean anyInfo = hasAlbum || hasArtist || hasYear;
                StringBuilder description = new StringBuilder(title);
                if (anyInfo) {
                    description.append(" (");
                    if (hasAlbum) {
                        description.append(album);
                        if (hasArtist)
                            description.append(", ").append(artist);
                        if (hasYear)
                            description.append(", ").append(year);
                    }
                    else if (hasArtist) {
                        description.append(artist);
                        if (hasYear)
                            description.append(", ").append(year);
                    }
                    else if (hasYear) {
                        description.append(year);
                    }
                    description.append(")");
                }
                // Remote items get their uri after the description so the shared text points at
                // the stream.
                if (item.isRemote()) {
                    if (description.length() > 0)
                        description.append(" ");
                    description.append(item.uri);
                }
                trackName = description.toString();
            }
            else {
                // An item with no title and no uri yields an empty string.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }
        // Only a non-empty result is wrapped in listening_to; callers then substitute the app
        // label.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }
}
