/*
 * Runs a music player screen. A RecyclerView lists the tracks of one Playlist, and the buttons,
 * seek bar, context menu and options menu turn taps into intents for a bound AudioService, an
 * AudioCacheService and SetRingtoneService. onCreate builds the controls and either builds the
 * playlist from array resources or asks Audio544311_PlaylistManager to load or expand it; that
 * result comes back through PlaylistManagerReceiver. onStart binds both services and registers
 * three local broadcast receivers, and onStop saves, unbinds and unregisters them. When the
 * playback service connects, the two playlists are reconciled, and AudioServiceReceiver updates
 * the controls only while they match. Shuffle and repeat modes live in SharedPreferences and are
 * read before any playlist or service value.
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
 * The activity is its own click listener for the control buttons, and it is also the adapter's
 * row-click listener and context-menu builder, so row taps arrive in onItemClick and long presses
 * in onCreateContextMenu with the adapter position.
 */
public class Audio544311 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean sFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker sThemeChecker = new MivorioActivity.ParentChecker();
    /**
     * Set from the swatch color in onToolbarSwatchReady and painted as the background of the music
     * controls row.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText", restored in onCreate,
     * and compared with the no_track string to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Null until playbackConnection connects, and set back to null in onDestroy. Nearly every
     * playback path checks it before use, because the binder's reference may also give null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect.
     */
    private boolean cacheBound;
    /**
     * When this is null, the context-menu cache actions fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Each of these three receivers is registered in onStart only when its field is null, and is
     * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on every cache-service connection and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * The scroll offset of the info dialog's ScrollView. It is saved in the bundle and reapplied
     * by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six texts fill the info dialog. A null or empty value hides that section's heading,
     * line and text. All six go into the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. While it is non-null, onSaveInstanceState stores it
     * as "GettingTrackInfo", so a recreated screen counts as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup. Cancelling the progress dialog or destroying the activity
     * cancels it and drops the reference.
     */
    ExpandPlaylistTask metadataTask;
    /**
     * Volatile, so a write from another thread is seen by the main thread. isNewUrl compares
     * against it, and a live stream whose URL equals it skips the network lookup and shows an
     * empty result.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes from Audio544311_PlaylistManager (loaded or expanded) rather
     * than being built directly. It gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point with both a playlist and a connected service starts track 0,
     * unless a pending autoPlayIndex takes priority.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null when the menu has none, and then showRefreshSpinner only
     * records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request that arrived before the menu existed. onCreateOptionsMenu applies it and
     * showRefreshSpinner clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for manager-driven playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be up. The dialog's OK button and cancel clear it,
     * and it decides whether onCreate loads the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After a match with the service it may be replaced by the
     * service's own instance, so both then change the same object.
     */
    private Playlist playlist;
    private CacheController cacheCallback;
    /**
     * These views sit in the inflated controls stub and are looked up lazily on first use. seekBar
     * and trackTitleView are nulled in onStop, so they are found again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the label resource is not known yet. onCreate fills it, and the share fallback text
     * uses it.
     */
    int appNameRes = -1;
    /**
     * The menu code (1 ringtone, 2 notification, 3 alarm) and the track index of a ringtone
     * request waiting on a permission. -1 in both means nothing is pending, and every outcome path
     * resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * The two colors start equal and are replaced by applyToolbarColors: active for the play
     * controls and texts, inactive for shuffle and repeat when they are off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is true once the playback connection is live. serviceBinding is true from the
     * bindService call until onStop, so onStart does not bind a second time.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * The four show flags start true and decide which context-menu entries are added and acted on.
     * The ringtone entry also needs telephony.
     */
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareAction;
    /**
     * The visibility to apply on the next blink tick. It flips on every tick.
     */
    private boolean blinkVisible;
    /**
     * Handler() uses the looper of the thread that constructs the activity, so posted work such as
     * showTrackInfo's dialog code runs there.
     */
    private final Handler mainHandler;
    /**
     * The display rotation read in onCreate; -1 until it is known.
     */
    private int displayRotation;
    /**
     * The track to play once both a playlist and the service are present. It comes from the
     * "AutoPlayTrack" extra, -1 means none, and it is consumed once.
     */
    private int autoPlayIndex;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private Blinker blinkController;
    private Runnable progressUpdater;

    public Audio544311() {
        super();
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = 0xDFFFFFFF;
        this.inactiveColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.showRingtoneMenu = true;
        this.showNotificationMenu = true;
        this.showAlarmMenu = true;
        this.showShareMenu = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayIndex = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
                // The binder carries a reference to the service, and its get() may give null. That
                // is why the steps below check audioService again.
                audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
                serviceBound = true;
                // The controls are refreshed before reconciliation, so the seek bar, times and
                // title show the service's current track at once.
                updatePlaybackUi();
                // A service already paused on this list makes the current time blink from the
                // start.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service with no list, or an empty one, adopts this screen's list from its
                    // first position, with auto-resume off.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                    // A pending auto-play index is tried before the refresh flag, and either path
                    // clears needsPlaylistRefresh so track 0 is not also played later.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        needsPlaylistRefresh = false;
                    } else if (needsPlaylistRefresh) {
                        playTrack(0);
                        needsPlaylistRefresh = false;
                    }
                }
                // The icons are read through getShuffleMode and getRepeatMode, which prefer the
                // saved preferences over the now-connected service.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared. audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
                cacheBound = true;
                // switchTo runs before loadAndMerge, so the records read from
                // Audio544311_cache.dat are merged into the audio_cache.dat store.
                cacheService.switchTo("audio_cache.dat");
                cacheService.loadAndMerge("Audio544311_cache.dat");
                // Then the cache records are brought in line with the files and the player.
                cacheTask = new CacheUpdateTask();
                // The activity must be set before execute, because doInBackground reads the
                // playlist and both services through it.
                cacheTask.activity = Audio544311.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // cacheService itself is not cleared here, so later code may still hold the old
                // reference.
                cacheBound = false;
                cacheCallback = null;
            }
        };
        this.blinkController = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView textView = currentTimeView;
                    int visibility;
                    // Visibility alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
                    // space, so the controls row does not shift while the time blinks. Each tick
                    // flips blinkVisible.
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    // XOR with true flips the flag; for example, false gives true and the next
                    // tick gives false again.
                    blinkVisible = blinkVisible ^ true;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // One tick copies the service position into the seek bar and the current-time
                // text. For example, position 65000 is formatted by TimeFormatter for the label.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // A position of -1 means the service has none, and the label then shows
                        // "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        // The runnable reposts itself every 1000 ms only while playing, so pausing
                        // ends the loop. updatePlaybackUi starts it again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share sentence from the item. Title "Song" with artist "Ann", album "Hits" and
     * year "1999" gives "Song (Ann, Hits, 1999)", and a title with only a year gives "Song
     * (1999)". No title falls back to the bare URL, with no parenthesis and no showsUrl suffix. A
     * null item, or one with neither title nor URL, gives an empty string.
     */
    private String buildShareText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String text = item.title;
            if (text == null || text.length() <= 0) {
                String url = item.uri;
                if (!(url == null || url.length() <= 0)) {
                    trackText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and those parts are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(text);
                    sb.append(" (");
                    text = sb.toString();
                    if (hasArtist) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(text);
                        sb2.append(artist);
                        text = sb2.toString();
                        if (hasAlbum) {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append(text);
                            sb3.append(", ");
                            sb3.append(album);
                            text = sb3.toString();
                        }
                        if (hasYear) {
                            StringBuilder sb4 = new StringBuilder();
                            sb4.append(text);
                            sb4.append(", ");
                            sb4.append(year);
                            text = sb4.toString();
                        }
                    } else if (hasAlbum) {
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append(text);
                        sb5.append(album);
                        text = sb5.toString();
                        if (hasYear) {
                            StringBuilder sb6 = new StringBuilder();
                            sb6.append(text);
                            sb6.append(", ");
                            sb6.append(year);
                            text = sb6.toString();
                        }
                    } else if (hasYear) {
                        StringBuilder sb7 = new StringBuilder();
                        sb7.append(text);
                        sb7.append(year);
                        text = sb7.toString();
                    }
                    StringBuilder sb8 = new StringBuilder();
                    sb8.append(text);
                    sb8.append(")");
                    text = sb8.toString();
                }
                // Remote items get their URI after a space. For example, "Song (Ann)" becomes
                // "Song (Ann) " followed by the URI.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    String url = item.uri;
                    StringBuilder sb9 = new StringBuilder();
                    sb9.append(text);
                    sb9.append(url);
                    text = sb9.toString();
                }
                trackText = text;
            }
        }
        // A non-empty result is wrapped in the listening_to string format.
        return trackText.length() > 0 ? getString(R.string.listening_to, new Object[]{trackText}) : "";
    }

    /**
     * Menu codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The menu code
     * also serves as the permission request code, so onRequestPermissionsResult can tell which
     * type was asked for. The request is stored in the pending fields before any dialog appears.
     */
    private void setRingtoneOrSound(int menuCode, int trackIndex) {
        this.pendingRingtoneType = menuCode;
        this.pendingTrackIndex = trackIndex;
        // Any result other than PackageManager.PERMISSION_GRANTED means storage access must be
        // asked for first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog comes first, and the
            // permission request waits for its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The dialog reports DialogInterface.BUTTON_NEGATIVE or BUTTON_POSITIVE.
                            // Only the positive button keeps the pending values alive for the
                            // permission result.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still holds menuCode here, so the request
                                // code is the same as on the direct path below.
                                ActivityCompat.requestPermissions(Audio544311.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is requested at once, and the method returns with
            // the pending values kept for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuCode);
            return;
        }
        // The permission is already granted. The pending fields are cleared right after the call,
        // because no callback will read them.
        switch (menuCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, with maxAgeMillis as its maximum age in
     * milliseconds. The value is 86,400,000 (24 × 60 × 60 × 1000, one day) on a normal start or
     * restart, and 0 when onCreate is restoring track info.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(Audio544311_PlaylistManager.ACTION_LOAD, null, this, Audio544311_PlaylistManager.class);
        intent.putExtra(Audio544311_PlaylistManager.EXTRA_FILENAME, "Audio544311_playlist.json");
        intent.putExtra(Audio544311_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
        startService(intent);
    }

    /**
     * Turns a stream metadata result into the info dialog texts. The lookup is marked finished at
     * once, so neither onSaveInstanceState nor a later cancel sees it.
     */
    void showTrackInfo(final AudioItem item, final ResultData result) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    // A null or empty result keeps only the item's title and hides the stream
                    // section.
                    if (result == null || result == ResultData.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is put under the item title after a blank line. For
                        // example, title "Radio" and song "Tune" give "Radio", an empty line, then
                        // "Tune".
                        if (result.getSongTitle().length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(item.title);
                            sb.append(lineSeparator);
                            sb.append(lineSeparator);
                            sb.append(result.getSongTitle());
                            trackInfoTitle = sb.toString();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcastText = new StringBuilder();
                        // A non-zero online value gives the online text and zero the offline one,
                        // followed by listener counts, peak, maximum and bitrate, one per line.
                        shoutcastText.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastText.append(lineSeparator);
                        shoutcastText.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}));
                        shoutcastText.append(lineSeparator);
                        shoutcastText.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}));
                        shoutcastText.append(lineSeparator);
                        shoutcastText.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}));
                        shoutcastText.append(lineSeparator);
                        shoutcastText.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)}));
                        trackInfoShoutcast = shoutcastText.toString();
                    }
                    // Artist, album and year are cleared, so their sections are hidden. The
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers call these three between removing the progress dialog and showing
     * the info dialog: the six texts are cleared, the dialog starts scrolled to the top, and the
     * lookup counts as finished, so it is neither saved nor cancelled later.
     */
    static void clearTrackInfo(Audio544311 audio) {
        audio.trackInfoTitle = null;
        audio.trackInfoAlbum = null;
        audio.trackInfoArtist = null;
        audio.trackInfoYear = null;
        audio.trackInfoShoutcast = null;
        audio.trackInfoDescription = null;
    }

    static void resetTrackInfoScroll(Audio544311 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void finishTrackInfoFetch(Audio544311 audio) {
        audio.metadataTask = null;
        audio.trackInfoItem = null;
    }

    /**
     * SHUFFLE only recolors the button with the active color and keeps its current drawable.
     * SEQUENTIAL and any other value set the shuffle icon in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Changes shuffle for both the local list and the service's list, then updates the icon, saves
     * the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local list or its order differs
            // from the one just shuffled locally.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, and loadSavedShuffleMode reads it back with valueOf, so
                // the key and the names must stay in step. commit writes the change synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and ONE_TRACK end in the active color,
     * while OFF and any other value use the plain repeat icon in the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the local list, the icon and the "REPEAT_MODE" preference are all updated, so
     * getRepeatMode returns the new mode from any source.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument. A
     * separate cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the service is
     * playing this activity's playlist. The hidden one is GONE. Buttons are looked up lazily
     * because they sit in the inflated controls stub.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives false for a null URL. For example, with lastBadUrl "u1", "u1" gives false and "u2"
     * gives true, and a null lastBadUrl lets every non-null URL through.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Used on API 23 and later when the app may not write system settings. It stores the pending
     * request, and the positive button opens the system screen for this package with request code
     * 50, which onActivityResult picks up.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app985602"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Merges the newly loaded playlist with the one the playback service holds,
     * keeping the service's current track selected, then hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's current list, the selection is not
                // recomputed, and only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service list unrelated to the new one is left alone, and the method
                    // returns without handing anything over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index is missing or points at a different item than its
                    // current one, the current item is looked up in the new list, first as an item
                    // and then by URI.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // its selection unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queuing several
     * toasts. The toast is LENGTH_SHORT.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * swatchColor is the background color and textColor the foreground color. -1 for swatchColor leaves
     * the background as it is, and -1 for textColor makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Works out the active and inactive colors and applies them to every control. When -1 is
     * passed and no toolbar theme exists, activeColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                color = this.activeColor;
            }
        } else {
            this.activeColor = color;
        }
        // inactive starts equal to active and is derived from the toolbar theme when one exists.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color. updateShuffleIcon and updateRepeatIcon
        // switch them to active when their mode is on.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for TYPE_RINGTONE a device with telephony. Each failure shows a long toast
     * (LENGTH_LONG). Otherwise SetRingtoneService does the work, and its broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                // An index outside the playlist gives a null item, which ends in the
                // could-not-get-item toast.
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    Intent intent;
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The item, the playlist folder and the RingtoneManager type go to
                        // SetRingtoneService as extras under its own keys.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily, because the controls come from the stub, and does nothing while it
     * is missing.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Hands this playlist to the service and asks it to play the track at index. Nothing is sent when the
     * adapter has no item there or the service is not connected yet.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is set on the local list even when nothing is sent, so the list shows the
            // selection.
            this.playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            // The play action carries only the index. The service reads the track from the list
            // just handed to it.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped, so the next setTrackTitle looks it up again.
            this.trackTitleView = null;
            // When not yet bound, binding now (with BIND_AUTO_CREATE) makes
            // onServiceConnected call updatePlaybackUi; otherwise it is called directly.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544311_activity_title);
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
        return sThemeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // requestSettingsPermission. If access was granted, the stored request runs again and may
        // still ask for storage permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneOrSound(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each button id maps to one service action. prev and next move only the local selection when
     * the service is not on this list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this list over and starts from its current index, or from index 0
                    // when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = 0;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this list, previous and next go to the service. Otherwise
                // the local list moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the new state is shown in a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                }
            }
        }
    }

    /**
     * The menu group carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position, which onContextItemSelected reads back. No entries are
     * added for a position outside the playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int adapterPosition) {
        if (this.playlist != null && this.playlist.isValidIndex(adapterPosition)) {
            AudioItem item = this.playlist.getItem(adapterPosition);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, adapterPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and telephony, matching setRingtone's refusal
            // of TYPE_RINGTONE on devices without it.
            if (this.showRingtoneMenu && hasTelephony()) {
                contextMenu.add(1, adapterPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                contextMenu.add(2, adapterPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                contextMenu.add(3, adapterPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                contextMenu.add(4, adapterPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group and item id set by onCreateContextMenu: the group picks the action and the
     * item id is the track position. An item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        Intent intent = null;
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the item and shows progress dialog 3. onPrepareDialog then starts the
        // lookup that fills the info dialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.showRingtoneMenu) {
                    // Writing system settings must be allowed first. Otherwise the write-settings
                    // dialog stores the request and onActivityResult replays it.
                    if (canWriteSettings()) {
                        setRingtoneOrSound(1, itemId);
                        break;
                    } else {
                        requestSettingsPermission(1, itemId);
                        break;
                    }
                }
                break;
            case 2:
                if (this.showNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(2, itemId);
                        break;
                    } else {
                        requestSettingsPermission(2, itemId);
                        break;
                    }
                }
                break;
            case 3:
                if (this.showAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(3, itemId);
                        break;
                    } else {
                        requestSettingsPermission(3, itemId);
                        break;
                    }
                }
                break;
            case 4:
                if (this.showShareMenu) {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // An empty share text falls back to "listening to" with the app label.
                            String shareText = buildShareText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppIconUtils.getLabel(this, this.appNameRes)});
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Downloads with autoplay are only for downloadable items that are not live
                    // streams.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        // This PLAY intent is wrapped in a PendingIntent and handed to the cache
                        // service with the download. It carries the track index, playlist id,
                        // manager prefix, title and a PendingIntent that reloads the saved
                        // playlist.
                        Intent playIntent = new Intent("com.mivorio.dev546104.app985602.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_MANAGER_PREFIX", Audio544311_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app985602.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio544311_PlaylistManager.createLoadIntent(this, "Audio544311_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // load and play PendingIntents do not replace each other.
                        playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false
                        // does the same work through startService.
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        } else {
                            this.cacheService.download(item.uri);
                            break;
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        break;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the track at that position.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when this list is the service's list and the item is
                // its current track, so this menu never controls a different list's playback.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    // Restarting the service's current track seeks to 0 and clears its cached
                    // progress. Any other track only has its cached progress cleared, which needs
                    // the cache service.
                    boolean changed = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (changed) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The rows are redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            // Delete works like download: a direct call when the cache service is
                            // bound, or a DELETE intent when it is not.
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            break;
                        } else {
                            this.cacheService.delete(item.uri);
                            break;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Every receiver registered in onStart uses this local broadcast manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio544311_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls come from a ViewStub, so their views can only be found after inflate().
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root's own id in place. A null inflate result
            // hides the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppIconUtils.getLabelRes(this);
        }
        boolean restoringTrackInfo = false;
        // On restore, restoringTrackInfo becomes true when the info dialog was open or a lookup was in progress.
        // The bundle keys must match onSaveInstanceState, including LastBad7Html.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" names the track to start once a playlist and the service are both
            // ready; -1 means none.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.needsPlaylistRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from the saved JSON, and a
        // plain one is built from the array resources right away. When the manager is busy, its
        // broadcast will deliver the list later.
        if (!Audio544311_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio544311_track_types, R.array.Audio544311_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // One day's maximum age on a normal start; 0 when the info dialog is open or a
                // lookup was in progress.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? Audio544311_PlaylistManager.MILLI_SECONDS_PER_DAY : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.title = "Audio544311/playlist_985602_546104_544311";
                Playlist.PlaylistExpander withResources = builder.fromResources(this, R.array.Audio544311_track_files, R.array.Audio544311_track_titles, R.array.Audio544311_track_descriptions, R.array.Audio544311_track_types);
                withResources.folderMode = Playlist.FolderMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same as in expandPlaylist.
                withResources.id = getClass().getName();
                this.playlist = withResources.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags here; a restore keeps the values read from
            // the bundle.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio544311_track_types, R.array.Audio544311_track_files);
            }
            // A spinner is requested while expansion runs. onCreateOptionsMenu shows it once the
            // menu exists.
            if (Audio544311_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // AudioManager.STREAM_MUSIC makes the volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * A managed dialog is created once per id, until removeDialog discards it, and onPrepareDialog
     * fills it on every show. Id 2 is the info dialog and id 3 the progress dialog of a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is inflated here and kept in trackInfoView, where onPrepareDialog and
                // onSaveInstanceState find it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel does anything only while a lookup runs: it stops the task,
                        // forgets the item and removes the progress dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as SHOW_AS_ACTION_ALWAYS.
        if (this.showShareAction) {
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
        // Without refreshNeeded, the refresh item is removed and refreshItem is nulled, so the
        // spinner helpers do nothing.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled, so its result cannot reach this destroyed activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        // The blinking would go on toggling the views of the destroyed activity.
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // The service's now-playing text is used when it has a track. Otherwise the local
                // list's current item goes through buildShareText.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        shareText = buildShareText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    // A no_track or empty text becomes empty, and a remote item's URI is appended
                    // after a space.
                    String listeningTo = (nowPlayingText == null || nowPlayingText.length() <= 0 || nowPlayingText.equals(getString(R.string.no_track))) ? "" : getString(R.string.listening_to, new Object[]{nowPlayingText});
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(listeningTo);
                        sb.append(currentItem.uri);
                        shareText = sb.toString();
                    } else {
                        shareText = listeningTo;
                    }
                }
                // When nothing else applies, the share text falls back to "listening to" with the
                // app label.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppIconUtils.getLabel(this, this.appNameRes)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also gets to handle them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stores the first fully visible row, so restoreListPosition can scroll back to
        // it.
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills the five sections from the track info fields. Dialog 3 starts the lookup that
     * fits the item: stream metadata, an asset file or a plain file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description each show their heading, line and
                // text only when their text is non-empty, and are GONE otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the text has been laid out
                            // and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio544311.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // For a live stream with a new URL, ShoutcastMetadataTask queries the stream.
                    // A URL equal to lastBadUrl shows an empty result at once.
                    if (isNewUrl(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        ItemDataListener shoutcastListener = new ItemDataListener(this, audioItem);
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastListener);
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ResultData.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                ItemTrackInfoListener fileListener = new ItemTrackInfoListener(this, audioItem);
                // Bundled assets are opened relative to the playlist folder. For example, folder
                // "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder uses the url
                // as is, and so does a playlist still loading after a recreation.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    this.metadataTask = assetTask;
                    try {
                        String assetPath = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(folder);
                            sb.append("/");
                            sb.append(assetPath);
                            assetPath = sb.toString();
                        }
                        // openFd throws IOException when the asset cannot be opened. The catch
                        // clears the lookup state and posts ItemResetRunnable.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.trackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new ItemResetRunnable(this, audioItem));
                        }
                    }
                    return;
                }
                // Any other item is read by FileTrackInfoTask from its URI.
                FileTrackInfoTask fileTask = new FileTrackInfoTask(fileListener);
                this.metadataTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item, for example when the dialog is recreated without a saved one,
            // ErrorToastRunnable reports it.
            if (this.mainHandler != null) {
                this.mainHandler.post(new ErrorToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // The check marks follow the saved modes: SEQUENTIAL checks shuffle-off and any
                // other mode checks shuffle-on; repeat defaults to the off item.
                MenuItem checkedShuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedRepeatItem = repeatMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the menu codes used as request codes by setRingtoneOrSound. Denial does
        // nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to a manager-driven list re-expands it when the manager's status is
        // EXPANDED, or reloads the saved file with a one-day maximum age when it is SAVED.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio544311_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio544311_PlaylistManager.MILLI_SECONDS_PER_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending lookup is saved, so onCreate can restart it through the restored progress
        // dialog.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing, and otherwise the
        // saved value stays as it was.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read before binding, so it reflects any change made while the screen
        // was stopped.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService while the first connection is pending. The
        // binding flag is BIND_AUTO_CREATE.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app985602.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download outlives this screen.
        startService(new Intent("com.mivorio.dev546104.app985602.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts from the playback service.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985602.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app985602.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // Manager actions are the manager's ACTION_PREFIX plus each broadcast name, and
        // PlaylistManagerReceiver compares against the same strings.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio544311_PlaylistManager.ACTION_PREFIX + Audio544311_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio544311_PlaylistManager.ACTION_PREFIX + Audio544311_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio544311_PlaylistManager.ACTION_PREFIX + Audio544311_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio544311_PlaylistManager.ACTION_PREFIX + Audio544311_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio544311_PlaylistManager.ACTION_PREFIX + Audio544311_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // The controls are drawn from whatever the service already holds before its connection
        // callback arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it comes from the manager and the manager is not already
        // saving or expanding.
        if (this.playlistExpandable && !Audio544311_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding resets both flags so onStart binds again, also for a bind still waiting for
        // its connection.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The cache connection is unbound unconditionally, because onStart binds it every time.
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title and seek bar are dropped, so updatePlaybackUi and setTrackTitle look
        // them up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "audio_event" from the lowercased activity type.
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws IllegalArgumentException
     * otherwise, for example for the raw menu code 3.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                StringBuilder sb = new StringBuilder();
                sb.append("Invalid type: ");
                sb.append(type);
                throw new IllegalArgumentException(sb.toString());
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the list from the four array resources and save it to the JSON
     * file. The empty playlist with title, modes and id is passed through the manager's static
     * setCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio544311_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio544311_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.title = "Audio544311/playlist_985602_546104_544311";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio544311_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(Audio544311_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio544311_track_files);
        intent.putExtra(Audio544311_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio544311_track_titles);
        intent.putExtra(Audio544311_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio544311_track_descriptions);
        intent.putExtra(Audio544311_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio544311_track_types);
        intent.putExtra(Audio544311_PlaylistManager.EXTRA_FILENAME, "Audio544311_playlist.json");
        intent.putExtra(Audio544311_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // The spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter once and afterwards only swaps its list. Pending auto-play runs only
     * when the service is stopped, or paused on a different list, so a paused track from this same
     * list is not restarted. When the playlist or the service is still null, the flags stay set
     * for onServiceConnected to handle.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio544311));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The saved scroll position is restored each time the list is set.
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else if (this.needsPlaylistRefresh) {
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.needsPlaylistRefresh = false;
        }
    }

    /**
     * A named file shared by shuffle and repeat modes, separate from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app985602.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns OFF by default whenever preferences exist, so the list, service
     * and OFF fallbacks run only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same order holds as for repeat: saved preference, then the local list, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf needs an exact enum name, the same as the one setRepeatMode writes with
            // name().
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to the top row.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and it is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Together with the row, the list's player state and current index are
                    // recorded when a playlist exists.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private boolean canWriteSettings() {
        // From API 23 (M), writing system settings needs a separate user grant; earlier releases rely
        // on the manifest permission alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means no telephony; a missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // The state must be Environment.MEDIA_MOUNTED ("mounted").
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view is expanded and the pending flag is cleared.
     * Otherwise only the request is kept for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * The pending request is cleared even when there is no menu item.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. When the service is on another list or missing,
     * everything resets to no track, and otherwise the seek bar, times, title and buttons follow
     * the service.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlaybackButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when none has been set or it still shows
                    // no_track, so a pending error message or a blank stopped title stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progress ticker while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every call; the touch start and stop callbacks do
                // nothing.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // With fromUser, only user drags seek, and only when this list is the
                        // one playing. Programmatic setProgress calls do not loop back into the
                        // service.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlaybackButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The list goes to the manager through its static setCurrentPlaylist before the save intent
     * starts, so the service finds it there.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Audio544311_PlaylistManager.ACTION_SAVE, null, this, Audio544311_PlaylistManager.class);
        intent.putExtra(Audio544311_PlaylistManager.EXTRA_FILENAME, "Audio544311_playlist.json");
        Audio544311_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stopping the blink also leaves the time visible, so a pause that ended mid-blink does not
     * leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Positions below 0, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int adapterPosition) {
        if (adapterPosition >= 0) {
            playTrack(adapterPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Brings each playlist item's cache record into line with the files on disk and the service's
     * playback state, off the main thread. It returns whether any record changed, so onPostExecute
     * redraws only then.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio544311 activity;

        /**
         * True only with a bound cache service, a non-empty file name, and a file present at the
         * service's path for that name.
         */
        private boolean hasCachedFile(String fileName) {
            return this.activity.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.activity.cacheService.getPath(fileName)).exists();
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasCachedFile;
            boolean changed = false;
            AudioItem audioItem;
            String uri;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // With offline caching off, no file counts as present, so cached items lose their
                // flag and downloaded ones drop to NONE.
                boolean isKeepOffline = CachePrefs.isCachingEnabled();
                boolean isAutoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the lists differ, currentItem is AudioItem.empty(), and the matches &&
                    // isSameTrack test below still fails because matches is false.
                    AudioItem currentItem = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // The loop checks isCancelled on every pass, so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean isSameTrack = audioItem.matches(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A cached record whose file is missing loses its cached flag. A
                                // DOWNLOADED record is flagged cached when its file exists, and is
                                // reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    hasCachedFile = isKeepOffline && hasCachedFile(cacheItem.fileName);
                                    if (!hasCachedFile) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    hasCachedFile = isKeepOffline && hasCachedFile(cacheItem.fileName);
                                    if (hasCachedFile) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.status;
                                // With auto-download on, a QUEUED downloadable track that is not a
                                // live stream is downloaded. A PLAYING or STREAMING record that is
                                // not the service's current track becomes STOPPED.
                                if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!matches || !isSameTrack) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // and PAUSED when paused.
                            if (matches && isSameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cached and downloaded flags are
                    // repaired, and no status is derived from playback.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean keepCached = isKeepOffline && hasCachedFile(cacheItem.fileName);
                                    if (keepCached) {
                                        // Records already in the right state are skipped without
                                        // counting as a change.
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    hasCachedFile = isKeepOffline && hasCachedFile(cacheItem.fileName);
                                    if (hasCachedFile) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the task was not cancelled, something changed, and
            // the list still exists.
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs the list the manager loaded or expanded and keeps the service and controls in step
     * with it. NOT_LOADED falls back to expanding, SAVED is ignored, and ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((Audio544311_PlaylistManager.ACTION_PREFIX + Audio544311_PlaylistManager.BROADCAST_PLAYLIST_LOADED).equals(action)) {
                // This is computed before the playlist is replaced: the service is updated only
                // when it has no list or its list matches the old local one.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio544311_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The saved repeat and shuffle modes are put onto the loaded list, so they win
                    // over what the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again right away through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this list starts the time blinking, just as on
                    // connection.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ((Audio544311_PlaylistManager.ACTION_PREFIX + Audio544311_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED).equals(action)) {
                // When nothing could be loaded, the list is rebuilt from resources.
                expandPlaylist();
            } else if ((Audio544311_PlaylistManager.ACTION_PREFIX + Audio544311_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED).equals(action)) {
                // Expanded lists take the same path as loaded ones, without the extra save,
                // because expandPlaylist already asks the manager to save after expanding.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio544311_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!(Audio544311_PlaylistManager.ACTION_PREFIX + Audio544311_PlaylistManager.BROADCAST_PLAYLIST_SAVED).equals(action)) {
                if ((Audio544311_PlaylistManager.ACTION_PREFIX + Audio544311_PlaylistManager.BROADCAST_ERROR).equals(action)) {
                    // The status extra is parsed with valueOf, and only ERROR_EXPANDING changes
                    // the screen by hiding the spinner.
                    String statusName = intent.getStringExtra(Audio544311_PlaylistManager.EXTRA_STATUS);
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING:
                                hideRefreshSpinner();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app985602.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the playback service's broadcasts in the controls, but only while the service plays
     * a list that matches this screen's list, so another list's playback leaves them untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev546104.app985602.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button and resets the
                        // progress. Stopped resets the progress and the buttons and blanks any
                        // real title.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlaybackButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlaybackButtons(false);
                            stopBlinking();
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing goes through updatePlaybackUi, which restarts the progress
                        // ticker. Paused shows play and starts the blink.
                        case Playing:
                            updatePlaybackUi();
                            updatePlaybackButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlaybackButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                                break;
                            }
                            break;
                    }
                    // Rows are redrawn after every state change, so the list can show each track's
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position comes from the SEEK_POSITION extra, defaulting to 0, and
                        // updates the bar and the time label.
                        int position = intent.getIntExtra("com.mivorio.dev546104.app985602.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A real text while the service is stopped and a
                    // title is already shown is blanked instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (!(audioService == null || audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev546104.app985602.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
