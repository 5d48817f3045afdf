/*
 * Downloads one URL per queued intent to a local file on the IntentService worker thread and
 * reports each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED),
 * each carrying the request intent's extras. Cancel requests are handled in onStartCommand on the
 * main thread. That handler sets volatile flags that the worker reads, and the per-download
 * ProgressListener hands its flag back through reportProgress. A Wi-Fi lock is held for each
 * transfer, and onCreate must set up the broadcast manager before any intent is handled.
 */
package com.velvino.mskdjoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Listener for the download in progress, replaced at each download; cancel and onDestroy set
     * its flag from the main thread.
     */
    ProgressListener progress;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand to match cancel
     * requests; volatile, like timestamp, so the main thread sees the latest value.
     */
    private volatile String sourceUrl;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the transfer
     * returns.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwriting is off. Returns null for a
     * null URL or path, or after an IOException that it has already broadcast as an error.
     * typeFilter receives the request's accept header.
     */
    private File downloadFile(String sourceUrl, String targetFilePath, String typeFilter, Collection<String> excludeMimeTypes, boolean overwriteTarget, Intent intent) {
        if ((sourceUrl == null) || (targetFilePath == null)) {
            return null;
        }

        File targetFile = new File(targetFilePath);
        if (targetFile.isDirectory()) {
            // target is a directory: derive the file name from the source URL
            String fileName = URLUtil.guessFileName(sourceUrl, null, null);
            // Without a file name no target can be built, so the request fails with an exception
            // instead of an error broadcast.
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, fileName);
        }
        // An existing file is kept as it is, with no DOWNLOADING or PROGRESS broadcast, and the
        // caller then reports it as downloaded.
        if ((!overwriteTarget) && (targetFile.exists())) {
            return targetFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The resolved absolute path, not the requested directory, goes into the
                // DOWNLOADING broadcast.
                targetFilePath = targetFile.getAbsolutePath();
                broadcastDownloading(sourceUrl, targetFilePath, intent);
                // The listener gets its own copy of the request intent to attach to each PROGRESS
                // broadcast.
                this.progress = new ProgressListener(sourceUrl, new Intent(intent));
                DownloadHelper.download(sourceUrl, targetFile, typeFilter, excludeMimeTypes, progress);
                return targetFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(sourceUrl, e.getMessage(), intent);
            }
        } finally {
            // Released on success, on IOException and on any thrown exception alike.
            if ((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Request extras are copied first, so the FROM_URI and TO_PATH set after them override any
     * values the request carried.
     */
    private void broadcastDownloading(String sourceUrl, String targetFilePath, Intent intent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.velvino.mskdjoffln.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloadingIntent.putExtras(intent);
        }
        downloadingIntent.putExtra("com.velvino.mskdjoffln.extra.FROM_URI", sourceUrl);
        downloadingIntent.putExtra("com.velvino.mskdjoffln.extra.TO_PATH", targetFilePath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    private void broadcastCancelled(String sourceUrl, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.velvino.mskdjoffln.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent);
        }
        cancelledIntent.putExtra("com.velvino.mskdjoffln.extra.FROM_URI", sourceUrl);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String sourceUrl, String errorMessage, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.velvino.mskdjoffln.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent);
        }
        errorIntent.putExtra("com.velvino.mskdjoffln.extra.FROM_URI", sourceUrl);
        errorIntent.putExtra("com.velvino.mskdjoffln.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before onHandleIntent runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener, so reportProgress returns true for a
        // transfer still running.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with a download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.velvino.mskdjoffln.FileDownloader.action.CANCEL":
                        String url = intent.getStringExtra("com.velvino.mskdjoffln.extra.FROM_URI");
                        long ts = intent.getLongExtra("com.velvino.mskdjoffln.extra.TIMESTAMP", 0L);
                        // ignore cancel requests older than the current download
                        boolean tsOK = ((ts == 0) || (timestamp == 0) || (ts >= timestamp));
                        // A missing URL cancels whatever is running, and an empty URL never
                        // matches. Otherwise the URL must equal the current one and tsOK must
                        // hold: with a download stamped 2000, a cancel stamped 1500 is ignored,
                        // while one stamped 2500 or 0 is accepted.
                        if ((url == null) || ((url.length() > 0) && (url.equals(sourceUrl)) && tsOK)) {
                            cancelled = true;
                            if (progress != null) {
                                progress.cancelled = true;
                            }
                            broadcastCancelled(sourceUrl, intent);
                            stopSelf();
                        }
                        break;
                }
            }
        }
        // Cancel intents are still queued here, and onHandleIntent drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is handled in onStartCommand alone.
        if ("com.velvino.mskdjoffln.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields before the transfer so a cancel request can be matched against this
        // download.
        this.sourceUrl = intent.getStringExtra("com.velvino.mskdjoffln.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.velvino.mskdjoffln.extra.TIMESTAMP", 0L);
        String targetFilePath = intent.getStringExtra("com.velvino.mskdjoffln.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.velvino.mskdjoffln.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.velvino.mskdjoffln.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwriteFile = intent.getBooleanExtra("com.velvino.mskdjoffln.extra.OVERWRITE", true);
        if ((sourceUrl == null) || (targetFilePath == null)) {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File localFile = downloadFile(sourceUrl, targetFilePath, acceptHeader, unacceptableMimeTypes, overwriteFile, intent);
        // A cancel takes precedence over a returned file, so a cancelled run reports CANCELLED
        // rather than DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(sourceUrl, intent);
            return;
        }
        // Here a null file means downloadFile already broadcast the error.
        if (localFile != null) {
            broadcastDownloaded(sourceUrl, localFile.getAbsolutePath(), intent);
        }
    }

    private void broadcastDownloaded(String sourceUrl, String targetFilePath, Intent intent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.velvino.mskdjoffln.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloadedIntent.putExtras(intent);
        }
        downloadedIntent.putExtra("com.velvino.mskdjoffln.extra.FROM_URI", sourceUrl);
        downloadedIntent.putExtra("com.velvino.mskdjoffln.extra.TO_PATH", targetFilePath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Receives progress callbacks for one download, turns them into PROGRESS broadcasts and
     * reports the cancel flag back.
     */
    final class ProgressListener implements DownloadHelper.Listener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        /**
         * Zero until setTotalBytes is called.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * For example, a 100 MB total gives 5 MB, while 10 MB gives 524288 bytes and so falls back
         * to the 2 MB floor; a total of zero also gives 2 MB.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (0.05 * this.totalBytes), 2097152);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent, and the flag is returned so
            // the caller can see the cancel.
            if (!this.cancelled) {
                broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.sourceIntent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Sends the total alongside the progress bytes so receivers can compute a fraction; the
         * total is zero if it was never set.
         */
        private void broadcastProgress(String sourceUrl, long progressBytes, long totalBytes, Intent intent) {
            Intent progressIntent = new Intent();
            progressIntent.setAction("com.velvino.mskdjoffln.FileDownloader.broadcast.PROGRESS");
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                progressIntent.putExtras(intent);
            }
            progressIntent.putExtra("com.velvino.mskdjoffln.extra.FROM_URI", sourceUrl);
            progressIntent.putExtra("com.velvino.mskdjoffln.extra.PROGRESS_BYTES", progressBytes);
            progressIntent.putExtra("com.velvino.mskdjoffln.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(progressIntent);
        }

    }

}
