/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file through Playlist.PlaylistLoader. EXPAND rebuilds the current playlist with tracks
 * taken from string-array resources, using Playlist.PlaylistExpander. SAVE writes the current
 * playlist to a file. Results go into the static currentPlaylist and are announced by
 * LocalBroadcastManager broadcasts carrying a filename, playlist id or status name. Each
 * PlaylistStatus is kept in a field and committed to SharedPreferences, so the static getStatus
 * helpers can read it from any ContextWrapper; a CANCEL intent is acted on in onStartCommand on
 * the main thread.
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

public class Audio544295_PlaylistManager
extends IntentService
{
	  /**
	   * Shared by every instance in the process; set after a successful load or expand and by
	   * setCurrentPlaylist, and read by EXPAND and SAVE.
	   */
	  private static Playlist currentPlaylist;
	  private LocalBroadcastManager broadcastManager;
	  /**
	   * Holds the loader of the last load or the saver made by savePlaylist; volatile because
	   * onStartCommand and onDestroy touch it on the main thread while onHandleIntent uses it on
	   * the worker thread.
	   */
	  private volatile Playlist.PlaylistLoader fileLoader;
	  private volatile Playlist.PlaylistExpander expander;
	  /**
	   * In-memory copy of the last value given to setStatus; the broadcasts read this field, not
	   * the stored preference.
	   */
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  /**
	   * Written only by a CANCEL in onStartCommand and read by the LOAD and EXPAND branches of
	   * onHandleIntent.
	   */
	  private volatile boolean cancelled;
	  
	  static Intent createLoadIntent(Context context, String filename)
	  {
	    Intent intent = new Intent("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.action.LOAD", null, context, Audio544295_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", filename);
	    // A max age of 0 turns off the age test in loadPlaylist, so a file with any timestamp is
	    // accepted.
	    intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	  }
	  

	  
	  public Audio544295_PlaylistManager()
	  {
	    super("Audio544295_PlaylistManager");
	  }
	  
	  /**
	   * Every action string in this class starts with this prefix; the extra keys use a shorter
	   * prefix without the Audio544295 segment.
	   */
	  public static String getActionPrefix()
	  {
	    return "com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.";
	  }
	  
	  /**
	   * Filename and playlist id are added only when non-null, so a receiver can tell which of
	   * them the failing step had.
	   */
	  private void broadcastError(String filename, String playlistId)
	  {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.broadcast.ERROR");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.STATUS", this.status.name());
	    if (filename != null) {
	      broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	      broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    this.broadcastManager.sendBroadcast(broadcast);
	  }
	  
	  private void broadcastPlaylistSaved(String filename)
	  {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", filename);
	    this.broadcastManager.sendBroadcast(broadcast);
	  }
	  
	  static Playlist getCurrentPlaylist()
	  {
	    return currentPlaylist;
	  }
	  
	  /**
	   * Reads what storeStatus committed, so a caller needs no running service; returns UNKNOWN
	   * when the key was never written.
	   */
	  static PlaylistStatus getStatus(ContextWrapper context)
	  {
	    String defaultName = PlaylistStatus.UNKNOWN.name();
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager", Context.MODE_PRIVATE);
	    if ((prefs != null) && (prefs.contains("STATUS"))) {
	      // A stored name that is not a PlaylistStatus constant makes valueOf throw
	      // IllegalArgumentException.
	      status = PlaylistStatus.valueOf(prefs.getString("STATUS", defaultName));
	    }
	    return status;
	  }
	  
	  static boolean isExpanding(ContextWrapper context)
	  {
	    return getStatus(context) == PlaylistStatus.EXPANDING;
	  }
	  
	  static boolean isLoadingOrExpanding(ContextWrapper context)
	  {
	    PlaylistStatus status = getStatus(context);
	    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	  }
	  
	  static boolean isSavingOrExpanding(ContextWrapper context)
	  {
	    PlaylistStatus status = getStatus(context);
	    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	  }
	  
	  /**
	   * Returns null when the file is stale, missing or unreadable, and sets STALE, NOT_FOUND or
	   * ERROR_LOADING. It also returns null if the loader was cancelled or failed; a failure sets
	   * ERROR_LOADING, and after a cancel the status is left as LOADING.
	   */
	  private Playlist loadPlaylist(String filename, long maxAgeMillis)
	  {
	    this.fileLoader = new Playlist.PlaylistLoader();
	    Playlist playlist = null;
	    
	    if (this.fileLoader != null)
	    {
	      try
	      {
	        // The time is taken before load runs, so the time spent loading does not count toward
	        // the file's age.
	        long now = System.currentTimeMillis();
	        this.fileLoader.load(this, filename);
	        if ((!this.fileLoader.isCancelled()) && (!this.fileLoader.hasFailed())) {
	          // Example: with the one-day default of 86,400,000 ms and a file stamped two days
	          // earlier, age is 172,800,000, above the limit, so the status becomes STALE.
	          long age = now - this.fileLoader.timestamp;
	          // a positive max age rejects files that are older than it or dated in the future
	          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
	          		setStatus(PlaylistStatus.STALE);
	              playlist = null;
	          }
	          else
	          {
	            playlist = this.fileLoader.build(this);
	            setStatus(PlaylistStatus.FRESH);
	            // FRESH is stored and AudioService told before onHandleIntent sets currentPlaylist
	            // and broadcasts PLAYLIST_LOADED.
	            AudioService.onPlaylistLoaded(playlist);
	          }
	        }
	        else if (this.fileLoader.hasFailed()) {
	          setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	      }
	      catch (FileNotFoundException e)
	      {
	        setStatus(PlaylistStatus.NOT_FOUND);
	      }
	      catch (IOException e)
	      {
	        e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	    }
	    return playlist;
	  }
	  
	  public void onCreate()
	  {
	    super.onCreate();
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	  }
	  
	  public void onDestroy()
	  {
	    // While saving, fileLoader is the saver created by savePlaylist, so only a loader that is
	    // loading gets marked cancelled here.
	    if (this.status != PlaylistStatus.SAVING) {
	      if ((this.fileLoader != null) && ((this.fileLoader.isRunning()) || (this.fileLoader.isPending()))) {
	        this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      }
	    }
	    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
	      this.expander.cancel();
	    }
	    super.onDestroy();
	  }
	  
	  /**
	   * Each LOAD, EXPAND and SAVE stores its in-progress status first, so the static
	   * isLoadingOrExpanding and isSavingOrExpanding checks see it while the work runs.
	   */
	  protected void onHandleIntent(Intent intent)
	  {
	    if (intent != null)
	    {
	      String action = intent.getAction();
	      Playlist expandedPlaylist = null;
	      if ("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.action.LOAD".equals(action))
	      {
	        setStatus(PlaylistStatus.LOADING);
	        String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME");
	        // Without this extra the limit is one day.
	        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	        if ((filename == null) || ("".equals(filename)))
	        {
		      	setStatus(PlaylistStatus.ERROR_LOADING);
		  			broadcastError(filename, null);
		  		}
	        else {
	          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
	          // Cancellation is tested before the result, so a cancel that lands after a
	          // successful build still reports CANCELLED_LOADING; the expander left by an earlier
	          // EXPAND is checked too.
	          boolean cancelledWhileLoading = cancelled || ((this.fileLoader != null) && (this.fileLoader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()));
	          if (cancelledWhileLoading) {
	            setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename, null);
	          } else if (loadedPlaylist != null) {	
	              if (loadedPlaylist != null)
	              {
	                  Intent broadcast = new Intent();
	                  broadcast.setAction("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                  // Set before sending, so a receiver calling getCurrentPlaylist gets the new
	                  // playlist.
	                  currentPlaylist = loadedPlaylist;
	                  broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", filename);
	                  broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
	                  broadcastManager.sendBroadcast(broadcast);
	              }
	          }
	          else {
	          	Intent broadcast = new Intent();
		            broadcast.setAction("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            // The status tells receivers which failure it was. After a cancelled load it is
		            // still LOADING.
		            broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.STATUS", this.status.name());
		            broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", filename);
		            this.broadcastManager.sendBroadcast(broadcast);
	          }
	        }
	      }
	      else if ("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.action.EXPAND".equals(action))
	      {
	        setStatus(PlaylistStatus.EXPANDING);
	        // Works on whatever the last load, expand or setCurrentPlaylist left; with none, it
	        // ends in ERROR_EXPANDING and an ERROR broadcast with neither filename nor id.
	        Playlist playlistToExpand = currentPlaylist;
	        if (playlistToExpand != null)
	        {
	          String originalPlaylistId = playlistToExpand.id;
	          
	          int expandedFilesRes = intent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILES_RES_ID", 0);
	          int expandedTitlesRes = intent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.TITLES_RES_ID", 0);
	          int expandedDescriptionsRes = intent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	          int expandedTrackTypesRes = intent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	          String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME");
	          // Needs both the flag and a non-empty filename; a null filename passes this test,
	          // and savePlaylist then reports ERROR_SAVING.
	          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	          // This catches only a CANCEL that arrived before expansion began; one arriving
	          // during expand is seen through the expander's own flag below.
	          boolean cancelledWhileExpanding = cancelled;
	          if (cancelledWhileExpanding)
	          {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistToExpand.id);
	            return;
	          }
	          else
	          {
	            Resources resources;
	            if ((playlistToExpand == null) || ((resources = getResources()) == null)) {
	            }
	            else
	            {
	            
	              // The expander starts from the original id and title, and the lines below copy
	              // description, artwork, author and category so the expanded playlist keeps them.
	              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
	              if (expander != null)
	              {
	                String[] files = resources.getStringArray(expandedFilesRes);
	                String[] titles = resources.getStringArray(expandedTitlesRes);
	                String[] descriptions = resources.getStringArray(expandedDescriptionsRes);
	                String[] trackTypes = resources.getStringArray(expandedTrackTypesRes);
	                expander.description = playlistToExpand.description;
	                expander.artwork = playlistToExpand.artwork;
	                expander.author = playlistToExpand.author;
	                expander.category = playlistToExpand.category;
	                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	              }
	            }
	          }
	          
	          // Tested before the result, so a cancel during expand reports CANCELLED_EXPANDING
	          // with the original id even when build returned a playlist.
	          boolean expanderCancelled = (expander != null) && (expander.isCancelled());
	          if (expanderCancelled)
	          {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, originalPlaylistId);
	          }
	          else if (expandedPlaylist != null)
	          {
	            setStatus(PlaylistStatus.EXPANDED);
	            // AudioService gets the playlist as it was before expansion; currentPlaylist
	            // switches to the expanded one just below.
	            AudioService.onPlaylistExpanded(playlistToExpand);
	            if (expandedPlaylist != null)
	            {
	                Intent broadcast = new Intent();
	                broadcast.setAction("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                currentPlaylist = expandedPlaylist;
	                broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                broadcastManager.sendBroadcast(broadcast);
	            }
	            // The save runs after the PLAYLIST_EXPANDED broadcast on the same thread, moving
	            // the status on to SAVING and then SAVED or ERROR_SAVING.
	            if (saveAfterExpanding) {
	              savePlaylist(expandedPlaylist, filename);
	            }
	          }
	          else
	          {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, originalPlaylistId);
	          }
	        }
	        else
	        {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, null);
	        }
	      }
	      else if ("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.action.SAVE".equals(action))
	      {
	        setStatus(PlaylistStatus.SAVING);
	        String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME");
	        savePlaylist(currentPlaylist, filename);
	      }
	      else if ("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.action.CANCEL".equals(action)) {
	        // cancelling is handled in onStartCommand
	      }
	    }
	  }
	  
	  /**
	   * Runs on the main thread for each start request, before the intent is queued, so a CANCEL
	   * takes effect while an earlier intent is still being handled.
	   */
	  public int onStartCommand(Intent intent, int flags, int startId)
	  {
	    if ((intent != null) && ("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.action.CANCEL".equals(intent.getAction())))
	    {
	      cancelled = true;
	      if (fileLoader != null) {
	        fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      }
	      if (expander != null) {
	        expander.cancel();
	      }
	      stopSelf();
	    }
	    // CANCEL is still passed to IntentService, so it also reaches onHandleIntent, where it
	    // does nothing.
	    return super.onStartCommand(intent, flags, startId);
	  }
	  
	  static void setCurrentPlaylist(Playlist playlist)
	  {
	    currentPlaylist = playlist;
	  }
	  
	  /**
	   * A missing playlist, a null or empty filename, or an IOException from save each end in
	   * ERROR_SAVING and an ERROR broadcast.
	   */
	  private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.fileLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (fileLoader == null) return;
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);	
				return;
			}
			catch (IOException e) {e.printStackTrace();}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	  
	  /**
	   * Every status change goes through here, keeping the field and the stored preference equal.
	   */
	  private void setStatus(PlaylistStatus status)
	  {
	    this.status = status;
	    storeStatus("STATUS", status);
	  }
	  
	  private void storeStatus(String key, PlaylistStatus status)
	  {
	    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
	      SharedPreferences.Editor editor = prefs.edit();
	      if (editor != null)
	      {
	        editor.putString(key, status.name());
	        // commit writes synchronously, so getStatus sees the new value as soon as this
	        // returns.
	        editor.commit();
	      }
	    }
	  }
}
