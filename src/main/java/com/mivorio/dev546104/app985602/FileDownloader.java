/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast (downloading, progress, downloaded, error, cancelled). Each broadcast
 * copies the request's extras and then sets its own. onStartCommand runs on the main thread before
 * a request is queued and handles cancel requests at once, either by flagging the running download
 * or by recording the URI in queuedCancels for a later request. onHandleIntent reads the request
 * into the volatile fields sourceUri, requestTimestamp and cancelled, which onStartCommand reads
 * to decide whether a cancel targets the current work. During a download a ProgressTracker
 * broadcasts progress and reports the cancel flag back through its onProgress result.
 */
package com.mivorio.dev546104.app985602;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * The URI of the request most recently started by onHandleIntent; it is not cleared when that
     * request finishes.
     */
    private volatile String sourceUri;
    private volatile long requestTimestamp;
    private volatile boolean cancelled;
    // The cancel times of queued requests, by URI.
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Kept in a field so that onStartCommand and onDestroy, on the main thread, can flag the
     * download that is running.
     */
    ProgressTracker progressCallback;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, including an existing file that was not overwritten, or null if
     * either argument is null or the download threw an IOException. A destination that is a
     * directory gets a file name guessed from the URI. A missing file name is thrown as an
     * IllegalArgumentException, not reported by broadcast.
     */
    private File downloadFile(String sourceUri, String destinationFilePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent fromIntent) {
        if (null == sourceUri) {
            return null;
        }

        if (null == destinationFilePath) {
            return null;
        }

        File file = new File(destinationFilePath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (null == filename) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // Don't download the file if they opted to not overwrite it
        if (!overwrite && file.exists()) {
            // The existing file counts as a success, so the caller still sends the downloaded
            // broadcast.
            return file;
        }

        // Hold a wifi lock so the wifi stays on during the download.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (null != wifiLock) {
                // A single release frees the lock however often it was acquired
                wifiLock.setReferenceCounted(false);

                // Keep the wifi radio on while downloading
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // If the lock cannot be acquired, the download goes ahead without it.
                    uoe.printStackTrace();
                }
            }

            // Notify listeners that we are about to download
            String absoluteFilename = file.getAbsolutePath();
            Intent downloadIntent = new Intent();
            downloadIntent.setAction("com.mivorio.dev546104.app985602.FileDownloader.broadcast.DOWNLOADING");
            downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (null != fromIntent) {
                downloadIntent.putExtras(fromIntent.getExtras());
            }
            downloadIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", sourceUri);
            downloadIntent.putExtra("com.mivorio.dev546104.app985602.extra.TO_PATH", absoluteFilename);
            broadcastManager.sendBroadcast(downloadIntent);

            // The tracker gets its own copy of the request intent for the extras of its progress
            // broadcasts.
            progressCallback = new ProgressTracker(sourceUri, new Intent(fromIntent));
            DownloadUtils.download(sourceUri, file, acceptHeader, unacceptableMimeTypes, progressCallback);

        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(sourceUri, ex.getMessage(), fromIntent);
            // A null result stops onHandleIntent from also sending a downloaded broadcast after
            // this error.
            file = null;
        } finally {
            if (wifiLock != null) {
                // Release only a held lock, since acquire may have failed above.
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    /**
     * FROM_URI is set after the copied extras so that it replaces any FROM_URI value the request
     * carried.
     */
    private void broadcastCancelled(String fromUri, Intent fromIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev546104.app985602.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != fromIntent) {
            cancelledIntent.putExtras(fromIntent.getExtras());
        }
        cancelledIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent fromIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev546104.app985602.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != fromIntent) {
            errorIntent.putExtras(fromIntent.getExtras());
        }
        errorIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev546104.app985602.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the tracker, so a download still in progress sees the cancel through
        // onProgress.
        cancelled = true;
        if (null != progressCallback) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent fromIntent) {
        // A cancel request has done its work in onStartCommand.
        if ("com.mivorio.dev546104.app985602.FileDownloader.action.CANCEL".equals(fromIntent.getAction())) {
            return;
        }
        // These fields are written on the worker thread and read by onStartCommand on the main
        // thread, which is why they are volatile.
        sourceUri = fromIntent.getStringExtra("com.mivorio.dev546104.app985602.extra.FROM_URI");
        requestTimestamp = fromIntent.getLongExtra("com.mivorio.dev546104.app985602.extra.TIMESTAMP", 0);
        // A cancel that came while this request was queued applies under the same age check.
        Long cancelledAt = (null != sourceUri) ? queuedCancels.remove(sourceUri) : null;
        // A zero time on either side cancels unconditionally. Otherwise the cancel must be no
        // older than the request: with a cancel at 1000, a request stamped 900 is cancelled, but
        // one stamped 1100 runs.
        cancelled = (null != cancelledAt) && ((0 == cancelledAt) || (0 == requestTimestamp) || (cancelledAt >= requestTimestamp));
        String destinationFilePath = fromIntent.getStringExtra("com.mivorio.dev546104.app985602.extra.TO_PATH");
        String acceptHeader = fromIntent.getStringExtra("com.mivorio.dev546104.app985602.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = fromIntent.getStringArrayListExtra("com.mivorio.dev546104.app985602.extra.UNACCEPTABLE_MIME_TYPES");
        // If the extra is absent, an existing file is overwritten.
        boolean overwrite = fromIntent.getBooleanExtra("com.mivorio.dev546104.app985602.extra.OVERWRITE", true);

        // The error broadcast may carry a null FROM_URI when the URI itself is missing.
        if ((null == sourceUri) || (null == destinationFilePath)) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), fromIntent);
            return;
        }

        // cancelled is checked again afterwards, because a cancel can arrive on the main thread
        // while downloadFile runs. In that case the cancelled broadcast is sent in place of the
        // downloaded one, even if the file came back.
        File destinationFile = cancelled ? null : downloadFile(sourceUri, destinationFilePath, acceptHeader, unacceptableMimeTypes, overwrite, fromIntent);
        if (cancelled) {
            broadcastCancelled(sourceUri, fromIntent);
        } else if (null != destinationFile) {
            String absoluteFilename = destinationFile.getAbsolutePath();
            Intent completedIntent = new Intent();
            completedIntent.setAction("com.mivorio.dev546104.app985602.FileDownloader.broadcast.DOWNLOADED");
            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (null != fromIntent) {
                completedIntent.putExtras(fromIntent.getExtras());
            }
            completedIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", sourceUri);
            completedIntent.putExtra("com.mivorio.dev546104.app985602.extra.TO_PATH", absoluteFilename);
            broadcastManager.sendBroadcast(completedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent fromIntent, int flags, int startId) {
        if (null != fromIntent) {
            String action = fromIntent.getAction();
            if (null != action) {
                if (action.equals("com.mivorio.dev546104.app985602.FileDownloader.action.CANCEL")) {
                    String cancellingUri = fromIntent.getStringExtra("com.mivorio.dev546104.app985602.extra.FROM_URI");
                    long timestamp = fromIntent.getLongExtra("com.mivorio.dev546104.app985602.extra.TIMESTAMP", 0);
                    // This uses the same age rule as the queued check in onHandleIntent, compared
                    // against the request now running. With a cancel at 500 and a current request
                    // stamped 900, the cancel is not ready.
                    boolean readyToCancel = (0 == timestamp) || (0 == requestTimestamp) || (timestamp >= requestTimestamp);
                    // A null URI cancels whatever is running; an empty URI never matches; any
                    // other URI cancels the current source, or else a queued request for it.
                    if ((null == cancellingUri) || ((cancellingUri.length() > 0) && cancellingUri.equals(sourceUri) && readyToCancel)) {
                        cancelled = true;
                        if (null != progressCallback) {
                            progressCallback.cancelled = true;
                        }
                        broadcastCancelled(sourceUri, fromIntent);
                    } else if ((cancellingUri.length() > 0) && !cancellingUri.equals(sourceUri)) {
                        queuedCancels.put(cancellingUri, timestamp);
                        broadcastCancelled(cancellingUri, fromIntent);
                    }
                }
            }
        }

        // The superclass also queues cancel intents for onHandleIntent, which is why it returns
        // early for them.
        return super.onStartCommand(fromIntent, flags, startId);
    }

    /**
     * Listener passed to DownloadUtils.download. It sends progress broadcasts and tells the
     * download, through the onProgress result, whether a cancel was requested.
     */
    final class ProgressTracker implements DownloadUtils.ProgressListener {
        // Set on the main thread by a cancel request or onDestroy, read by the worker.
        volatile boolean cancelled;
        private String fromUri;
        /**
         * Remains 0 until setTotalBytes is called, and it is sent as TOTAL_BYTES in each progress
         * broadcast.
         */
        private long totalBytes;
        private Intent requestIntent;

        ProgressTracker(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            if (!cancelled) {
                broadcastProgress(fromUri, totalBytes, bytesDownloaded, requestIntent);
            }
            // Returns true once cancelled, and no further progress is broadcast after that.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressInterval() {
            // The interval is 5% of the total with a floor of 2 MiB. A 100 MiB file gives 5 MiB. A
            // 10 MiB file gives 0.5 MiB, which is raised to 2,097,152 bytes, as is an unknown
            // total of 0. Casting a double to int clamps totals above about 40 GiB to
            // Integer.MAX_VALUE.
            int targetPercentageDelta = (int) (totalBytes * 0.05);
            int minDelta = 1024 * 1024 * 2;
            if (targetPercentageDelta < minDelta) {
                targetPercentageDelta = minDelta;
            }
            return targetPercentageDelta;
        }

        private void broadcastProgress(String fromUri, long totalBytes, long progressBytes, Intent fromIntent) {
            Intent progressIntent = new Intent();
            progressIntent.setAction("com.mivorio.dev546104.app985602.FileDownloader.broadcast.PROGRESS");
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (null != fromIntent) {
                progressIntent.putExtras(fromIntent.getExtras());
            }
            progressIntent.putExtra("com.mivorio.dev546104.app985602.extra.FROM_URI", fromUri);
            progressIntent.putExtra("com.mivorio.dev546104.app985602.extra.PROGRESS_BYTES", progressBytes);
            progressIntent.putExtra("com.mivorio.dev546104.app985602.extra.TOTAL_BYTES", totalBytes);
            FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
        }
    }

}
