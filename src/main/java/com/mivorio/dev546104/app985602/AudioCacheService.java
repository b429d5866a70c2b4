/*
 * Runs an Android service that keeps an in-memory map from audio URIs to downloaded files, starts
 * and cancels downloads, deletes files, and saves or loads the map under a list name through
 * helper services. Requests arrive as start actions in onStartCommand or as direct calls from
 * bound clients, and results come back as local broadcasts that the four inner receivers turn into
 * map updates and AudioCache broadcasts of their own. Helper services get only a list name, so
 * maps travel through the static registry keyed by that name. Change stamps decide whether a save
 * is needed, and savingFilename and loadingFilename drop repeated requests for a save or load
 * already running. onCreate must run before anything that broadcasts, because it sets up the
 * broadcaster and the receivers.
 */
package com.mivorio.dev546104.app985602;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController so bound clients reach the same map through the binder from onBind,
 * while other components drive it with intent actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Name the current map is saved under. While it is empty, switchTo carries the current map
     * over to the new name instead of saving it first, and FileDownloaderReceiver compares it with
     * the tag each download carries.
     */
    private String currentFilename = "";
    /**
     * Name of the save in progress. startSave drops a second request for this name, and the saver
     * receiver ignores SAVED, CANCELLED or ERROR for any other name. If a save for name B starts
     * while one for A runs, only B's result is then accepted.
     */
    private String savingFilename;
    /**
     * Name of the load in progress. loadFile drops a repeat for this name, and the loader's
     * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are acted on only when they match it.
     */
    private String loadingFilename;
    /**
     * A list name waiting to be loaded. When a save finishes, is cancelled or fails, a nonempty
     * value is loaded and then cleared; loadFile and the LOADED handler clear it once that name is
     * being or has been loaded.
     */
    private String pendingFilename = "";

    /**
     * Start stamp of the last save that reported SAVED, copied from saveStartedAt.
     * hasUnsavedChanges compares it with changedAt.
     */
    private long savedAt;
    /**
     * Wall-clock stamp of the latest change: every status change of a map carrying cacheListener,
     * and every completed load or merge.
     */
    private long changedAt;
    // When the running save was started; changes after it are not in the file it writes.
    private long saveStartedAt;

    /**
     * URIs with a download this service started or heard reported as DOWNLOADING. It is set back
     * to null whenever the last entry is removed, so membership is checked through isPending,
     * which tolerates null.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads counted since the service went to the foreground. startForegroundNotification adds
     * one per started download, and the finishing handlers subtract one only for pending URIs,
     * clamping at zero. At zero the service saves if needed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Optional extra listener. cacheListener calls it after sending the STATUS_CHANGE broadcast,
     * so it sees the same uri and state.
     */
    private StatusListener listener;

    /**
     * Static registry from list name to map, shared by every instance of this service. startSave
     * registers a map here and hands the saver only the name, so the map must stay registered
     * until the save has read it. It is created lazily as a ConcurrentHashMap and is null until
     * the first registerCache call.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * Set in onCreate and used to post progress updates under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update edits the same
     * notification rather than building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy. The null checks there stop a second registration of the same kind.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * LocalBroadcastManager set in onCreate. Every broadcast method and every receiver
     * registration goes through it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Each call counts one more active download. Calling startForeground again with the same id
     * replaces the shown notification, so many downloads share one notification.
     */
    private void startForegroundNotification(@NonNull Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handed to every map this service creates or adopts. It turns a delete result into a DELETED
     * broadcast, or into an ERROR broadcast carrying the localized "unable to delete" text with
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(@NonNull String uri, @NonNull String path, boolean deleted) {
            if (deleted)
            {
                broadcastDeleted(uri, path);
            }
            else
            {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * deleteListener is declared above this line, so it is already set when this initializer runs;
     * placing this field before it would hand the map a null listener. onCreate keeps this map
     * unless it is null or EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached to the current map. Every status change stamps changedAt, which makes
     * hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the enum name of the state and
     * the URI, then forwards to listener.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(@NonNull String uri, @NonNull CacheItem.CacheState state) {

            changedAt = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev546104.app985602.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev546104.app985602.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev546104.app985602.extra.FILE", uri);
            broadcaster.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(uri, state);
        }
    };

    /**
     * Size given to every AudioCacheMap constructed in this class.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, so registerCache(name, null)
     * unregisters that name. The registry is created on first use.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache)
    {
        if (filename == null || filename.length() == 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches != null)
        {
            if (cache != null)
                caches.put(filename, cache);
            else
                caches.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, or while the registry
     * has not been created.
     */
    public static AudioCacheMap getCache(final String filename)
    {
        if (filename != null && filename.length() > 0 && caches != null)
            return caches.get(filename);
        return null;
    }

    /**
     * Stores the flag "notfound_" plus the list name as true in the private preferences file
     * "AudioCacheService"; for a list named "a" the key is "notfound_a". apply writes in the
     * background. Nothing in this class clears the flag, so loadAndMerge skips that name from then
     * on.
     */
    private static void markNotFound(final Context context, final String filename)
    {

        if (filename == null || filename.length() == 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putBoolean("notfound_"+filename, true);
            editor.apply();
        }

    }

    /**
     * Reads the same key markNotFound writes and returns false for an empty name or a missing key.
     */
    private static boolean isNotFound(final Context context, final String filename)
    {

        if (filename == null || filename.length() == 0)
            return false;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return false;

        return prefs.getBoolean("notfound_" + filename, false);

    }

    /**
     * Registers the map under the name before starting the saver, because the saver receives only
     * the name. saveStartedAt is stamped here so SAVED can record how far the saved file reaches.
     * ContextCompat.startForegroundService calls startForegroundService on API 26 and later and
     * startService on earlier versions.
     */
    private void startSave(final String filename, final AudioCacheMap cache)
    {

        if (filename == null || filename.length() == 0 || cache == null)
            return;

        if (filename.equals(savingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartedAt = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);

    }

    /**
     * Started with plain startService. The result arrives through AudioCacheLoaderReceiver, which
     * clears loadingFilename. A second request for the same name is dropped until then.
     */
    final void loadFile(final String filename)
    {

        if (filename == null || filename.length() == 0)
            return;

        if (filename.equals(loadingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        if (filename.equals(pendingFilename))
            pendingFilename = "";

    }

    /**
     * With no map registered under the name, a placeholder is registered at once and the file is
     * loaded in the background: the current map when merge is true, else an empty one. When LOADED
     * arrives for currentFilename this runs again with merge true, so whatever the placeholder
     * holds is merged into the map then registered under that name.
     */
    private void switchCache(final String filename, final boolean merge)
    {

        // A registered map wins over a fresh placeholder, so a name that is already registered
        // switches at once without a load.
        AudioCacheMap switchTo = getCache(filename);

        // Create a new cache?
        if (switchTo == null)
        {
            if (!merge || cache == null)
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // The listener is attached before the load starts, so status changes on the
            // placeholder still stamp changedAt and broadcast.
            cache.listener = cacheListener;
            registerCache(filename, cache);
            // Load this new cache
            loadFile(filename);
        }
        else
        {
            // Registered maps outlive the service instance, and onDestroy nulls both listeners on
            // the map it held, so the listeners are set again on every adoption.
            switchTo.deleteListener = deleteListener;
            switchTo.listener = cacheListener;
            // Merging is skipped when the registered map is the current one, which is the case
            // when the LOADED pass finds the placeholder registered under the same name.
            if (merge && cache != null && switchTo != cache)
                switchTo.merge(cache);
            cache = switchTo;
        }

        // The current cache is now this filename
        currentFilename = filename;

    }

    /**
     * The set is created lazily, and adding a URI that is already pending changes nothing.
     */
    private void addPending(final String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(uri);
    }

    final boolean isPending(final String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Keeps the text after the last '/', or after the last '\\' when there is no '/'. For
     * "/cache/x/song.mp3" it returns "song.mp3", for "song.mp3" it returns it unchanged, and for
     * null it returns "".
     */
    private static String fileNameOf(String path)
    {
        String fileName = "";
        if (path != null)
        {
            fileName = path;
            int pos = fileName.lastIndexOf('/');
            if (pos < 0)
                pos = fileName.lastIndexOf('\\');
            if (pos >= 0)
                fileName = fileName.substring(pos + 1);
        }
        return fileName;
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate, or the notification
     * has no channel on API 26 and later. Low importance with setOnlyAlertOnce keeps progress
     * updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under currentFilename only when changedAt is later than savedAt. With
     * an empty currentFilename startSave returns without doing anything.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            saveFile(currentFilename);
        }
    }

    /**
     * Both stamps are wall-clock milliseconds. A change in the millisecond that a save started in
     * counts as saved.
     */
    private boolean hasUnsavedChanges()
    {
        // A save starts at 1000 and an item changes at 1005. SAVED sets savedAt to 1000, so 1005 >
        // 1000 and the change still counts as unsaved.
        return (changedAt > savedAt);
    }

    /**
     * Used by switchTo before leaving a name, so the old list is written under its name whether or
     * not it changed.
     */
    private void saveCurrent()
    {
        // Register the current cache before saving it
        registerCache(currentFilename, cache);
        saveFile(currentFilename);
    }

    /**
     * Writes the current map under the given name, whatever map is registered there. A SAVE_CACHE
     * for "backup" writes the current map as "backup" and registers it under that name.
     */
    private void saveFile(final String filename)
    {
        startSave(filename, cache);
    }

    /**
     * Sent for downloads finished on the current map and again by AudioCacheUpdaterReceiver for
     * downloads recorded in another list.
     */
    final void broadcastDownloaded(@NonNull String uri, @NonNull String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985602.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the item is already cached and its file exists, so no download
     * starts.
     */
    private void broadcastAlreadyInCache(@NonNull String uri, @NonNull String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985602.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent from both deleteListener and the callback in delete, with the same extras as
     * DOWNLOADED.
     */
    final void broadcastDeleted(@NonNull String uri, @NonNull String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985602.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, which tells receivers apart from
     * broadcastErrorMessage.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985602.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(@NonNull final String file, @NonNull final String details)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985602.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.ERROR_MESSAGE", details);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a load or a merge has changed the current map.
     */
    final void broadcastLoaded(@NonNull String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985602.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save and load cancellations share this one action, so a receiver can tell them apart only by
     * the FILENAME extra.
     */
    final void broadcastCancelled(@NonNull String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app985602.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained first because the receiver registrations below and every broadcast method use
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Downloads go to the app's external cache directory; while the storage is unavailable
        // there is none ("null"), and CachePrefs.isStorageAvailable keeps downloads from starting.
        AudioCacheMap.directory = String.valueOf(getExternalCacheDir());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, and a notification posted there needs one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel shows nothing on the lock screen, no badge, no lights and no vibration;
            // IMPORTANCE_LOW also means no sound.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure there is a usable cache
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // Attached even when the initializer's map is kept, since the initializer does not set a
        // status listener.
        cache.listener = cacheListener;

        if (downloaderReceiver == null)
        {
            // Listens for the five FileDownloader results; FileDownloaderReceiver branches on the
            // action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985602.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev546104.app985602.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev546104.app985602.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev546104.app985602.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app985602.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            // Clearing savingFilename here means a save left from an earlier instance no longer
            // matches, so its result broadcast is ignored.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985602.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev546104.app985602.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app985602.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Clearing loadingFilename likewise drops any load the earlier instance was waiting
            // for, so its CANCELLED, FILE_NOT_FOUND or ERROR is ignored.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985602.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev546104.app985602.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev546104.app985602.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app985602.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Results of the handoff that records a download in a list other than the current one.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985602.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev546104.app985602.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app985602.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public void onDestroy() {

        // Receivers go first, so the save started below finishes without this instance hearing
        // SAVED and savedAt is not updated.
        if (downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cache is still set, since saveFile passes the current map.
        saveIfChanged();

        // The map may stay in the static registry after this instance is gone, so its listeners
        // are cleared to stop it calling back into the destroyed service.
        if (cache != null)
        {
            cache.listener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action string. START and SET_ITEM fall through to the return.
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev546104.app985602.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mivorio.dev546104.app985602.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. When both are empty
            // startSave ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Without ONLY_IF_CHANGED the save always runs. With it the save runs only when
            // changedAt is later than savedAt.
            if (!intent.getBooleanExtra("com.mivorio.dev546104.app985602.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveFile(filename);
        }
        else if (action.equals("com.mivorio.dev546104.app985602.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev546104.app985602.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev546104.app985602.AudioCache.action.DOWNLOAD"))
        {
            // AUTOPLAY_INTENT is a PendingIntent that is sent when the download finishes with
            // AUTOPLAY set.
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app985602.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev546104.app985602.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FROM_URI");
            delete(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start request arrives.
        return START_NOT_STICKY;

    }

    /**
     * Returns true when a download for the URI is already pending (no second one starts), or when
     * the item is cached and its file exists. It returns false for no map, an empty URI or
     * unavailable storage. A cached item whose file is gone falls through and is downloaded again.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent)
    {

        if (isPending(fromUri))
            return true;

        if (cache == null)
            return false;

        if (fromUri == null || fromUri.length() == 0)
            return false;

        if (!overwrite && cache.isCached(fromUri))
        {
            String finalPath = cache.getPath(fromUri);
            if (new File(finalPath).exists())
            {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, finalPath);
                return true;
            }
        }

        if (!CachePrefs.isStorageAvailable())
            return false;

        // QUEUED fires cacheListener, which broadcasts the state and stamps changedAt, before the
        // file name is assigned.
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Make sure the directory exists where we save the file
        new File(cache.getDirectory()).mkdirs();

        // The name is stored before getPath is read, so the TO_PATH extra uses the name just
        // assigned.
        String filename = cache.createFileName(fromUri);
        cache.setFileName(fromUri, filename);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.mivorio.dev546104.app985602.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", autoplay);
        // Tags the download with the list it belongs to. FileDownloaderReceiver compares this tag
        // with currentFilename to decide whether to update the current map or hand the result to
        // AudioCacheUpdater.
        intent.putExtra("com.mivorio.dev546104.app985602.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.TIMESTAMP", System.currentTimeMillis());

        // The autoplay intent
        if (autoplayIntent != null)
            intent.putExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY_INTENT", autoplayIntent);

        intent.putExtra("com.mivorio.dev546104.app985602.extra.OVERWRITE", overwrite);
        // Passed to FileDownloader as an ArrayList because putStringArrayListExtra needs one.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev546104.app985602.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // The service goes to the foreground and counts the download before the downloader starts;
        // addPending follows, so isPending holds for the URI from here until a finishing broadcast
        // removes it.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        addPending(fromUri);

        return true;

    }

    public final boolean download(final String fromUri)
    {
        // Plain download: no overwrite, no autoplay, no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {

        // Only items in QUEUED or DOWNLOADING get a cancel request. The state changes later, when
        // FileDownloader reports CANCELLED.
        if (cache == null)
            return;

        if (fromUri == null || fromUri.length() == 0)
            return;

        CacheItem.CacheState status = cache.getStatus(fromUri);
        if (status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING)
            return;

        Intent intent = new Intent("com.mivorio.dev546104.app985602.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev546104.app985602.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);

    }

    @Override
    public final boolean delete(final String fromUri)
    {
        // Returns false for no map, an empty URI, unavailable storage or an item that is not
        // cached. Otherwise it returns true, even though deleting an existing file finishes later
        // in the callback.
        if (cache == null)
            return false;

        if (fromUri == null || fromUri.length() == 0 || !CachePrefs.isStorageAvailable())
            return false;

        if (!cache.isCached(fromUri))
            return false;

        String finalPath = cache.getPath(fromUri);
        if (finalPath != null && finalPath.length() > 0)
        {
            final String uri = fromUri;
            final String path = finalPath;
            // The callback updates the map the file was deleted from, even after a switch.
            final AudioCacheMap deletedFrom = cache;
            // An existing file is deleted through FileDeleter and reported in its callback. A
            // missing file just has its flags reset here, and no DELETED broadcast is sent for it.
            if (new File(finalPath).exists())
            {
                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success)
                        {
                            deletedFrom.setCached(uri, false);
                            deletedFrom.setStatus(uri, CacheItem.CacheState.READY);
                            broadcastDeleted(uri, path);
                        }
                        else
                        {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                fileDeleter.execute(finalPath);
            }
            else
            {
                cache.setCached(uri, false);
                cache.setStatus(uri, CacheItem.CacheState.READY);
            }
        }

        return true;

    }

    @Override
    public final void loadAndMerge(String filename) {

        // Skips names already known to be missing and the current list. The result arrives as a
        // MERGE_AND_DELETE broadcast that AudioCacheLoaderReceiver handles.
        if (filename.length() == 0)
            return;

        // We know that this filename doesn't exist
        if (isNotFound(this, filename))
            return;

        // Don't load the currently seen list
        if (filename.equals(currentFilename))
            return;

        // Launch the loader
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev546104.app985602.extra.MERGE_AND_DELETE", true);
        startService(intent);

    }

    /**
     * With currentFilename "a", switching to "b" saves "a", then switches with merge off, so "b"
     * is looked up or loaded fresh while the old map stays registered as "a". With currentFilename
     * empty, the current map is carried into "b". Switching to the current name does nothing.
     */
    public final void switchTo(String newFilename) {

        if (newFilename.length() == 0)
            return;

        if (cache != null)
        {
            if (newFilename.equals(currentFilename))
                return;
            if (currentFilename != null && currentFilename.length() > 0)
                saveCurrent();
            else
            {
                // Merge current list into the new
                switchCache(newFilename, true);
                return;
            }
        }

        // Don't merge the old list in the new one
        switchCache(newFilename, false);


    }

    /**
     * This and the accessors below delegate to the current map and return empty defaults ("",
     * false or CacheItem.empty()) once onDestroy has set cache to null.
     */
    @Override
    public final String getFileName(String fromUri) {
        if (cache != null)
            return cache.getFileName(fromUri);
        return "";
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null)
            return cache.isCached(fromUri);
        return false;
    }

    @NonNull
    @Override
    public final String getPath(String fromUri) {
        if (cache != null)
            return cache.getPath(fromUri);
        return "";
    }

    @Override
    public final CacheItem getItem(@NonNull String uri) {
        if (cache != null)
            return cache.getItem(uri);
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(@NonNull String uri) {
        if (cache != null)
            return cache.hasItem(uri);
        return false;
    }

    @Override
    public final void setItemFlag(@NonNull String uri, boolean cached) {
        if (cache != null)
            cache.setCached(uri, cached);
    }

    @Override
    public final void setItemStatus(@NonNull String uri, @NonNull CacheItem.CacheState state) {
        if (cache != null)
            cache.setStatus(uri, state);
    }

    @Override
    public final void setItemProgress(@NonNull String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void setItemProgressStatus(@NonNull String uri, int progress, @NonNull CacheItem.CacheState state) {
        if (cache != null)
            cache.setProgress(uri, progress, state);
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * Maps FileDownloader results onto the current map and rebroadcasts them under AudioCache
     * actions. A result tagged with another list still updates the current map when that map
     * already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only if the file is the current cache
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.AUDIO_CACHE_FILENAME");
            // True only when the download's tag equals the current list name; otherwise the
            // current map is touched only for URIs it already holds.
            boolean isCurrentCache = (cacheFilename != null && cacheFilename.equals(currentFilename));

            // Mark the item as downloading
            if ("com.mivorio.dev546104.app985602.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FROM_URI");
                // Ensure that the URI is valid
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri)))
                {
                    String filepath = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.TO_PATH");
                    // Set its state to downloading
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Add to pendings
                    addPending(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev546104.app985602.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev546104.app985602.extra.TO_PATH", filepath);
                    broadcaster.sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.dev546104.app985602.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                boolean decrement = false;
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FROM_URI");
                // Ensure that the URI is valid
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Marks the item cached and DOWNLOADED, then fires the autoplay PendingIntent
                    // if one was sent. A cancelled PendingIntent is ignored.
                    if (isCurrentCache || cache.hasItem(fromUri))
                    {
                        // Set its state to downloaded
                        String filepath = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Check autoplay
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent intentToPlay = intent.getParcelableExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY_INTENT");
                            if (intentToPlay != null)
                            {
                                try {
                                    intentToPlay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Remove from pending
                        if (isCurrentCache || isPending(fromUri))
                            decrement = true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Broadcast the event
                        broadcastDownloaded(fromUri, filepath);
                        if (decrement)
                        {
                            // Update the active count
                            activeDownloads--;
                            // When the last counted download ends, the map is saved if it changed,
                            // and stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // Save
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Record the download in the other cache
                    if (! isCurrentCache)
                    {
                        // Get the filepath
                        String filepath = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.TO_PATH");

                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && filepath != null && !filepath.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.mivorio.dev546104.app985602.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.mivorio.dev546104.app985602.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.mivorio.dev546104.app985602.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev546104.app985602.extra.PATH", filepath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }

                    }

                }
            }
            else if ("com.mivorio.dev546104.app985602.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FROM_URI");
                // Ensure that the URI is valid
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cache.hasItem(fromUri)))
                {
                    long downloaded = intent.getLongExtra("com.mivorio.dev546104.app985602.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev546104.app985602.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.TO_PATH");
                    String filename = fileNameOf(path);

                    // Posted under the foreground notification's id, so the progress replaces that
                    // notification in place, showing the last path segment of TO_PATH.
                    Notification notification = getNotificationBuilder().
                            setContentText(filename).
                            setProgress((int)total, (int)downloaded, false).
                            build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev546104.app985602.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // The item is set to CANCELLED whenever it matches, but pending and the active
                // count change only when the URI is still pending.
                boolean decrement = false;
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FROM_URI");
                // Ensure that the URI is valid
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cache.hasItem(fromUri)))
                {
                    // Set its state to cancelled
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Remove from pending
                    if (isPending(fromUri))
                        decrement = true;
                    if (decrement)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Update the active count
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // Save
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev546104.app985602.FileDownloader.broadcast.ERROR".equals(action))
            {
                boolean decrement = false;
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FROM_URI");
                // Ensure that the URI is valid
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cache.hasItem(fromUri)))
                {
                    // Set its state to error
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // Reason for error
                    String message = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.ERROR_MESSAGE");
                    // With a message the ERROR broadcast names the URI in FILE; without one,
                    // broadcastError sends an empty FILE.
                    if (message != null && message.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev546104.app985602.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev546104.app985602.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.mivorio.dev546104.app985602.extra.FILE", fromUri);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();
                    // Remove from pending
                    if (isPending(fromUri))
                        decrement = true;
                    // The same countdown as for cancellation, so a failed last download also saves
                    // and leaves the foreground.
                    if (decrement)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Update the active count
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // Save
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }

    }

    /**
     * Receives AudioCacheSaver results and acts only on the name in savingFilename, so a late
     * result for an older save is dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev546104.app985602.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // Saved
                String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FILENAME");
                // Save A starts at 1000 and changes land at 1005; SAVED for A then sets savedAt to
                // 1000, so the map still counts as changed and the next saveIfChanged writes it
                // again.
                if (filename == null || !filename.equals(savingFilename))
                    return;

                // Remember the state the cache was last saved in
                savedAt = saveStartedAt;

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev546104.app985602.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev546104.app985602.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);

                // No more being saved
                savingFilename = "";

                // A pending name is loaded only after the save has cleared savingFilename.
                if (pendingFilename != null && pendingFilename.length() > 0)
                {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }

            }
            else if ("com.mivorio.dev546104.app985602.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {

                // Cancelled
                String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FILENAME");
                // savedAt stays as it was, so changes made before this save still count as
                // unsaved.
                if (filename == null || !filename.equals(savingFilename))
                    return;

                broadcastCancelled(filename);

                // No more being saved
                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0)
                {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }

            }
            else if ("com.mivorio.dev546104.app985602.AudioCacheSaver.broadcast.ERROR".equals(action))
            {

                // Error
                String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;

                broadcastError();

                // No more being saved
                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0)
                {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }

            }
        }
    }

    /**
     * Receives AudioCacheLoader results. MERGE_AND_DELETE results come from loadAndMerge; plain
     * results come from loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev546104.app985602.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // Loaded
                String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FILENAME");
                if (filename == null || filename.length() == 0)
                    return;

                boolean updated = false;

                // Is this a merge?
                if (intent.getBooleanExtra("com.mivorio.dev546104.app985602.extra.MERGE_AND_DELETE", false))
                {
                    // Acts only when the other list is already registered under its name; an
                    // unregistered name falls through without a broadcast.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                    {
                        // Load the supposed old list from the static cache
                        AudioCacheMap old = getCache(filename);
                        if (old != null)
                        {
                            if (old != null)
                            {
                                // Merge the current into the old list(s)
                                old.deleteListener = deleteListener;
                                old.listener = cacheListener;
                                // Folds the current map into the older one, adopts it as current
                                // and registers it under the current name. Current "b" merging "a"
                                // leaves one map registered as "b".
                                if (old != cache && cache != null)
                                    old.merge(cache);
                                cache = old;
                                // Update the static cache
                                registerCache(currentFilename, cache);
                            }

                            // The old list's private file is deleted, its name is marked not found
                            // and it is removed from the registry, so the name is retired and
                            // loadAndMerge skips it later.
                            final String absolutePath = getFileStreamPath(filename).getAbsolutePath();
                            if (getFileStreamPath(filename).exists())
                            {
                                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {

                                    }
                                });
                                fileDeleter.execute(absolutePath);
                            }

                            updated = true;
                            // Make a note that the file no longer exists
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && caches != null)
                                caches.remove(filename);
                        }
                    }

                    if (updated)
                    {
                        // Stamping changedAt makes the next saveIfChanged write the merged map
                        // under the current name.
                        changedAt = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }

                    return;
                }

                // A plain load is applied only if its name is still current; a list the user has
                // left is not adopted. The merge in switchCache brings along whatever the
                // placeholder gathered during the load.
                if (filename.equals(currentFilename))
                {
                    // Switch to the loaded cache
                    switchCache(filename, true);
                    // Loaded a pending cache?
                    if (filename.equals(pendingFilename))
                        pendingFilename = "";

                    changedAt = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    // The loader isn't loading anything
                    loadingFilename = "";
                }

            }
            else if ("com.mivorio.dev546104.app985602.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Cancelled
                String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FILENAME");

                // Only the load being waited for is reported; a cancel for any other name is
                // ignored.
                if (filename != null && filename.equals(loadingFilename))
                {

                    broadcastCancelled(filename);

                    // The loader isn't loading anything
                    loadingFilename = "";

                }

            }
            else if ("com.mivorio.dev546104.app985602.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // Not found
                String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FILENAME");

                // A merge source that does not exist is remembered, so loadAndMerge does not ask
                // for it again; a null name is ignored by markNotFound.
                if (intent.getBooleanExtra("com.mivorio.dev546104.app985602.extra.MERGE_AND_DELETE", false))
                {
                    // Make a note that this list doesn't exist
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // Is this the one we're waiting for?
                if (filename == null || !filename.equals(loadingFilename))
                    return;

                // Reported with an empty FILE extra, like any error without a message.
                broadcastError();

                // The loader isn't loading anything
                loadingFilename = "";
            }
            else if ("com.mivorio.dev546104.app985602.AudioCacheLoader.broadcast.ERROR".equals(action))
            {

                String filename = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.FILENAME");

                // A failed merge load sets no not-found flag, so a later loadAndMerge tries that
                // name again.
                if (intent.getBooleanExtra("com.mivorio.dev546104.app985602.extra.MERGE_AND_DELETE", false))
                {
                    return;
                }

                // Is this the one we're waiting for?
                if (filename == null || !filename.equals(loadingFilename))
                    return;

                broadcastError();

                // The loader isn't loading anything
                loadingFilename = "";

            }

        }
    }

    /**
     * Completes downloads handed off to AudioCacheUpdater. A download tagged "a" finishing after a
     * switch to "b" is skipped by the current map, so it stays pending; SAVED here removes it and
     * counts it down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev546104.app985602.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Saved
                String key = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.KEY");
                if (key == null || key.length() == 0)
                    return;

                String filepath = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.PATH");

                // Check autoplay
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY", false);
                // Reads AUTOPLAY and AUTOPLAY_INTENT from the updater's broadcast and sends the
                // PendingIntent if it is set; a cancelled one is ignored.
                if (autoplay)
                {
                    PendingIntent intentToPlay = intent.getParcelableExtra("com.mivorio.dev546104.app985602.extra.AUTOPLAY_INTENT");
                    if (intentToPlay != null)
                    {
                        try {
                            intentToPlay.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                }

                // Not pending means the downloader receiver already counted this URI down, so only
                // the DOWNLOADED broadcast is sent.
                if (! isPending(key))
                {
                    broadcastDownloaded(key, filepath);
                    return;
                }

                // Remove from pending
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                // Broadcast the event
                broadcastDownloaded(key, filepath);

                // Update the active count
                activeDownloads--;
                // The same clamp as the downloader receiver: at zero the map is saved if changed
                // and the foreground notification is removed.
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    // Save
                    saveIfChanged();
                    stopForeground(true);
                }

            }
            else if ("com.mivorio.dev546104.app985602.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancelled
                String key = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.KEY");
                if (key == null || key.length() == 0)
                    return;

                // Cancelled and failed handoffs send no broadcast; they only settle the pending
                // set and the active count.
                if (! isPending(key))
                    return;

                // Remove from pending
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                // Update the active count
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    // Save
                    saveIfChanged();
                    stopForeground(true);
                }

            }
            else if ("com.mivorio.dev546104.app985602.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Error
                String key = intent.getStringExtra("com.mivorio.dev546104.app985602.extra.KEY");
                if (key == null || key.length() == 0)
                    return;

                // A key that is no longer pending was already counted down, so nothing is done.
                if (! isPending(key))
                    return;

                // Remove from pending
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                // Update the active count
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    // Save
                    saveIfChanged();
                    stopForeground(true);
                }

            }

        }
    }

}
