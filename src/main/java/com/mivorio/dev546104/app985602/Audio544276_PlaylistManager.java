/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome to other components through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * getStatus, isLoading, isExpanding and isSaving helpers can read the latest state from any
 * Context. The playlist last loaded or expanded is kept in a static field that EXPAND and SAVE
 * work on, so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand,
 * on the main thread, by flagging the running loader or expander.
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

public class Audio544276_PlaylistManager
  extends IntentService
{
  /**
   * Shared by all instances and callers. It is replaced on a successful load or expansion and read
   * by EXPAND and SAVE, which end in an error status when it is null.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written from onStartCommand on the main thread and read on the worker thread, hence volatile.
   * The shown code only ever sets it to true, so once cancelled this instance reports every later
   * load or expansion as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * The loader and expander in progress are held here so onStartCommand and onDestroy can cancel
   * them from the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value setStatus wrote to preferences; broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio544276_PlaylistManager()
  {
    super("Audio544276_PlaylistManager");
  }
  
  /**
   * Passing 0 as the max age turns off the staleness check in loadPlaylist, so this LOAD accepts a
   * file of any age.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.LOAD", null, context, Audio544276_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, or when the read was cancelled or
   * failed. Exceptions become NOT_FOUND or ERROR_LOADING, and so does a failed read.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
  {
    // The loader is published in the field before the read, so a CANCEL arriving on the main
    // thread can mark it cancelled mid-load.
    loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus failure;
      try
      {
        // The clock is read before the load, so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        // A cancelled read that has not failed returns null without changing the status, which
        // stays at LOADING until onHandleIntent's cancel check overwrites it.
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Example with the default one-day limit of 86,400,000 ms: a file stamped 30 hours ago
          // gives an age of 108,000,000, which is over the limit, so STALE is set and null
          // returned.
          long age = now - loader.timestamp;
          // a positive maximum age rejects files saved too long ago or in the future
          if ((maxAgeMilliseconds > 0L) && ((age < 0L) || (age > maxAgeMilliseconds)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // Only a fresh, complete read is built, marked FRESH and handed to AudioService; the
          // caller still has to publish it as currentPlaylist.
          playlist = loader.build(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }
  
  /**
   * Reads the status persisted by putStatus and defaults to UNKNOWN when the key is absent, so
   * callers outside the service can poll progress.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      // The stored name must match a PlaylistStatus constant, since valueOf throws
      // IllegalArgumentException otherwise.
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, a null or empty file name, or an IOException from save all end at
    // ERROR_SAVING with an error broadcast; only a completed save sets SAVED and sends
    // PLAYLIST_SAVED.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The saving loader replaces the field, and onDestroy does not mark it cancelled while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Each status change goes both to the volatile field, for this instance, and to preferences, for
   * the static readers; callers set the status before broadcasting because broadcastError copies
   * it.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void putStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        // commit writes synchronously, so the new status is persisted before setStatus returns and
        // a following getStatus from another component sees it.
        editor.commit();
      }
    }
  }
  
  /**
   * The status sent is whatever setStatus last recorded; the file name and playlist id extras are
   * added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here, and isSaving below counts it as saving as well.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, because every broadcast method uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // When the service is destroyed mid-work, a pending or running load is marked cancelled unless
    // a save is under way, and a running or pending expansion is cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread, one intent at a time. The action is matched against LOAD, EXPAND,
    // SAVE and CANCEL, and the same variable is then reused for the file name extra.
    if (intent != null)
    {
      String actionOrFileName = intent.getAction();
      Intent broadcast;
      if ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.LOAD".equals(actionOrFileName))
      {
        // LOADING is persisted before the file name is checked, so a missing name moves the status
        // from LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        actionOrFileName = intent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME");
        // An intent without this extra gets a one-day limit.
        long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((actionOrFileName == null) || ("".equals(actionOrFileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(actionOrFileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(actionOrFileName, maxAgeMilliseconds);
        // Any of the three cancel signals wins over the load result, even if a playlist was built,
        // and is reported as CANCELLED_LOADING.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(actionOrFileName, null);
          return;
        }
        if (loadedPlaylist != null)
        {
          if (loadedPlaylist != null)
          {
            broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast goes out, so receivers calling
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = loadedPlaylist;
            broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", actionOrFileName);
            broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          return;
        }
        // The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
        // ERROR_LOADING, so receivers can tell why nothing was loaded.
        broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME", actionOrFileName);
        broadcastManager.sendBroadcast(broadcast);
        return;
      }
      if ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.EXPAND".equals(actionOrFileName))
      {
        // Expansion works on the current playlist and reports ERROR_EXPANDING when none is set.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String sourceId = source.id;
        boolean saveAfterExpanding = false;
        // The four array resource ids default to 0 when absent; getStringArray throws
        // Resources.NotFoundException for an id with no array, so callers must supply all four.
        int filesResId = intent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        actionOrFileName = intent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME");
        // A null file name passes this test, so with the flag set the save is still attempted and
        // savePlaylist turns it into ERROR_SAVING.
        if ((!"".equals(actionOrFileName)) && (intent.getBooleanExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        // A cancel already received skips the expansion entirely.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          expandedPlaylist = null;
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            expander = new Playlist.PlaylistExpander(source.id, source.title);
            if (expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander currentExpander = expander;
              // carry the source playlist's attributes over to the expanded one
              currentExpander.author = source.author;
              currentExpander.artwork = source.artwork;
              currentExpander.description = source.description;
              currentExpander.category = source.category;
              // The expander carries the source's id and title plus the copied attributes; expand
              // fills in the tracks from the four resource arrays before build makes the new
              // playlist.
              expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // A cancel that lands while expand runs is checked after it returns and beats a built
        // result.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourceId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the source playlist, not the expanded one, before
          // currentPlaylist is replaced.
          AudioService.onPlaylistExpanded(source);
          if (expandedPlaylist != null)
          {
            broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          // The save runs on this same worker thread after PLAYLIST_EXPANDED has been sent, and
          // moves the status on to SAVING and then SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist, actionOrFileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, sourceId);
        }
        return;
      }
      if ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.SAVE".equals(actionOrFileName))
      {
        // SAVING is set here and again inside savePlaylist; a null currentPlaylist ends at
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev546104.app985602.PlaylistManager.extra.FILENAME"));
        return;
      }
      // The cancel was already applied in onStartCommand, so this queued intent needs no work.
      if ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.CANCEL".equals(actionOrFileName)) {
        return;
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // cancelling is handled here since queued intents only reach onHandleIntent after the running one
    if ((intent != null) && ("com.mivorio.dev546104.app985602.Audio544276.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // Sets the shared flag and marks any current loader and expander cancelled; the worker
      // thread checks these after its loadPlaylist or expand call returns.
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf stops the service, whose onDestroy then runs its own cancellation checks.
      stopSelf();
    }
    // The intent is still passed on, so a CANCEL is also queued for onHandleIntent, which ignores
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
