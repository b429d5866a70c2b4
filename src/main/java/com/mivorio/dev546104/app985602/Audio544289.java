/*
 * Shows a playlist of audio tracks with transport controls that drive a bound audio playback
 * service, plus a bound cache service for downloads. When the resource track list is expandable,
 * the playlist comes from the playlist manager service: it either loads a saved JSON file or
 * expands the resource arrays and saves them. The result comes back as local broadcasts to
 * PlaylistManagerReceiver. Otherwise onCreate builds the playlist directly from the resource
 * arrays. onStart binds both services and registers three receivers, and onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters. Shuffle and repeat modes live in
 * shared preferences, and the context menu covers sounds, sharing, track info and cache actions.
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
 * Serves as the click listener for the transport buttons. It is also the item-click listener and
 * the context-menu creator for the playlist adapter, which receives this instance for all three
 * roles in refreshList.
 */
public class Audio544289 extends MivorioActivity  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Static, so every instance shares one checker. isParentReachable asks it whether the parent
	 * screen keyed "material" can be reached.
	 */
	private static MivorioActivity.ParentChecker	parentHelper	= new MivorioActivity.ParentChecker();
	/**
	 * Resource id of the app label, or -1 until onCreate looks it up. It feeds the fallback share
	 * text built from the app label.
	 */
	int appLabelRes = -1;
	/**
	 * Which sound is waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1 for
	 * none. setAsSound and requestWriteSettingsThenSet set it, and it is reset once the request is
	 * settled, granted or not.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track waiting on the same permission step, or -1. onActivityResult
	 * continues only when both pending values differ from -1.
	 */
	private int pendingItemId = -1;
	/**
	 * Root of the inflated track-info dialog. onSaveInstanceState reads the scroll offset of its
	 * scroll view from here.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. It is saved with the instance state and reapplied
	 * by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The texts shown in the info dialog, filled by showTrackInfo and kept in the instance state.
	 * A null or empty value hides that row's heading, divider and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog should be on screen. showTrackInfo sets it, and the dialog's OK
	 * button and cancel clear it. A saved true makes onCreate ask for a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. A non-null value after a restore means a lookup was cut
	 * short, and onCreate treats that like an open dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata lookup, kept so that the progress dialog's cancel and onDestroy can
	 * cancel it.
	 */
	ExpandPlaylistTask infoTask;
	/**
	 * A live stream whose uri equals this value skips the metadata fetch and shows empty data
	 * instead. The value is carried across recreation in the instance state.
	 */
	volatile String lastBadUrl;
	/**
	 * Cache reconciliation task started each time the cache service connects. onStop cancels it
	 * and drops the reference.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Refreshed from the podcast preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a quick run of mode changes updates a single toast instead
	 * of stacking several.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint for the play, pause, previous and next buttons and for the time and title texts. It
	 * starts as white with partial alpha until applyToolbarTheme replaces it.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off. applyToolbarTheme
	 * derives it from activeColor.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Set once playerConnection has connected. Together with serviceBinding it stops onStart from
	 * binding twice.
	 */
	private boolean serviceBound = false;
	/**
	 * True from bindService until the connection arrives. onStop unbinds when either flag is set,
	 * so a bind still in progress is released too.
	 */
	private boolean serviceBinding = false;
	/**
	 * Holds the result of binding the cache service. It is cleared on unbind or disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Last text put in the title view, kept even when the view is missing so that it can be saved.
	 * Several paths compare it with R.string.no_track before overwriting it.
	 */
	private String statusText;
	/**
	 * These switches gate the context-menu entries and the share action. Each is checked both when
	 * the menu is built and when an entry is picked.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the resource tracks must be expanded by the playlist manager. In that case the
	 * playlist travels through the JSON file instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Phase of the blinking time label. The blinker's runnable reads it and then flips it.
	 */
	private boolean timeVisible = false;
	/**
	 * When set, refreshList and onServiceConnected start track 0 if the player is idle. onCreate
	 * resets it to false.
	 */
	private boolean refreshPending;
	private boolean configChanging;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted to it
	 * touch views safely.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows. It is replaced when the playlist manager reports a load or
	 * expansion, and swapped for the service's own instance when the two match on connect.
	 */
	private Playlist playlist;
	/**
	 * Null until playerConnection connects and again after onDestroy, so most actions check it
	 * first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheController cacheController;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshItem;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Track index from the "AutoPlayTrack" extra, or -1. Whichever of refreshList and
	 * onServiceConnected sees both a playlist and the service plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether the options menu keeps the refresh entry. It is true for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when a refresh should show but the refresh menu item did not exist yet.
	 * onCreateOptionsMenu then starts the spinning action.
	 */
	private boolean refreshInProgress;
	/**
	 * Each run toggles the time label. From timeVisible false it hides the label and sets true,
	 * and the next run shows it and sets false. The blinker starts on pause so the time flashes,
	 * and stopBlinkingTime ends it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public final void run() {
			if(currentTimeView == null) {
				return;
			}
			if (timeVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			timeVisible = !timeVisible;
		}
	});
	/**
	 * Copies the service position to the seek bar and label once. It then reposts itself one
	 * second later while the service is still playing, so it stops by itself after a pause or
	 * stop. refreshPlayerUi makes the first post.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
			// A position of -1 means the service has none, and the label then reads 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				// Posted through the seek bar, so the callback runs on that view's UI thread.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio544289_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getEventAction()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds "title (album, artist, year)" from only the parts present. Example: title
	 * "Song", album "A", year "1999" gives "Song (A, 1999)". Remote items append a space and the
	 * URI. Without a title, the URI alone is used. A non-empty result is wrapped in
	 * R.string.listening_to.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
	    String nowPlayingText = "";
	    
	    if (audioItem != null) {
	        String title = audioItem.title;
	        
		    if (title != null && title.length() > 0)
		    {
		        String album = audioItem.album;
		        String artist = audioItem.artist;
		        String year = audioItem.year;

		        // A part counts only when it is non-null and non-empty, so a blank album is
		        // dropped together with its comma.
		        boolean hasAlbum = album != null && album.length() > 0;
		        boolean hasArtist = artist != null && artist.length() > 0;
		        boolean hasYear = year != null && year.length() > 0;

		        String description = "";
		        if (hasAlbum || hasArtist || hasYear) {
		            description += "(";
		            if (hasAlbum) {
		                description += album;
		                if (hasArtist) {
		                    description += ", " + artist;
		                    if (hasYear) {
		                        description += ", " + year;
		                    }
		                } else if (hasYear) {
		                    description += ", " + year;
		                }
		            } else if (hasArtist) {
		                description += artist;
		                if (hasYear) {
		                    description += ", " + year;
		                }
		            } else if (hasYear) {
		                description += year;
		            }
		            description += ")";
		        }

		        boolean hasDescription = description.length() > 0;

		        if (hasDescription) {
		            nowPlayingText += title + " " + description;
		        } else {
		            nowPlayingText += title;
		        }
		        
		        // For remote items the uri follows the title text, separated by a space.
		        if (audioItem.isRemote()) {
		            if (nowPlayingText.length() > 0) {
		                nowPlayingText += " " + audioItem.uri;
		            } else {
		                nowPlayingText += audioItem.uri;
		            }
		        }
		    } else {
		        String path = audioItem.uri;
		        
		        if (path != null && path.length() > 0)
		        {
		            nowPlayingText += audioItem.uri;
		        }
		    }
	    }
	    
	    if (nowPlayingText.length() > 0) {
	        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
	    }
	    
	    return nowPlayingText;
    }

	@Override
	public void onBackPressed()
	{
        super.onBackPressed();
    }

    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
	    return true;
    }

	@Override
	protected void setContentView()
	{
	    setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * Identifies the options menu to be displayed.  This is
	 * called after onCreate() and before onPrepareOptionsMenu().
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share entry is forced onto the toolbar with the share icon.
		// Otherwise it is removed from the menu.
		if(shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry exists only for expandable playlists. A refresh flagged before the
		// menu was built starts its spinner now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other value throws
	 * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
	 */
	private String getSoundTypeName(int soundType)
	{
		int textId;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(textId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		// The shuffle entries change the mode but leave handled false, so the superclass also
		// receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat entries count as handled only when a playlist exists. Without one they
			// pass to the superclass.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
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
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saves the scroll position first, so restoreListPosition can put the list back once the
		// expanded playlist arrives. expandPlaylist then starts the spinner.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventAction();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Stopping goes through an intent with the service's stop action, delivered by
		// startService, instead of a direct call.
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// The text comes from the first source that yields one. First the service's now-playing
		// text (unless it is the no-track text) with the uri of a remote item appended. Next comes
		// the playlist's current item, then the app label. Example: service text "Song" on remote
		// uri u gives listening_to("Song") + " u".
		case R.id.share:
		{
			String message = "";

			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = getNowPlayingText(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppIconUtils.getLabel(this, appLabelRes));
			}

			Intent intent = new Intent(Intent.ACTION_SEND); 
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			
			handled = true;
		}
		break;
		}
		
		if (!handled)
		{
			// If the item was not selected here, send it upwards to our parent.
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Prepares the options menu to be displayed.  This is called after
	 * onCreateOptionsMenu(), each time the menu is to be displayed.
	 * This is also called after any call to invalidateOptionsMenu().
	 *
	 * Return true to display the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the checked entries follow modes changed through the
		// indicator buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null)
		{
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null)
			{
				// getRepeatMode reads the saved preference first, so the check shows the stored
				// mode.
				Playlist.RepeatMode mode = getRepeatMode();

				int menuItemId = R.id.repeat_mode_off;
				switch (mode)
				{
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts stay inside the app; the three receivers are registered on this manager
		// in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio544289_activity_title);

		// Fills the controls stub with the music_controls layout and hides the stub if inflation
		// returns no view.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id of its own root.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The views and the recycler are set up before the saved state is read, because
		// setTrackTitle and refreshList need them.
		recycler = (RecyclerView) findViewById(R.id.recycler);

		// The recycler's size does not depend on its contents, so item changes do not force a
		// relayout of the recycler itself.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if(appLabelRes==-1) {
			appLabelRes= AppIconUtils.getLabelRes(this);
		}

		boolean trackInfoPending = false;

		// Restores the info-dialog texts, the refresh flags and the status text written by
		// onSaveInstanceState under the same keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A saved status text goes back into the title view at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// An absent extra gives -1, meaning nothing is played automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// If the playlist manager is idle, this screen either requests a file load (expandable) or
		// builds the playlist itself. If the manager is busy, only the flags are set. The playlist
		// then comes from the LOADED or EXPANDED broadcast that PlaylistManagerReceiver handles.
		if (!Audio544289_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio544289_track_types, R.array.Audio544289_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// An open track-info dialog, or a lookup that had not finished, forces a fresh
				// load with max age 0. Otherwise a saved file up to one day old is accepted.
				boolean forceExpand = showingTrackInfo || trackInfoPending;
				long expireMillis = forceExpand ? 0 : DateUtils.DAY_IN_MILLIS;
				requestPlaylistLoad(expireMillis);
			}
			else {
				// Builds the playlist synchronously from the four resource arrays with automatic
				// folder mode, the stored modes and the class name as id. expandPlaylist uses the
				// same id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.title = "Audio544289/playlist_985602_546104_544289";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio544289_track_files, R.array.Audio544289_track_titles, R.array.Audio544289_track_descriptions, R.array.Audio544289_track_types);
				resourceExpander.folderMode = Playlist.FolderMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				// The service is not bound yet, so refreshList only attaches the adapter here; any
				// auto-play waits for onServiceConnected.
				refreshList();
			}
		} else {
			// Only a fresh start recomputes the flags. After recreation the saved values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio544289_track_types, R.array.Audio544289_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already under way restarts the refresh spinner, or flags it until the
			// menu exists.
			if (Audio544289_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarTheme take its colours from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	/**
	 * Sets the two tints, then applies them to every control. With -1 the colour is the text
	 * colour of the toolbar theme, and without that attribute the previous activeColor stays.
	 * inactiveColor starts equal to activeColor and is dimmed through ThemeUtils when the theme
	 * exists. The shuffle and repeat indicators get inactiveColor here, and the icon updaters
	 * switch them to activeColor when their mode is on.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
				activeColor = toolbarColor;
			}
		} else {
			activeColor = toolbarColor;
		}
		inactiveColor = activeColor;

		int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr), activeColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}

		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int toolbarTheme) {
		// A swatch of -1 means none, and then only the tints are reapplied. The toolbarTheme value
		// goes in as the colour argument, so -1 there again means colours from the theme.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(toolbarTheme);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		int buttonId = v.getId();

		// Hands the whole playlist to the service, then sends the play action with the playlist's
		// current index (0 without a playlist) and player type 0. Without a bound service the tap
		// does nothing.
		if (buttonId == R.id.play)
		{
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int itemIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", itemIndex);
				intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventAction();
				getActivityTitleForAnalytics();
			}
		}
		else if (buttonId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (buttonId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (buttonId == R.id.prev)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (buttonId == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (buttonId == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (buttonId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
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
			}
		}
	}

	/**
	 * Asks the playlist manager to read the JSON file with the given maximum age. A NOT_LOADED
	 * answer makes PlaylistManagerReceiver expand from the resources instead.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(Audio544289_PlaylistManager.ACTION_LOAD, null, this, Audio544289_PlaylistManager.class);
		intent.putExtra(Audio544289_PlaylistManager.EXTRA_FILENAME, "Audio544289_playlist.json");
		intent.putExtra(Audio544289_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(intent);
	}

	/**
	 * Codes 1 to 3 are the request codes setAsSound passes on, one per sound type. A grant goes
	 * straight to setRingtone for the pending item, and a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, including denials and codes meant for the superclass.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Returned from the system screen that grants the write settings permission
			case 50:
				// If permission is granted, setAsSound continues and may still ask for the storage
				// permission. If it is refused, the pending request is dropped.
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingItemId != -1)
					{
						setAsSound(pendingRequestCode, pendingItemId);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll position.
	 */
	private void refreshList()
	{
		if (recycler == null) {
			return;
		}

		RecyclerView.Adapter adapter = recycler.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio544289);
			recycler.setAdapter(adapter);
		} else {
			adapter = recycler.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// With both a playlist and a service, the pending auto-play track (or track 0 when
		// refreshPending) plays only if the service is stopped, or paused on another playlist.
		// Example: autoPlayTrack 3 while the service is paused on this same playlist plays
		// nothing, but still resets autoPlayTrack. With nothing pending it returns and leaves
		// refreshPending as it was.
		if (playlist != null && audioService != null) {
			boolean playing = false;

			if (autoPlayTrack >= 0) {
				Playlist playerPlaylist = audioService.getPlaylist();
				playing = playlist.matches(playerPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (refreshPending) {
				Playlist playerPlaylist = audioService.getPlaylist();
				playing = playlist.matches(playerPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
			}
			else {
				return;
			}

			refreshPending = false;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Records the first fully visible row for restoreListPosition.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is saved only while a lookup is running, so its presence on restore means the
		// lookup was unfinished.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read fresh only while the dialog is shown. Otherwise the key is not
		// written, and onCreate's default of 0 applies.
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

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read on each start, so a setting changed elsewhere applies when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped while bound or still binding, so repeated starts do not bind twice.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev546104.app985602.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so a download outlives this screen.
		if (!cacheBound)
		{
			startService(new Intent("com.mivorio.dev546104.app985602.AudioCache.action.START", null, this, AudioCacheService.class));
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls it after
		// unregistering, so registrations and removals stay paired.
		if (audioServiceReceiver == null)
		{
			final IntentFilter playerIntentFilter = new IntentFilter("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED");
			playerIntentFilter.addAction("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerIntentFilter.addAction("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED");
			playerIntentFilter.addAction("com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED");
			playerIntentFilter.addAction("com.mivorio.dev546104.app985602.broadcast.ERROR");
			playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, playerIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev546104.app985602.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null) {

			final IntentFilter playlistIntentFilter = new IntentFilter(Audio544289_PlaylistManager.BROADCAST_LOADED);
			playlistIntentFilter.addAction(Audio544289_PlaylistManager.BROADCAST_NOT_LOADED);
			playlistIntentFilter.addAction(Audio544289_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			playlistIntentFilter.addAction(Audio544289_PlaylistManager.BROADCAST_EXPANDED);
			playlistIntentFilter.addAction(Audio544289_PlaylistManager.BROADCAST_ERROR);
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// Shows the idle state until the service connects. onServiceConnected calls this again
		// with the service present.
		refreshPlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is written back only when it is expandable and no save is already running
		// in the manager.
		if (playlistExpandable && !Audio544289_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds even when the bind has not completed yet, so a bind started in onStart does not
		// outlive the stop.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulled so that setTrackTitle and refreshPlayerUi look the views up again after a
		// restart.
		titleView = null;
		seekBar = null;
		// Collapses any refresh spinner and clears the flag that would restart it.
		stopRefresh();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			// EXPANDED starts a new expand. SAVED reloads the file with a max age of one day.
			PlaylistStatus status = Audio544289_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected  void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemId)
	{
		// Builds nothing for an index the playlist does not hold.
		if (playlist == null || !playlist.isValidIndex(itemId)) {
			return;
		}

		AudioItem item = playlist.getItem(itemId);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The group id names the action and the item id carries the playlist index.
			// onContextItemSelected switches on the group.
			menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a device with a phone type.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if(shareTrackEnabled){
			menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Items with id -1 belong to the superclass.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Groups 1 to 3 set a sound directly when system settings can be written. Otherwise
			// they first ask the user to allow writing settings.
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						setAsSound(1, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setAsSound(2, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setAsSound(3, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(3, itemId);
					}
				}
				break;
			// Shares the selected track's text. An empty text falls back to the app label, and a
			// missing item gives a toast instead.
			case 4:
				if (shareTrackEnabled)
				{
					Intent intent = null;
					int messageId = 0;
					AudioItem audioItem = playlist != null ? playlist.getItem(itemId) : null;
					if (audioItem != null)
					{
						String nowPlayingText = getNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, AppIconUtils.getLabel(this, appLabelRes));
						}

						intent = new Intent(Intent.ACTION_SEND); 
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT,	nowPlayingText);
					}
					else
					{
						messageId = playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break; 
			
			// Records the item and opens the progress dialog. onPrepareDialog then starts the
			// metadata lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Downloads the item and plays it when done. The play intent carries the index,
			// playlist id, manager prefix, title and a pending load intent for the JSON file,
			// wrapped in a pending intent. A bound cache service starts the download directly, and
			// otherwise a DOWNLOAD intent with autoplay goes to the cache service.
			case 11:
				boolean isServiceNeeded = false;
				Intent cacheIntent = null;
				Intent playIntent = null;
				Intent loadIntent = null;
				PendingIntent loadPendingIntent = null;
				PendingIntent playPendingIntent = null;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A fresh request code per download keeps one item's play pending intent
						// from being returned again with another item's extras, since flags are 0.
						int intentId = IdGenerator.next();

						String title = audioItem.title;

						playIntent = new Intent("com.mivorio.dev546104.app985602.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_MANAGER_PREFIX", Audio544289_PlaylistManager.getPackagePrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev546104.app985602.extra.TITLE", title);
						}

						loadIntent = Audio544289_PlaylistManager.createLoadIntent(this, "Audio544289_playlist.json");
						loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev546104.app985602.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						playPendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);

						if (playPendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						else if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						}
						else
						{
							isServiceNeeded = true;
							cacheIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY_INTENT", playPendingIntent);
						}
					}
				}
				
				if (isServiceNeeded) {
					startService(cacheIntent);
				}

				if (playPendingIntent != null) {
					getEventAction();
					getActivityTitleForAnalytics();
				}
				break;

			// Downloads without playing. Live streams and items that are not downloadable are
			// skipped.
			case 12:
				isServiceNeeded = false;
				cacheIntent = null;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							isServiceNeeded = true;
							cacheIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", false);
						}
					}
				}

				if (isServiceNeeded) {
					startService(cacheIntent);
				}

				break;

			// Cancelling needs a bound cache service. Without one the selection does nothing.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			
			// Both groups play the selected track.
			case 14:
			case 15:
				playTrack(itemId);
				getEventAction();
				getActivityTitleForAnalytics();
				break;
			
			case 16:
				if (audioService != null && playlist != null)
				{
					// Pause, stop and rewind act only on the track the service is playing from
					// this playlist. The start index is reset and auto-resume is switched off
					// first.
					boolean selectingPlayingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (selectingPlayingTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean selectingPlayingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (selectingPlayingTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			
			// Rewinding the playing track seeks to 0 and resets its stored progress. For another
			// track only the stored progress is reset, and only when the cache service is bound.
			// The list redraws when anything changed.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean selectingPlayingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					boolean mustRefresh = false;
					if (selectingPlayingTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						mustRefresh = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						mustRefresh = true;
					}

					if (mustRefresh)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				isServiceNeeded = false;
				cacheIntent = null;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
						} else {
							isServiceNeeded = true;
							cacheIntent = new Intent("com.mivorio.dev546104.app985602.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", audioItem.uri);
						}
					}
				}

				if (isServiceNeeded) {
					startService(cacheIntent);
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		

		return true;
	}
	
	@Override
	public void onItemClick(int itemId)
	{
		// Negative ids mean no row and are ignored.
		if (itemId < 0)
		{
			return;
		}

		playTrack(itemId);

		getEventAction();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * If the refresh item exists, its action view expands at once and the flag clears. Otherwise
	 * the flag is set so onCreateOptionsMenu starts it later.
	 */
	private void startRefresh() {
		refreshInProgress = refreshItem == null;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshInProgress = false;
	}

	/**
	 * Seeds the manager with a playlist built from title, modes and id only, then passes the four
	 * resource array ids. The manager expands them and saves the result to the JSON file, and the
	 * result returns through the EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(Audio544289_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio544289_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.title = "Audio544289/playlist_985602_546104_544289";
		expander.folderMode = Playlist.FolderMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio544289_PlaylistManager.setLoadedPlaylist(expander.build());

		expandIntent.putExtra(Audio544289_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio544289_track_files);
		expandIntent.putExtra(Audio544289_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio544289_track_titles);
		expandIntent.putExtra(Audio544289_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio544289_track_descriptions);
		expandIntent.putExtra(Audio544289_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio544289_track_types);

		expandIntent.putExtra(Audio544289_PlaylistManager.EXTRA_FILENAME, "Audio544289_playlist.json");
		expandIntent.putExtra(Audio544289_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

		startService(expandIntent);

		startRefresh();
	}

	private void savePlaylistToFile()
	{
		Intent saveIntent = new Intent(Audio544289_PlaylistManager.ACTION_SAVE, null, this, Audio544289_PlaylistManager.class);
		saveIntent.putExtra(Audio544289_PlaylistManager.EXTRA_FILENAME, "Audio544289_playlist.json");

		// The intent carries only the file name; the playlist itself is handed over through the
		// manager's static holder before the service starts.
		Audio544289_PlaylistManager.setLoadedPlaylist(playlist);

		startService(saveIntent);
	}

	// Hands a freshly loaded playlist to the service, keeping the playing track selected
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				Playlist.prepare();

				// When the service plays a different instance that still matches the new list, its
				// current track is carried over. The index is trusted if it names the item the
				// service is playing. Otherwise that item is found by equality, then by uri.
				// Example: the service plays an item at 4 that the new list holds at 2, so the new
				// current index is 2.
				if (!playingPlaylist.isEqualTo(playlist)) {
					if (!playingPlaylist.matches(newPlaylist)) {
						return;
					}

					int playingID = playingPlaylist.getCurrentIndex();
					if (playingID == -1 || !AudioItem.areSame(playingPlaylist.getItem(playingID), audioService.getCurrentItem())) {
						AudioItem playingTrack = audioService.getCurrentItem();
						if (playingTrack != null) {
							playingID = newPlaylist.indexOf(playingTrack);
							if (playingID == -1) {
								playingID = newPlaylist.indexOfUri(playingTrack.uri);
							}
						} else {
							playingID = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingID)) {
						newPlaylist.setCurrentIndex(playingID);
					}
				}

				// The new list takes over the service's playback state before being handed over.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Reconciles cache records with the playlist items on a background thread, reading the
	 * activity's fields directly. It returns whether any record changed, and onPostExecute then
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio544289 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean hasChanges = false;

			// With no playlist or no cache service there is nothing to reconcile.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}

				return Boolean.valueOf(hasChanges);
			}

			// Both preferences are read once per run.
			boolean cachePlayedTracks = CachePrefs.isCachingEnabled();
			boolean autoDownloadNewTracks = CachePrefs.isAutoDownloadEnabled();

			// With a bound service the loop also updates the status of the track the service is
			// playing. The loop without a service only fixes the cached flags.
			if (activity.audioService != null) {
				boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

				AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int total = activity.playlist.size();

				for (int i = 0; i < total; i++) {

					// Checked for every item, so the cancel from onStop ends the loop early.
					if (isCancelled()) {
						return Boolean.valueOf(hasChanges);
					}

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String uri = item.uri;
					boolean isCurrentTrack = item.matches(currentItem);

					boolean isCached = false;

					if (activity.cacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						// A record flagged as cached keeps the flag only when caching is on and
						// its file exists. Otherwise the flag is cleared.
						if (cacheItem.cached) {
							isCached = cachePlayedTracks;
							if (isCached) {
								boolean isFileCached = false;
								if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(activity.cacheService.getPath(cacheItem.fileName));
									isFileCached = file.exists();
								}
								isCached = isFileCached;
							}

							if (!isCached) {
								activity.cacheService.setItemFlag(uri, false);
								hasChanges = true;
							}
						}
						else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {

							isCached = cachePlayedTracks;
							if (isCached) {
								boolean isFileCached = false;
								if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(activity.cacheService.getPath(cacheItem.fileName));
									isFileCached = file.exists();
								}
								isCached = isFileCached;
							}

							if (isCached) {
								activity.cacheService.setItemFlag(uri, true);
							}
							else {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}

							hasChanges = true;
						}

						CacheItem.CacheState status = cacheItem.status;

						// Queued records are downloaded when auto-download is on, unless the item
						// is a live stream or not downloadable.
						if (autoDownloadNewTracks && status == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.cacheService.download(item.uri);
							}
						}
						else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
							if (!samePlaylist || !isCurrentTrack) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								hasChanges = true;
							}
						}
					}

					// The current track gets STREAMING or PLAYING while the service plays, or
					// PAUSED while it is paused. A stopped service leaves the record as it was.
					if (samePlaylist && isCurrentTrack) {
						CacheItem.CacheState status;
						if (activity.audioService.isPlaying()) {
							status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						}
						else if (activity.audioService.isPaused()) {
							status = CacheItem.CacheState.PAUSED;
						}
						else {
							continue;
						}

						activity.cacheService.setItemStatus(uri, status);
						hasChanges = true;
					}
				}
			} else {
				int total = activity.playlist.size();

				for (int i = 0; i < total; i++) {
					if (isCancelled()) {
						return Boolean.valueOf(hasChanges);
					}

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String uri = item.uri;

					boolean isCached = false;

					// Items without a cache record are skipped.
					if (activity.cacheService.hasItem(uri) == false) {
						continue;
					}

					CacheItem cacheItem = activity.cacheService.getItem(uri);
					if (cacheItem.cached) {
						isCached = cachePlayedTracks;
						if (isCached) {
							boolean isFileCached = false;
							if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								File file = new File(activity.cacheService.getPath(cacheItem.fileName));
								isFileCached = file.exists();
							}
							isCached = isFileCached;
						}

						if (isCached) {
							continue;
						}
						activity.cacheService.setItemFlag(uri, false);
					} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {

						isCached = cachePlayedTracks;
						if (isCached) {
							boolean isFileCached = false;
							if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								File file = new File(activity.cacheService.getPath(cacheItem.fileName));
								isFileCached = file.exists();
							}
							isCached = isFileCached;
						}

						if (isCached) {
							activity.cacheService.setItemFlag(uri, true);
						} else {
							activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
						}
					} else {
						continue;
					}

					hasChanges = true;
				}
			}

			return Boolean.valueOf(hasChanges);
		}

		@Override
		protected final void onPostExecute(Object result) {

			boolean hasChanges = ((Boolean) result).booleanValue();

			// A cancelled run or a run with no change leaves the list alone.
			if (isCancelled() || !hasChanges) {
				return;
			}

			if (activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			return;
		}
	}

	/**
	 * Receives the playback service's local broadcasts. Each one is ignored unless the service is
	 * playing this screen's playlist.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.mivorio.dev546104.app985602.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app985602.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws for a name outside PlaybackState, and for a null name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {

					// Preparing shows the new title and the pause button and resets the time to
					// 0:00.
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinkingTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:

						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinkingTime();
						break;

					// On pause the play button returns and the time label starts blinking.
					case Paused:

						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// Stopped resets the bar and time and clears the title, unless it already
					// reads the no-track text.
					case Stopped:

						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinkingTime();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

				}

				// Rows redraw after every state change.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev546104.app985602.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev546104.app985602.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev546104.app985602.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track text. While the service is stopped, a
				// non-empty text is blanked unless the status already reads no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev546104.app985602.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev546104.app985602.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
    }

	/**
	 * statusText is updated even when the view is missing, so the text is still saved. The view is
	 * looked up lazily and cached.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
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
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is a ServiceBinder whose serviceRef yields the service instance.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			// A paused session of this playlist resumes blinking the time once the screen
			// reconnects.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				AudioService.PlaybackState playerState = audioService.getPlaybackState();
				if (playerState == AudioService.PlaybackState.Paused && blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				// A service with no tracks receives this playlist. A matching one is adopted
				// instead, so the screen and the service share a single instance and its current
				// index.
				if (playerPlaylist == null || playerPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(playerPlaylist)) {
					playlist = playerPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter)adapter).setPlaylist(playerPlaylist);
					}
				}

				// A pending auto-play track or refresh plays now, since the service has just
				// become available.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Calls switchTo with the shared cache file name and loadAndMerge with this screen's
			// file, then starts CacheSyncTask so the records match the playlist.
			cacheService.switchTo("audio_cache.dat");
			cacheService.loadAndMerge("Audio544289_cache.dat");

			syncTask = new CacheSyncTask();
			syncTask.activity = Audio544289.this;
			syncTask.execute();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheController = null;
		}
	};
	
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev546104.app985602.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (Audio544289_PlaylistManager.BROADCAST_LOADED.equals(action))
			{
				boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode prevRepeat = getRepeatMode();
				Playlist.ShuffleMode prevShuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio544289_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = prevRepeat;
					playlist.shuffleMode = prevShuffle;

					updateServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistToFile();

					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isCurrentPlaylistPlaying())
					{
						AudioService.PlaybackState playerState = audioService.getPlaybackState();
						if (playerState == AudioService.PlaybackState.Paused && blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if (Audio544289_PlaylistManager.BROADCAST_NOT_LOADED.equals(action))
			{
				expandPlaylist();
			}
			else if (Audio544289_PlaylistManager.BROADCAST_EXPANDED.equals(action))
			{
				boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode prevRepeat = getRepeatMode();
				Playlist.ShuffleMode prevShuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio544289_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = prevRepeat;
					playlist.shuffleMode = prevShuffle;

					updateServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefresh();
			}
			else if (Audio544289_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action))
			{
			}
			else if (Audio544289_PlaylistManager.BROADCAST_ERROR.equals(action))
			{
				String statusValue = intent.getStringExtra(Audio544289_PlaylistManager.EXTRA_STATUS);
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
    }

	/**
	 * Stores the pending values, then checks the storage permission. When a rationale is due, a
	 * confirm dialog asks first: OK requests the permission with the pending code, and anything
	 * else clears it. With the permission held, the code picks the sound type.
	 */
	private void setAsSound(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio544289.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						}
				);
				return;
			}
			else {
				// The pending values are cleared in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}

		switch (requestCode) {
			case 1:
				setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Checks in order that storage is mounted, the index is valid, the item is not a live stream
	 * and, for ringtones, that there is a phone. It then hands item, folder and type to
	 * SetRingtoneService. Each failure shows a toast naming the sound type.
	 */
	private void setRingtone(int itemId, int soundType)
	{
		if (!isExternalStorageMounted()) {

			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();

			return;
		}

		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(itemId)) {
				audioItem = playlist.getItem(itemId);
			}

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_ITEM", audioItem);
				setRingtoneIntent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.mivorio.dev546104.app985602.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows the track info and dialog 3 shows progress while the info is fetched.
		final int trackInfoDialog = 2;
		final int gettingTrackInfoDialog = 3;

		Dialog dialog;

		switch (id)
		{
			// OK and cancel both clear showingTrackInfo, so a later recreation does not reopen the
			// dialog.
			case trackInfoDialog:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case gettingTrackInfoDialog:
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancel stops the lookup and removes the dialog, so the next showDialog(3)
				// rebuilds it and onPrepareDialog fetches again. This happens only when a task is
				// running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;

							trackInfoItem = null;
							removeDialog(gettingTrackInfoDialog);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog, including the reshow after recreation, so the views are filled
	 * from the fields here and not in onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		final int trackInfoDialog = 2;
		final int gettingTrackInfoDialog = 3;

		switch (id)
		{
			case trackInfoDialog:
				// Each optional section (heading, divider line and text) is shown or hidden as a
				// group, based on whether its text is non-empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the text has been laid out; an
								// immediate scrollTo could be clamped to the old height.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case gettingTrackInfoDialog:
				AudioItem item = trackInfoItem;
				if (item != null)
				{
					// Live streams fetch Shoutcast metadata unless the uri equals lastBadUrl. In
					// that case the dialog opens with empty data.
					if (item.type.isLiveStream())
					{
						if (isNewUrl(item.uri)) {

							trackInfoItem = item;
							Audio544289$16 listener = new Audio544289$16(this, item);
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
							infoTask = task;
							String url = item.uri;
							task.execute(new String[] {url});
						} else {
							showTrackInfo(item, ResultData.empty());
						}
					}
					else
					{
						trackInfoItem = item;
						Audio544289$17 listener = new Audio544289$17(this, item);

						// Asset tracks open a file descriptor through the AssetManager for the
						// lookup. Other tracks pass the uri to a file task.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							infoTask = task;
							AssetFileDescriptor fd = null;
							try {
								String uri = item.uri;
								String path = uri;
								// With folder "music" and uri "a.mp3", the file opened is
								// "music/a.mp3". A null or empty folder uses the uri alone, and so
								// does a playlist still loading after a recreation.
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									path = playlist.folder + "/" + uri;
								}
								// openFd throws IOException for a missing path and for an asset
								// stored compressed in the package. The catch clears the lookup
								// state and posts the follow-up on the handler.
								fd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio544289$18(this, item));
								}
							}
						} else {
							FileTrackInfoTask task = new FileTrackInfoTask(listener);
							infoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					// With no item there is nothing to fetch. The removal and its toast are posted
					// so they run after the current showDialog call has returned.
					if (handler != null) {
						handler.post(new Audio544289$19(this));
					}
				}
				break;
		}
	}

	/**
	 * Clears the lookup state at once, then posts the dialog swap to the handler. It removes the
	 * progress dialog, builds the texts and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ResultData data) {
		trackInfoItem = null;
		infoTask = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String shoutcast;
					// Without data only the item title and description show. With data, two line
					// breaks and the song title follow the item title. Example: "Radio" and song
					// "Tune" give "Radio", a blank line, then "Tune". The Shoutcast text has five
					// lines: status, listeners, peak, maximum and bitrate.
					if (data == null || data == ResultData.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String nl = System.getProperty("line.separator");

						trackInfoTitle = data.getSongTitle().length() > 0 ? item.title + nl + nl + data.getSongTitle() : item.title;

						shoutcast = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, data.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, data.maxListeners) + nl +
								getString(R.string.metadata_bitrate, data.bitrate);
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied, so those sections hide.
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
	 * Empties every info text but leaves the scroll offset.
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

	// Each new info dialog starts scrolled to the top.
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	// The lookup is finished, so it is neither cancelled nor saved as pending.
	void finishTrackInfoFetch()
	{
		infoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Back or a
	 * touch outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * Does nothing until the time view has been looked up. Leaves the view visible, so the blink
	 * never stops in its hidden phase.
	 */
	private void stopBlinkingTime()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while playing this screen's playlist, and exactly one of the two
		// buttons is visible.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewUrl(String uri)
	{
		// A null uri counts as not new.
		return uri != null && !uri.equals(lastBadUrl);
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True only with a bound service, a local playlist, and a service playlist that matches
		// it.
		Playlist otherPlaylist = audioService != null ? audioService.getPlaylist() : null;
		return audioService != null && playlist != null && playlist.matches(otherPlaylist);
	}

	private SharedPreferences getPrefs() {
		// This file holds the shuffle and repeat modes. The list position uses the activity's own
		// preferences from getPreferences instead.
		return this.getSharedPreferences("com.mivorio.dev546104.app985602.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {

		// With preferences available the stored name or SEQUENTIAL is returned, so the fallbacks
		// apply only when getPrefs gives null. An unknown stored name makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		// Shuffling reorders the local playlist at once.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service's list is reshuffled only when its order differs from the local one, or
			// when there is no local list. A list already in the local order is left as it is.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean differentPlaylists = true;
				if (playlist != null) {
					differentPlaylists = !servicePlaylist.hasSameOrder(playlist);
				}
				if (differentPlaylists) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously before the toast appears.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int tintColor = inactiveColor;
			// SHUFFLE gets the active tint, and SEQUENTIAL restores the icon with the inactive
			// tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					tintColor = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {

		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key yields OFF. An unknown stored name makes valueOf throw.
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// The service, the local list, the icon and the preference are updated in that order,
		// followed by the optional toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int tintColor = inactiveColor;

			switch (repeatMode) {
				// OFF keeps the inactive tint. ONE_TRACK swaps in the repeat-one icon and
				// ALL_TRACKS keeps the plain icon, both with the active tint.
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = activeColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					tintColor = activeColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean canWriteSettings() {

		boolean canWrite = true;

		// Before Android 6.0 no runtime grant exists, so writing system settings counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private boolean hasPhoneService() {

		// Without a TelephonyManager the answer is true. PHONE_TYPE_NONE gives false.
		boolean result = true;

		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			result = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED passes, so storage mounted read-only counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Opens the system screen that lets this package write settings. The result returns to
	 * onActivityResult with code 50. Any button other than OK, or a cancel, clears the pending
	 * request.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev546104.app985602"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				}
		);
	}

	private int lastRotation = -1;

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the content ad into the same layout as onCreate.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels any running lookup and drops the service reference before the activity goes
		// away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// The blinking would go on toggling the views of the destroyed activity.
		if (blinker != null) {
			blinker.stop();
		}
		
		super.onDestroy();
	}

	private void playTrack(int itemId)
	{
		PlaylistAdapter adapter;

		if (playlist != null) {
			// The local index moves before the service gets the playlist, so the service receives
			// it with the chosen track current.
			playlist.setCurrentIndex(itemId);
		}

		adapter = (PlaylistAdapter)recycler.getAdapter();

		AudioItem item = null;
		if (adapter != null) {
			// The item is fetched through the adapter, so an index the adapter cannot resolve
			// plays nothing.
			item = adapter.getItem(itemId);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app985602.extra.TRACK_INDEX", itemId);
			startService(intent);

			// Forces setTrackTitle to find the view again.
			titleView = null;
			// When the service is not bound, it is bound with the same play intent. Otherwise the
			// player UI refreshes now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void restoreListPosition() {
		int position = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Falls back to row 0 when nothing was saved.
			position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION occurs when no row is fully visible, and row 0 is stored instead.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// Player state and current track are stored under their own keys next to
						// the list position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshPlayerUi()
	{
		// The seek bar is looked up on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Without a service playing this playlist, the controls reset to an idle state: disabled
		// bar, 0:00 times, no-track title and no blink.
		if (audioService == null || !isCurrentPlaylistPlaying()) {

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinkingTime();
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {

				// The maximum and the progress both come from the service in the same units, so
				// positions map directly onto the bar.
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when it is unset or reads no-track, so an error or
				// stream text already shown stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getCurrentPosition();
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.format(currentTime));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Seeks only while the service plays this playlist. The time label follows the drag
			// either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
}
