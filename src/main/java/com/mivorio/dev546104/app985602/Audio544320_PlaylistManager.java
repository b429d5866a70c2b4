package com.mivorio.dev546104.app985602;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app985602.Playlist.PlaylistExpander;
import com.mivorio.dev546104.app985602.Playlist.PlaylistLoader;
import com.mivorio.dev546104.app985602.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio544320_PlaylistManager extends IntentService {

	public Audio544320_PlaylistManager() {
		// This name is given to the worker thread.
		super("Audio544320_PlaylistManager");
	}

    /**
     * Static, so one current playlist is shared across service instances and with callers of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	private static final String PREFIX = "com.mivorio.dev546104.app985602.Audio544320.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev546104.app985602.Audio544320.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app985602.PlaylistManager.extra.";

	static final String ACTION_LOAD = PREFIX + "action.LOAD";

	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	static final String ACTION_SAVE = PREFIX + "action.SAVE";

	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 24 hours.

	/**
	 * Creates an intent to load a playlist.
	 * @param fileName The filename (including path if necessary) of the playlist to load.
	 * @return The constructed intent, which should be passed to <code>startService()</code>.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio544320_PlaylistManager.class);
		// Pass the parameters.
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check, overriding the 24 hour default that applies only when this
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from a file.
	 * @param fileName The name of the file.
	 * @param maxAgeInMs The maximum age of the file in milliseconds. Older files will be considered to be out-of-date.
	 * @return The playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(final String fileName,
                                  final long maxAgeInMs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			// Try to load the requested playlist.
			try {
				// The time is taken before reading, so the read's own duration does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// Give up if loading was cancelled or failed.
				if (loader.isCancelled())
					return null;
				// A failed read that threw nothing is reported as ERROR_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = (now - loader.timestamp);
				// A max age of 0 or less turns the age check off. A negative age, meaning a
				// timestamp in the future, counts as stale. With the 24 hour default, an age above
				// 86,400,000 ms is stale.
				if ((maxAgeInMs > 0L) && ((age < 0) || (age > maxAgeInMs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read the last-stored status. This cannot know if it is the latest
	 * value but is used when the object is destroyed before completing.
	 * 
	 * @return The status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			String statusText = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text does not name a constant, so renaming a
			// PlaylistStatus constant breaks statuses already stored.
			status = PlaylistStatus.valueOf(statusText);
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Store the current playlist.
	 * @param playlist The playlist to make current.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
	 * Set the status and store it in the preferences.
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	/**
	 * Save the specified playlist.
     * @param playlist The playlist to save.
	 * @param filename The filename to save to.
	 */
	private void savePlaylist(final Playlist playlist,
					  final String filename) {
		// A null playlist or a null or empty filename skips writing and falls through to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the writer, so a cancel from onStartCommand reaches it
			// too.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Playlist was successfully stored.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast the result.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Store the status. This cannot know if it is the latest
	 * value but is used when the object is destroyed before completing.
	 */
	private void storeStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The status is persisted so the static isExpanding-style checks can read it
				// without a live instance. If the service dies mid-task, the last value written
				// remains.
				editor.putString(pref, status.name());
				// Commit the edits!
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status is current, so callers set the error status first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish, so only a loader in any other state is cancelled; the
	 * expander is always cancelled if it is pending or running.
	 */
	@Override
	public void onDestroy() {
		// On destroy, if this is still trying to do its job then try to cancel it now.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename)))  {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from onStartCommand can arrive during loading, so it is checked
					// after loadPlaylist returns.
					if (!cancelled
							&& ((loader == null) || (!loader.isCancelled()))
							&& ((expander == null) || (!expander.isCancelled()))) {
						// Loaded.
					    if (playlist != null) {
							// Broadcast the result.
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast so receivers
                                // calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}

						} else {
							// Broadcast the result.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries the reason left by loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

                // Expand whatever is the current playlist.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// All four IDs must name string-array resources. getStringArray throws for the
					// default of 0.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						// Cancel immediately before any stage.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] expansionFiles = resources.getStringArray(filesId);
								String[] trackTitles = resources.getStringArray(titlesId);
								String[] trackDescriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(typesId);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.copyright = playlist.copyright;
								expandedPlaylist = expander
										.expand(expansionFiles, trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}
					// The expander may have been cancelled while adding tracks, so this is checked
					// before the result is used.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Playlist expanded.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast the result.
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// as on load.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Should the playlist be saved afterwards?
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set first so onDestroy leaves the loader running.
				setStatus(PlaylistStatus.SAVING);
				// Resave the current playlist, elsewhere if required.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never reset, so every later load or expand handled by this instance
				// reports itself as cancelled.
				cancelled = true;
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}

}
