/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from four string-array resources, and SAVE writes the current playlist to a
 * file. Each step records its progress through setStatus, which updates a volatile field and the
 * "STATUS" key in private shared preferences, so the static helpers can read the state without a
 * service instance. Results go out as local broadcasts, and the static currentPlaylist passes the
 * playlist from LOAD to later EXPAND or SAVE intents. CANCEL is handled in onStartCommand on the
 * main thread, where it sets flags that the worker checks between steps.
 */
package com.mivorio.dev546104.app985602;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the playlist. Its status is kept in the
 * shared preferences and results are reported through local broadcasts.
 */
public class Audio544181_PlaylistManager extends IntentService {

	/**
	 * Actions of the result broadcasts; they are sent only through LocalBroadcastManager, so
	 * receivers must register with the same manager.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app985602.Audio544181.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app985602.Audio544181.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app985602.Audio544181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app985602.Audio544181.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app985602.Audio544181.PlaylistManager.broadcast.ERROR";

	/**
	 * Request actions matched in onHandleIntent and onStartCommand.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev546104.app985602.Audio544181.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev546104.app985602.Audio544181.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev546104.app985602.Audio544181.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app985602.Audio544181.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app985602.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app985602.PlaylistManager.extra.STATUS";	// returned when a failure occurs
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID";
			
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app985602.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app985602.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app985602.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app985602.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app985602.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file; only the "STATUS" key is written to it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev546104.app985602.Audio544181.PlaylistManager";

	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread, and both read and write them.
	 */
	private volatile boolean cancelled;	// set when a CANCEL action arrives
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so it outlives a single service instance: IntentService stops once its queue is
	 * empty, and a later EXPAND or SAVE runs in a new instance that still needs the playlist a
	 * LOAD stored.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;	// for notifying activities

	/**
	 * Builds an intent that loads the playlist from the given file regardless of its age.
	 */
	static Intent loadIntent(Context context, String fileName) {
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
		// only for positive values.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio544181_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given file. If maxAgeMillis is positive and the file is older
	 * than that many milliseconds, the status is set to STALE and nothing is returned.
	 * @param fileName
	 * @param maxAgeMillis
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Returns the built playlist only when the loader neither failed nor was cancelled; every
		// other path returns null, and cancellation sets no status here because onHandleIntent
		// detects it and sets CANCELLED_LOADING.
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// The time is taken before loading, so age is measured from the start of the load
				// rather than its end.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with the 86,400,000 ms default and a file stamped 90,000,000 ms
					// before now, age exceeds the limit and the result is STALE; a negative age,
					// meaning a timestamp in the future, is also treated as STALE.
					if (maxAgeMillis > 0 &&
							 (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					
					// hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
					
					return playlist;
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	public Audio544181_PlaylistManager() {
		super("Audio544181_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise the stored enum name is
	 * parsed back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

	    if(settings != null && settings.contains("STATUS")) {
	    	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}

	public static String getKeyPrefix () {
		return "com.mivorio.dev546104.app985602.Audio544181.PlaylistManager.";
	}
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is left alone here to let
		// the write finish; an expander is cancelled in every state.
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
		Resources res;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
				// The status is set before broadcastError because the broadcast copies the current
				// status into EXTRA_STATUS.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancellation signals wins over a result, so a playlist loaded
				// just before a CANCEL is dropped.
				if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent alert = new Intent();
						alert.setAction(BROADCAST_PLAYLIST_LOADED);
						alert.addCategory(Intent.CATEGORY_DEFAULT);
						Audio544181_PlaylistManager.currentPlaylist = playlist;
						alert.putExtra(EXTRA_FILENAME, filename);
						alert.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(alert);
					}
				} else {
					// The failure reason comes from loadPlaylist's status, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent alert = new Intent();
					alert.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					alert.addCategory(Intent.CATEGORY_DEFAULT);
					alert.putExtra(EXTRA_STATUS, status.name());
					alert.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(alert);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {

				// Build the full playlist from the track resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist;
				// The static field is read once into a local, so the expansion keeps using the
				// same playlist even if setCurrentPlaylist runs meanwhile.
				final Playlist loadedPlaylist = currentPlaylist;
				expandedPlaylist = null;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String parentId = loadedPlaylist.id;
				final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes the empty-string test, but savePlaylist then rejects it
				// and reports ERROR_SAVING.
				final boolean save = !"".equals(saveFileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// The cancel flag is checked before any resource arrays are read, so a CANCEL that
				// arrived earlier skips the expansion work.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					res = this.getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(fileResId);
							String[] titles = res.getStringArray(titleResId);
							String[] descriptions = res.getStringArray(descResId);
							String[] types = res.getStringArray(typesResId);
							Playlist.PlaylistExpander exp = expander;
							exp.description = loadedPlaylist.description;
							exp.author = loadedPlaylist.author;
							exp.artwork = loadedPlaylist.artwork;
							exp.category = loadedPlaylist.category;
							expandedPlaylist = exp.expand(files, titles, descriptions, types)
									.build();
						}
					}
				}
				// The expander can be cancelled from onStartCommand or onDestroy while expand
				// runs, so the result is discarded if that happened.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// hand the original playlist to the audio service
					AudioService.onPlaylistExpanded(loadedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent alert = new Intent();
						alert.setAction(BROADCAST_PLAYLIST_EXPANDED);
						alert.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced with the expanded playlist, so a later SAVE
						// intent writes the expanded version.
						Audio544181_PlaylistManager.currentPlaylist = expandedPlaylist;
						alert.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(alert);
					}
					// Saving happens after the EXPANDED broadcast, so receivers see the expanded
					// playlist before the save finishes, and the status then moves on to SAVED or
					// ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, saveFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, parentId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist has been loaded or set yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio544181_PlaylistManager.currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
			return;
		}
	}

	private void savePlaylist (final Playlist playlist, final String filename) {
		// The playlist must be non-null and the name non-empty; otherwise the code skips straight
		// to the error status and broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused to hold the save job, which is why onDestroy does not
			// cancel it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid arguments and after an IOException; the file name, possibly null, is
		// sent back to the receiver.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Cancels any loading or expanding task and flags that subsequent tasks
	 * should abort, then stops the service.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is applied here because onHandleIntent would only see the CANCEL intent
			// after the queued work before it had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// super.onStartCommand still queues the CANCEL intent, which onHandleIntent then
				// ignores.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// data received back to activity via intent
		Intent alert = new Intent();
		alert.setAction(BROADCAST_PLAYLIST_SAVED);
		alert.addCategory(Intent.CATEGORY_DEFAULT);
		alert.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(alert);

	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before the next step runs.
	 */
	private void writeStatus(String key, PlaylistStatus newStatus) {
	    SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
	    SharedPreferences.Editor editor;
	    
	    if(settings != null) {
	      editor = settings.edit();
	      if(editor != null) {
	        editor.putString(key, newStatus.name());
	        editor.commit();
	      }
	    }
	}


	/**
	 * The field and the stored value are set together: broadcasts read the field, while the static
	 * helpers read the preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	/**
	 * Sends the status currently held in the field, so callers must call setStatus before this
	 * method.
	 */
	private void broadcastError(String filename, String parentId) {
		// data received back to activity via intent
		Intent alert = new Intent();
		alert.setAction(BROADCAST_ERROR);
		alert.addCategory(Intent.CATEGORY_DEFAULT);
		alert.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			alert.putExtra(EXTRA_FILENAME, filename);
		}
		if (parentId != null) {
			alert.putExtra(EXTRA_PLAYLIST_ID, parentId);
		}
		broadcastManager.sendBroadcast(alert);
	}
	
	/**
	 * Returns the playlist shared by all instances, or null before any LOAD, EXPAND or
	 * setCurrentPlaylist call.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, this reads the stored status, so activities can call it without
	 * a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper appContext) {
		return readStatus(appContext) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
