/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND adds tracks from string-array resources to the current
 * playlist and can then save it, and SAVE writes the current playlist to a file. Each step records
 * a PlaylistStatus both in a volatile field and in a private SharedPreferences file, so other
 * components can poll progress through the static helpers. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The static currentPlaylist carries state from
 * one intent to the next, and CANCEL takes effect in onStartCommand on the main thread instead of
 * waiting in the queue.
 */
package com.mivorio.dev546104.app985602;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev546104.app985602.Playlist.PlaylistExpander;
import com.mivorio.dev546104.app985602.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio544302_PlaylistManager extends IntentService {
	//Actions (incoming)
	public static final String ACTION_LOAD =
			"com.mivorio.dev546104.app985602.Audio544302.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev546104.app985602.Audio544302.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev546104.app985602.Audio544302.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev546104.app985602.Audio544302.PlaylistManager.action.CANCEL";
	
	//Filenames for shared prefs files
	public static final String PREF_FILE = 
			"com.mivorio.dev546104.app985602.Audio544302.PlaylistManager";
	
	//Keys for shared preferences
	public static final String PREF_STATUS = "STATUS";
	
	//Extras (incoming)
	public static final String EXTRA_FILENAME = 
			"com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev546104.app985602.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev546104.app985602.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev546104.app985602.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev546104.app985602.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev546104.app985602.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev546104.app985602.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	//Broadcasts (outgoing)
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.mivorio.dev546104.app985602.Audio544302.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev546104.app985602.Audio544302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.mivorio.dev546104.app985602.Audio544302.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.mivorio.dev546104.app985602.Audio544302.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
			"com.mivorio.dev546104.app985602.Audio544302.PlaylistManager.broadcast.ERROR";
	
	//Extras (outgoing)
	public static final String EXTRA_STATUS = 
			"com.mivorio.dev546104.app985602.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/**
	 * Builds an explicit LOAD intent for this service. An intent sent without the max-age extra
	 * falls back to one day in onHandleIntent, so this helper is the way to accept a file of any
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio544302_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //A max age of 0 skips the staleness check
		
		return intent;
	}

	/**
	 * Static so the playlist outlives this service instance. The screen sets it through
	 * setCurrentPlaylist before EXPAND and SAVE, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. CANCEL reads these fields to stop whatever is running.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Broadcasts read the status name from this field, while other components read the copy that
	 * putStatus writes to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio544302_PlaylistManager() {
		super("Audio544302_PlaylistManager");
	}

	/**
	 * Sends the current status name, so callers must call setStatus before this. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the built playlist only when loading succeeded and the age check passed. Other
	 * outcomes set STALE, ERROR_LOADING or NOT_FOUND and return null. A cancelled load returns
	 * null without changing the status, and onHandleIntent then detects it through
	 * loader.isCancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept in the field so a CANCEL arriving in onStartCommand can reach the running loader.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load starts, so the age is measured from when loading began
				// rather than from when the read finished.
				long loadStartedAt = System.currentTimeMillis();

				//Load the playlist
				loader.load(Audio544302_PlaylistManager.this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					//Check whether the loaded playlist is too stale to use
					long age=loadStartedAt - loader.timestamp;
					if ((maxAgeMillis > 0)
							&& ((age < 0) || (age > maxAgeMillis))) {
						//The last modified time of the file is older than the max age, or in the future
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist playlist = loader.build(Audio544302_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// Reached only on the FRESH path, after the status has been written.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Uses commit, which writes synchronously, so the new status is on disk before the next step
	 * runs and a getStatus call from another component sees it.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null playlist, a null filename or an empty filename skips the write and falls through to
	 * ERROR_SAVING, and so does an IOException from the loader. Only a completed save sets SAVED,
	 * sends PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		if ((newPlaylist != null) && (filename != null)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader running instead of
			// cancelling it.
			loader = new PlaylistLoader(newPlaylist);
			if (loader == null) {
				return;
			}
			try {
				//Save
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change in this class goes through here, which keeps the field and the
	 * preferences copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when the key is absent. Otherwise the stored string is passed to valueOf,
	 * which throws IllegalArgumentException if it is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Example: the result is the PREF_FILE text followed by a dot, which is exactly how every
	 * ACTION_ and BROADCAST_ constant begins. The EXTRA_ keys do not begin with it.
	 */
	public static String getActionPrefix() {
		//Return the preferences file name followed by a dot
		return PREF_FILE
				+ ".";
	}

	/**
	 * This check and the two below it read the persisted status, so they reflect the last
	 * setStatus made by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
					|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
					|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here so it exists before onHandleIntent, which sends every broadcast through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING, the loader is left alone so a write in progress is not
	 * interrupted. The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		//Stop any loader or expander that is still running
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The status becomes LOADING before the filename is checked, so a null or empty
			// filename moves it straight to ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); //24 hours
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so even a playlist that loaded completely is
					// discarded as CANCELLED_LOADING once a cancel has been seen.
					if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())
						) {
						//Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast is sent, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Works on currentPlaylist as captured on the next lines. If it is null, the
				// branch ends as ERROR_EXPANDING with no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String playlistId = null;
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// All four ids need to be supplied. Each defaults to 0, which is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not
					// empty. A null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								//Set the expander's arguments
								expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlistToExpand.description;
					
									//Expand
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander takes precedence, even when build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						//Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while
						// currentPlaylist is replaced by the expanded one just below.
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after PLAYLIST_EXPANDED has been sent, so that broadcast always
						// comes before the save result.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent runs, not what it held
				// when the intent was queued.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				//Stop any loader or expander that is still running
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
