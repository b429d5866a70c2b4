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

public class Audio544289_PlaylistManager extends IntentService {

	// Prefix to use for all Intents to make them unique.
	// This isn't 100% foolproof - can break if a separate app starts with this package name.
	private static final String packagePrefix =
			"com.mivorio.dev546104.app985602.Audio544289.PlaylistManager.";

	// Prefix used for all Extras.
	private static final String extraPrefix =
			"com.mivorio.dev546104.app985602.PlaylistManager.";

	private static final String PREF_FILE =
			"com.mivorio.dev546104.app985602.Audio544289.PlaylistManager";

	// Constants for reading/writing status to SharedPrefs
	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = packagePrefix + "action.LOAD";
	public static final String ACTION_EXPAND = packagePrefix	+ "action.EXPAND";
	public static final String ACTION_SAVE = packagePrefix
			+ "action.SAVE";
	public static final String ACTION_CANCEL = packagePrefix + "action.CANCEL";

	public static final String BROADCAST_LOADED = packagePrefix + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPANDED = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = packagePrefix + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = packagePrefix + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILES_RES_ID = extraPrefix	+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = extraPrefix
			+ "extra.STATUS";

	private LocalBroadcastManager broadcastManager;
	private static Playlist loadedPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio544289_PlaylistManager() {
		super("Audio544289_PlaylistManager");
	}

	/**
	 * Creates an Intent that when passed to startService will cause the PlaylistManager
	 * to load the playlist with the specified filename.
	 */
	static Intent createLoadIntent(Context packageContext, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, packageContext,
				Audio544289_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Loads a playlist into memory.
	 * @param filename The filename that contains the playlist.
	 * @param maxAgeMillis Maximum allowed age of the saved data, or 0 for no limit.
	 * @return Playlist The loaded playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null){
			try {
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()){
					// Loading was cancelled or failed.
					if(playlistLoader.hasFailed()){
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// A negative age means a saved timestamp after startTime, and it counts as stale
				// when a limit is set. With the 86,400,000 ms default, data saved 25 h earlier
				// gives an age of 90,000,000, so STALE is set and null is returned.
				long age = startTime - playlistLoader.timestamp;
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
					// The saved data is older than the allowed maximum age.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistLoader.build(this);
				setStatus(PlaylistStatus.FRESH);

				// Notify the AudioService that this has loaded.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Return the status of the playlist manager.
	 *
	 * @param context The context to get SharedPreferences from.
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		// UNKNOWN is returned when nothing has been stored yet. A stored name must match a
		// PlaylistStatus constant, because valueOf throws otherwise.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

		if(prefs != null && prefs.contains(PREF_STATUS)){
			String statusName = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;

	}

	public static String getPackagePrefix(){
		return packagePrefix;
	}

	/**
	 * Set the playlist in the PlaylistManager.
	 * @param loadedPlaylist
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio544289_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Save the playlist to a file.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The file to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;

		// A null playlist or a null or empty filename skips the write and reports ERROR_SAVING
		// with an error intent.
		if(playlist != null && filename != null && !"".equals(filename)){
			ok = true;
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					ok = false;
				}
			}
		}
		if(!ok){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the status and store it in the SharedPreferences.
	 *
	 * @param status
	 */
	private void setStatus(PlaylistStatus status){
		// The status is kept in the field for this instance and written with a synchronous commit,
		// so readStatus sees it once this returns.
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcast that the playlist was saved.
	 *
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Add a status value to the SharedPreferences for application storage of key/value
	 * pairs. Don't bother with reporting whether it worked.
	 * @param key
	 * @param status
	 */
	private void storeStatus(String key, PlaylistStatus status){
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast that an error occurred while handling a playlist.
	 * @param filename The filename (where applicable) that caused the error.
	 * @param playlistId The playlist id (where applicable) that caused an error.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which operation failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Return the playlist that the manager has loaded into memory.
	 *
	 * @return The playlist or null if none has been loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}

	/**
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		loading = (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
		return loading;
	}

	/**
	 * EXPANDING also counts as saving, since an expansion may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = readStatus(context);
		saving = (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
		return saving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any playlist operations that are still running.
		if(status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			// null Intent received
			return;
		}

		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)){
			setStatus(PlaylistStatus.LOADING);

			// Playlist to load
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24 h default (24*60*60*1000 = 86,400,000 ms) applies only when the extra is
			// absent. createLoadIntent always passes 0, which turns the age check off.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);

			if(filename == null || "".equals(filename)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked after loadPlaylist returns because onStartCommand can set
			// these flags from the main thread during the load. A cancel wins even when a playlist
			// was built.
			if(cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())){
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if(playlist != null){
				// Successful loading - broadcast the playlist so it can be used by
				// whatever listens for it.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the intent reaches broadcastManager, so
					// receivers reading getLoadedPlaylist see it.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if(ACTION_EXPAND.equals(action)){
			String playlistId = null;
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion always starts from loadedPlaylist, set by an earlier LOAD or by
			// setLoadedPlaylist. Without one, ERROR_EXPANDING goes out with a null playlist id.
			Playlist template = loadedPlaylist;
			Playlist expanded = null;
			if(template != null){
				playlistId = template.id;

				// Missing extras default to 0. Resources.getStringArray(0) throws, so callers must
				// supply all four array ids.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				}
				else if(template != null){
					Resources resources = getResources();
					if(resources != null){
						playlistExpander = new Playlist.PlaylistExpander(
								template.id, template.title);
						if(playlistExpander != null){
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);

							playlistExpander.description = template.description;
							playlistExpander.artwork = template.artwork;
							playlistExpander.author = template.author;
							playlistExpander.copyright = template.copyright;

							// Actually do the expanding.
							expanded = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				if(playlistExpander != null && playlistExpander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(expanded != null){
					setStatus(PlaylistStatus.EXPANDED);

					// Let the AudioService know what's playing after expanding
					AudioService.onPlaylistExpanded(template);

					if(expanded != null){
						// Successful expanding - broadcast the playlist so it can be
						// used by whatever listens for it.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing loadedPlaylist makes later SAVE and EXPAND actions work on the
						// expanded playlist.
						loadedPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if(saveAfterExpanding){
						savePlaylist(expanded, filename);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action)){
			// Save a playlist.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action)){
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			if(ACTION_CANCEL.equals(intent.getAction())){
				// Cancel any playlist operations that are still running.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// onDestroy repeats the cancellation for anything still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
