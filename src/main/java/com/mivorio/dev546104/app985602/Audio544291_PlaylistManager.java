/*
 * Runs playlist work off the main thread as an IntentService. Load, expand and save requests
 * arrive as intents and are handled one at a time in onHandleIntent, while cancel requests are
 * acted on at once in onStartCommand. Each step records its progress with setStatus, which keeps
 * it in a field and in shared preferences, so the static helpers can read it from any context.
 * Results go out as local broadcasts. The loaded or expanded playlist is kept in a static field
 * that later expand and save requests work on, so a load or setCurrentPlaylist must come before
 * them.
 */
package com.mivorio.dev546104.app985602;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio544291_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load and each save, and read from the main thread by onStartCommand and
	 * onDestroy to cancel it, so it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request in onStartCommand; the worker thread checks it after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast send its name, so
	 * it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PERSIST_PREFIX = "com.mivorio.dev546104.app985602.Audio544291.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app985602.PlaylistManager.";
	public static String getPrefix() { return PERSIST_PREFIX + "."; }
	
	/**
	 * Static, so it outlives a service instance: the load or expand result stays here for the next
	 * expand or save intent and for callers of getCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	static final String ACTION_LOAD_PLAYLIST = PERSIST_PREFIX + ".action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = PERSIST_PREFIX + ".action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = PERSIST_PREFIX + ".action.SAVE";
	static final String ACTION_CANCEL = PERSIST_PREFIX + ".action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = PERSIST_PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PERSIST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PERSIST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PERSIST_PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PERSIST_PREFIX + ".broadcast.ERROR";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	

	private static final String CONFIG_STATUS_KEY = "STATUS";
	
	public Audio544291_PlaylistManager() {
		super("Audio544291_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is not cancelled while status is SAVING, so a save can
		// finish; a load still running or pending is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time; a null intent or an unknown
	 * action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {
			String action = intent.getAction();
			
			// Performs the work if recognizing action
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Gets the input string from the extras
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // use # milliseconds in 24 hours as default
				if ((filename != null) && (!"".equals(filename))) {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result: a cancel during the load gives
					// CANCELLED_LOADING and an error broadcast even if a playlist was built. A
					// loader cancelled without failing leaves status at LOADING and returns null,
					// so this check is what moves the status on.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// keep as the current playlist
							currentPlaylist = result;
							
							// insert value for extended data into the Intent
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename ends here with ERROR_LOADING and an error
					// broadcast, and no load is tried.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist kept by an earlier load or expand; with none,
				// status becomes ERROR_EXPANDING and the error broadcast carries no filename or
				// id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Gets the inputs from the extras
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename reads as null, which passes the empty check, so
					// saveAfterwards can be true; savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterwards = (!("").equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					
					// Checked once before work begins; a cancel that arrives during the expand is
					// seen later through expander.isCancelled().
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The loaded playlist's metadata is copied into the expander.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// keep as the current playlist
							currentPlaylist = result;
							
							// insert value for extended data into the Intent
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the expanded broadcast and replaces loader with a
						// saving loader; it sets its own SAVING, then SAVED or ERROR_SAVING, and
						// sends its own broadcast.
						if (saveAfterwards) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever playlist is current; with none, or with a null or empty filename,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				// Gets the input string from the extras
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component and give the last stored state even after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Open the shared preferences
		SharedPreferences savedPrefs = context.getSharedPreferences(PERSIST_PREFIX, Context.MODE_PRIVATE);
		if (savedPrefs != null) {
			// Without a stored key the result stays UNKNOWN; the stored string is the enum name
			// written by storeStatus.
			if (savedPrefs.contains(CONFIG_STATUS_KEY))
				result = PlaylistStatus.valueOf(savedPrefs.getString(CONFIG_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	private void storeStatus(String key, PlaylistStatus value) {
		// Open the shared preferences
		SharedPreferences savedPrefs = getSharedPreferences(PERSIST_PREFIX, Context.MODE_PRIVATE);
		if (savedPrefs != null) {
			// We need an editor object to make preference changes.
			SharedPreferences.Editor editor = savedPrefs.edit();
			if (editor != null) {
				// commit() writes before returning, so the stored status is in place before the
				// worker's next step runs.
				editor.putString(key, value.name());
	
				// Commit the edits!
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the field and the persisted copy in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(CONFIG_STATUS_KEY, status);		
	}
		
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus reportErrorStatus = null;
		
		// Each load creates a fresh loader and stores it in the field so a cancel can reach it.
		loader = new Playlist.PlaylistLoader();
		
		
		if (loader != null) {
			try {
				// now is taken before load(), so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that has not failed sets no status here and returns null; the
				// caller then reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAgeMillis of 0 or less skips the age check. Example: with the 86400000
					// default, a file modified 25 hours ago has an age of 90000000 and is STALE. A
					// timestamp in the future gives a negative age, which is also STALE.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						result = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else 
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed())
					reportErrorStatus = PlaylistStatus.ERROR_LOADING;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass; it
				// maps to NOT_FOUND, and any other IOException maps to ERROR_LOADING.
				reportErrorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				reportErrorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Error statuses are set in one place after the try, so a thrown exception and a
			// failed loader end at the same point.
			if (reportErrorStatus != null)
				setStatus(reportErrorStatus);
			
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Nothing is written and loader is left as it was.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);					
			broadcastError(filename, null);				
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// The save goes through a loader built from the playlist and stored in the field, like
			// a load's loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);

					// SAVED is set only after save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);

				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);					
					broadcastError(filename, null);				
				}
			}
		}		
	}

	/**
	 * The status extra is the field's current value, so callers set the error or cancelled status
	 * first; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
	 * cancel takes effect while earlier work is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf(); // calls onDestroy() for this service
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	static Intent createLoadIntent(
			Context context,
			String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, 
				context, Audio544291_PlaylistManager.class);
	    loadIntent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 disables the staleness check in loadPlaylist, so a playlist loaded with
	    // this intent is used however old it is; without the extra the default is one day.
	    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    
	    return loadIntent;
	}
}
