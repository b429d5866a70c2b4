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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Every status
 * change is also written to shared preferences, so the static queries below can read it from other
 * components without a running instance.
 */
public class Audio544295_PlaylistManager
extends IntentService
{
	  /**
	   * Static, so it is shared by every instance and read by other classes. Only a successful
	   * load or expand, or setCurrentPlaylist, replaces it. EXPAND and SAVE both work from it.
	   */
	  private static Playlist currentPlaylist;
	  private LocalBroadcastManager broadcastManager;
	  /**
	   * The job fields are volatile because onStartCommand and onDestroy touch them on the main
	   * thread while onHandleIntent runs on the worker thread.
	   */
	  private volatile Playlist.PlaylistLoader fileLoader;
	  private volatile Playlist.PlaylistExpander expander;
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  private volatile boolean cancelled;
	  
	  static Intent createLoadIntent(Context paramContext, String paramString)
	  {
	    Intent localIntent = new Intent("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.action.LOAD", null, paramContext, Audio544295_PlaylistManager.class);
	    localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", paramString);
	    // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	    // onHandleIntent uses its 24-hour default.
	    localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return localIntent;
	  }
	  

	  
	  public Audio544295_PlaylistManager()
	  {
	    super("Audio544295_PlaylistManager");
	  }
	  
	  public static String getActionPrefix()
	  {
	    return "com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.";
	  }
	  
	  private void broadcastError(String paramString1, String paramString2)
	  {
	    Intent localIntent = new Intent();
	    localIntent.setAction("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.broadcast.ERROR");
	    localIntent.addCategory("android.intent.category.DEFAULT");
	    localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.STATUS", this.status.name());
	    if (paramString1 != null) {
	      localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", paramString1);
	    }
	    if (paramString2 != null) {
	      localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID", paramString2);
	    }
	    this.broadcastManager.sendBroadcast(localIntent);
	  }
	  
	  private void broadcastPlaylistSaved(String paramString)
	  {
	    Intent localIntent = new Intent();
	    localIntent.setAction("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    localIntent.addCategory("android.intent.category.DEFAULT");
	    localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", paramString);
	    this.broadcastManager.sendBroadcast(localIntent);
	  }
	  
	  static Playlist getCurrentPlaylist()
	  {
	    return currentPlaylist;
	  }
	  
	  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
	  {
	    String str = PlaylistStatus.UNKNOWN.name();
	    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
	    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager", 0);
	    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
	      // The stored text must be a PlaylistStatus constant name, or valueOf throws.
	      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", str));
	    }
	    return localPlaylistStatus;
	  }
	  
	  static boolean isExpanding(ContextWrapper paramContextWrapper)
	  {
	    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
	  }
	  
	  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
	  {
	    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
	    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	  }
	  
	  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
	  {
	    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
	    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	  }
	  
	  /**
	   * Returns null when the file is stale, missing or unreadable, and sets STALE, NOT_FOUND or
	   * ERROR_LOADING. It also returns null if the loader was cancelled or failed; a failure sets
	   * ERROR_LOADING, and after a cancel the status is left as LOADING.
	   */
	  private Playlist loadPlaylist(String paramString, long paramLong)
	  {
	    this.fileLoader = new Playlist.PlaylistLoader();
	    Playlist localPlaylist = null;
	    
	    if (this.fileLoader != null)
	    {
	      try
	      {
	        long l2 = System.currentTimeMillis();
	        this.fileLoader.load(this, paramString);
	        if ((!this.fileLoader.isCancelled()) && (!this.fileLoader.hasFailed())) {
	          // Example: now = 1,000,000 and timestamp = 400,000 give an age of 600,000 ms. With a
	          // max age of 86,400,000 that file is fresh.
	          long l1 = l2 - this.fileLoader.timestamp;
	          // a positive max age rejects files that are older than it or dated in the future
	          if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong))) {
	          		setStatus(PlaylistStatus.STALE);
	              localPlaylist = null;
	          }
	          else
	          {
	            localPlaylist = this.fileLoader.build(this);
	            setStatus(PlaylistStatus.FRESH);
	            // AudioService is told before the caller publishes the playlist.
	            AudioService.onPlaylistLoaded(localPlaylist);
	          }
	        }
	        else if (this.fileLoader.hasFailed()) {
	          setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	      }
	      catch (FileNotFoundException localFileNotFoundException)
	      {
	        // FileNotFoundException is an IOException, so it has to be caught first to get
	        // NOT_FOUND rather than ERROR_LOADING.
	        setStatus(PlaylistStatus.NOT_FOUND);
	      }
	      catch (IOException localIOException)
	      {
	        localIOException.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	    }
	    return localPlaylist;
	  }
	  
	  public void onCreate()
	  {
	    super.onCreate();
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	  }
	  
	  public void onDestroy()
	  {
	    // A running save is left to finish. Only a load still running or pending is marked
	    // cancelled.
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
	  
	  protected void onHandleIntent(Intent paramIntent)
	  {
	    // A null intent is ignored.
	    if (paramIntent != null)
	    {
	      String action = paramIntent.getAction();
	      Playlist expandedPlaylist = null;
	      if ("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.action.LOAD".equals(action))
	      {
	        setStatus(PlaylistStatus.LOADING);
	        String extraString = paramIntent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME");
	        // Defaults to 86,400,000 ms (24 hours) when the extra is absent.
	        long maxAgeMillis = paramIntent.getLongExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        // A null or empty filename fails at once. With null, the error broadcast carries no
	        // filename.
	        if ((extraString == null) || ("".equals(extraString)))
	        {
		      	setStatus(PlaylistStatus.ERROR_LOADING);
		  			broadcastError(extraString, null);
		  		}
	        else {
	          Playlist loadedPlaylist = loadPlaylist(extraString, maxAgeMillis);
	          // Checked after loading, because CANCEL arrives on the main thread through
	          // onStartCommand while this job runs.
	          boolean cancelledWhileLoading = cancelled || ((this.fileLoader != null) && (this.fileLoader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()));
	          if (cancelledWhileLoading) {
	            setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(extraString, null);
	          } else if (loadedPlaylist != null) {	
	              if (loadedPlaylist != null)
	              {
	                  Intent localIntent = new Intent();
	                  localIntent.setAction("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                  localIntent.addCategory("android.intent.category.DEFAULT");
	                  // Set before the broadcast, so receivers that call getCurrentPlaylist see
	                  // the new playlist.
	                  currentPlaylist = loadedPlaylist;
	                  localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", extraString);
	                  localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
	                  broadcastManager.sendBroadcast(localIntent);
	              }
	          }
	          else {
	          	Intent localIntent = new Intent();
		            localIntent.setAction("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            localIntent.addCategory("android.intent.category.DEFAULT");
		            // The status tells receivers which failure it was. After a cancelled load it is
		            // still LOADING.
		            localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.STATUS", this.status.name());
		            localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", extraString);
		            this.broadcastManager.sendBroadcast(localIntent);
	          }
	        }
	      }
	      else if ("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.action.EXPAND".equals(action))
	      {
	        setStatus(PlaylistStatus.EXPANDING);
	        Playlist playlistToExpand = currentPlaylist;
	        if (playlistToExpand != null)
	        {
	          String originalPlaylistId = playlistToExpand.id;
	          
	          // A missing id stays 0, and getStringArray then throws for that id. All four ids
	          // must be supplied.
	          int expandedFilesRes = paramIntent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILES_RES_ID", 0);
	          int expandedTitlesRes = paramIntent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.TITLES_RES_ID", 0);
	          int expandedDescriptionsRes = paramIntent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	          int expandedTrackTypesRes = paramIntent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	          String extra = paramIntent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME");
	          // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
	          boolean bool = (!"".equals(extra)) && (paramIntent.getBooleanExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	          // Before expanding, only the service-wide flag is checked.
	          boolean cancelledWhileExpanding = cancelled;
	          if (cancelledWhileExpanding)
	          {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistToExpand.id);
	            return;
	          }
	          else
	          {
	            Resources localResources;
	            if ((playlistToExpand == null) || ((localResources = getResources()) == null)) {
	            }
	            else
	            {
	            
	              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
	              if (expander != null)
	              {
	                String[] arrayOfString1 = localResources.getStringArray(expandedFilesRes);
	                String[] arrayOfString2 = localResources.getStringArray(expandedTitlesRes);
	                String[] arrayOfString3 = localResources.getStringArray(expandedDescriptionsRes);
	                String[] arrayOfString4 = localResources.getStringArray(expandedTrackTypesRes);
	                // The expanded playlist keeps the source's description, artwork, author and
	                // category.
	                expander.description = playlistToExpand.description;
	                expander.artwork = playlistToExpand.artwork;
	                expander.author = playlistToExpand.author;
	                expander.category = playlistToExpand.category;
	                expandedPlaylist = expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
	              }
	            }
	          }
	          
	          // Cancellation wins even when expand returned a playlist. The field is not cleared
	          // between intents.
	          boolean isNewExpansionAfterQuickCancel = (expander != null) && (expander.isCancelled());
	          if (isNewExpansionAfterQuickCancel)
	          {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, originalPlaylistId);
	          }
	          else if (expandedPlaylist != null)
	          {
	            setStatus(PlaylistStatus.EXPANDED);
	            // AudioService gets the source playlist before currentPlaylist is replaced.
	            AudioService.onPlaylistExpanded(playlistToExpand);
	            if (expandedPlaylist != null)
	            {
	                Intent localIntent = new Intent();
	                localIntent.setAction("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                localIntent.addCategory("android.intent.category.DEFAULT");
	                currentPlaylist = expandedPlaylist;
	                localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                broadcastManager.sendBroadcast(localIntent);
	            }
	            // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
	            // then SAVED or ERROR_SAVING.
	            if (bool) {
	              savePlaylist(expandedPlaylist, extra);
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
	          // There is no current playlist, so the error carries no playlist id.
	          broadcastError(null, null);
	        }
	      }
	      else if ("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.action.SAVE".equals(action))
	      {
	        setStatus(PlaylistStatus.SAVING);
	        String extra = paramIntent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME");
	        // Saves whatever playlist is current, which may be null.
	        savePlaylist(currentPlaylist, extra);
	      }
	      else if ("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.action.CANCEL".equals(action)) {
	        // cancelling is handled in onStartCommand
	      }
	    }
	  }
	  
	  /**
	   * CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents one
	   * at a time and would only reach it after the running job. The flag stays set for the rest
	   * of this instance. The intent is still queued, and onHandleIntent ignores it.
	   */
	  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
	  {
	    if ((paramIntent != null) && ("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
	    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	  }
	  
	  static void setCurrentPlaylist(Playlist paramPlaylist)
	  {
	    currentPlaylist = paramPlaylist;
	  }
	  
	  /**
	   * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
	   * The saving loader is stored in fileLoader, and onDestroy does not cancel it while the
	   * status is SAVING.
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
	   * The field and the stored copy are both updated, so other components see each change as
	   * well as this instance.
	   */
	  private void setStatus(PlaylistStatus paramPlaylistStatus)
	  {
	    this.status = paramPlaylistStatus;
	    storeStatus("STATUS", paramPlaylistStatus);
	  }
	  
	  private void storeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
	  {
	    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev546104.app985602.Audio544295.PlaylistManager", 0);
	    if (localSharedPreferences != null)
	    {
	      SharedPreferences.Editor editor = localSharedPreferences.edit();
	      if (editor != null)
	      {
	        editor.putString(paramString, paramPlaylistStatus.name());
	        // commit writes synchronously, so getStatus reads the new value as soon as this
	        // returns.
	        editor.commit();
	      }
	    }
	  }
}
