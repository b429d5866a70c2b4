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
 * IntentService: onHandleIntent runs each queued intent in turn on one worker thread. The status
 * is written to SharedPreferences as well as the field, so the static getters can read it from any
 * context.
 */
public class Audio544276_PlaylistManager
  extends IntentService
{
  /**
   * Shared by all instances. It is replaced by setCurrentPlaylist or after a successful load or
   * expansion, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * These are volatile because onStartCommand writes them on the main thread while onHandleIntent
   * reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio544276_PlaylistManager()
  {
    super("Audio544276_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.LOAD", null, paramContext, Audio544276_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 turns the age check off, so this load accepts a file of any age.
    localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, or when the read was cancelled or
   * failed. Exceptions become NOT_FOUND or ERROR_LOADING, and so does a failed read.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localFailure;
      try
      {
        long l1 = System.currentTimeMillis();
        loader.load(this, paramString);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // This is the age of the saved file. With the one-day default of 86400000, a file saved
          // 90000000 ms ago is STALE.
          long l2 = l1 - loader.timestamp;
          // a positive maximum age rejects files saved too long ago or in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = loader.build(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told of the playlist here, before onHandleIntent checks for
          // cancellation or broadcasts.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localFailure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localFailure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localFailure);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored. A stored name that matches no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING, as does
   * an IOException.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Every status change goes through here, so the field and the stored copy stay equal.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", paramString);
    broadcastManager.sendBroadcast(localIntent);
  }
  
  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so getStatus can read the new status once setStatus
        // returns.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // The STATUS extra is read from the current field, so callers set the status before
    // broadcasting.
    localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING counts as loading here, and as saving in isSaving.
    if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While the status is SAVING, the loader's state is left alone.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      Intent localIntent;
      if ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        str = paramIntent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the maximum age defaults to 86400000 ms, one day.
        long l = paramIntent.getLongExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str == null) || ("".equals(str)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str, l);
        // Cancellation wins even over a playlist that loaded: the playlist is discarded and
        // CANCELLED_LOADING is reported.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str, null);
          return;
        }
        if (localPlaylist != null)
        {
          if (localPlaylist != null)
          {
            localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is set before the broadcast, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = localPlaylist;
            localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", str);
            localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
            broadcastManager.sendBroadcast(localIntent);
          }
          return;
        }
        localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.STATUS", status.name());
        localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", str);
        broadcastManager.sendBroadcast(localIntent);
        return;
      }
      if ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localSource = currentPlaylist;
        if (localSource == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String localId = localSource.id;
        boolean saveAfterExpanding = false;
        // Each resource ID defaults to 0 when absent, and getStringArray then throws
        // Resources.NotFoundException, so callers pass all four.
        int i = paramIntent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        str = paramIntent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME");
        // A null filename still passes this test; the later save then reports ERROR_SAVING.
        if ((!"".equals(str)) && (paramIntent.getBooleanExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist localPlaylist;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localSource.id);
          localPlaylist = null;
          return;
        }
        else if (localSource != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            expander = new Playlist.PlaylistExpander(localSource.id, localSource.title);
            if (expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localPlaylistExpander = expander;
              // carry the source playlist's attributes over to the expanded one
              localPlaylistExpander.author = localSource.author;
              localPlaylistExpander.artwork = localSource.artwork;
              localPlaylistExpander.description = localSource.description;
              localPlaylistExpander.category = localSource.category;
              localPlaylist = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
            else
            {
              localPlaylist = null;
            }
          }
          else
          {
            localPlaylist = null;
          }
        }
        else
        {
          localPlaylist = null;
        }
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localId);
          return;
        }
        if (localPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is given the source playlist, not the expanded one.
          AudioService.onPlaylistExpanded(localSource);
          if (localPlaylist != null)
          {
            localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist;
            localIntent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
            broadcastManager.sendBroadcast(localIntent);
          }
          // The save runs only after EXPANDED is broadcast, and its outcome sets the final status.
          if (saveAfterExpanding)
          {
            savePlaylist(localPlaylist, str);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, localId);
        }
        return;
      }
      if ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; if it holds nothing, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.CANCEL".equals(str)) {
        return;
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // cancelling is handled here since queued intents only reach onHandleIntent after the running one
    if ((paramIntent != null) && ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf ends the service. IntentService's onDestroy then quits its looper, which drops
      // any intents still queued.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
