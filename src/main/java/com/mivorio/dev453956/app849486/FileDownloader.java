/*
 * Downloads a URL to a file on the IntentService worker thread, one queued request at a time, and
 * reports each stage through local broadcasts that carry the request's own extras. onHandleIntent
 * reads the request extras and calls downloadFile. downloadFile resolves the target, holds a Wi‑Fi
 * lock and streams the body through HttpUtils, while a DownloadProgressListener sends progress
 * broadcasts. Cancels arrive through onStartCommand on the main thread, which matches the cancel's
 * URL and timestamp against the current request and raises volatile flags on the service and its
 * listener; onDestroy raises the same flags. onCreate must run first, since every broadcast goes
 * through the LocalBroadcastManager it obtains.
 */
package com.mivorio.dev453956.app849486;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private static final String TAG = "FileDownloader";

    public static final String ACTION_CANCEL = "com.mivorio.dev453956.app849486.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app849486.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev453956.app849486.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev453956.app849486.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev453956.app849486.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev453956.app849486.FileDownloader.broadcast.PROGRESS";
    /**
     * Each broadcast first copies the request's extras, then FROM_URI and, where relevant,
     * TO_PATH, ERROR_MESSAGE or the byte counts are written over them.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev453956.app849486.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app849486.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev453956.app849486.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev453956.app849486.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev453956.app849486.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev453956.app849486.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev453956.app849486.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev453956.app849486.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev453956.app849486.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Set in onCreate; every broadcast method dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * after a download, hence volatile; nothing in this class ever sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download, so a cancel always flags the listener of the transfer in
     * progress.
     */
    FileDownloader.DownloadProgressListener progressListener;
    /**
     * Together with downloadUrl, this describes the request being handled, so onStartCommand can
     * decide whether a cancel applies; 0 means the request gave no timestamp.
     */
    private volatile long timestamp;
    private volatile String downloadUrl;

    public FileDownloader() {
        super(TAG);
    }

    /**
     * Returns the target file, both after a download and when the download is skipped because the
     * file exists and overwrite is false. It returns null after an IOException, for which an error
     * broadcast has already been sent.
     */
    private File downloadFile(String from, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File to = null;

        if (from != null && toPath != null) {
            to = new File(toPath);
            // A directory target gets a file name that URLUtil guesses from the URL alone, since
            // no Content-Disposition header or MIME type is passed.
            if (to.isDirectory()) {
                String fileName = URLUtil.guessFileName(from, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                to = new File(to, fileName);
            }

            if (overwrite || !to.exists()) {
                // A full Wi‑Fi lock keeps the Wi‑Fi radio active while the transfer runs.
                WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (lock != null) {
                        // Because the lock is not reference counted, the single release in finally
                        // frees it. If acquire fails, the error is only logged and the download
                        // goes ahead without the lock.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }

                    String absolutePath = to.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The URI and the resolved absolute path overwrite any copies of them among
                    // the caller's extras, because the path can differ from a directory the caller
                    // passed.
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }

                    broadcast.putExtra(EXTRA_FROM_URI, from);
                    broadcast.putExtra(EXTRA_TO_PATH, absolutePath);
                    this.broadcastManager.sendBroadcast(broadcast);
                    // Kept in the field so a cancel on the main thread can flag this listener; it
                    // receives a copy of the request intent.
                    this.progressListener = new DownloadProgressListener(from, new Intent(intent));
                    DownloadProgressListener listener = this.progressListener;
                    if (from == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }

                    HttpURLConnection connection = HttpUtils.openConnection(from, acceptHeader, null, 30000, 60000);
                    // With a null connection nothing is fetched, and control reaches the final
                    // return with the target file.
                    if (connection != null) {
                        // A rejected content type becomes a FileNotFoundException, which is an
                        // IOException, so the catch below reports it as an error broadcast.
                        if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        // HttpUtils drives the listener, whose onProgress return value passes the
                        // cancel state back to it.
                        HttpUtils.downloadToFile(connection, to, listener);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    this.sendErrorBroadcast(from, e.getMessage(), intent);
                    return null;
                } finally {
                    // Release only if held, since acquire may have failed.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }

                }
            }
        }

        return to;
    }

    private void sendCancelledBroadcast(String from, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }

        broadcast.putExtra(EXTRA_FROM_URI, from);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String from, String errorMessage, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }

        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the listener as well lets a download still running on the worker thread see the
        // cancel.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are acted on in onStartCommand, so their queued copy does nothing here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        this.downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp defaults to 0, which switches off the timestamp check in
        // onStartCommand.
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.downloadUrl != null && toPath != null) {
            File downloadedFile = this.downloadFile(this.downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a cancelled download reports CANCELLED
            // even if a file came back. A null result needs nothing more, because downloadFile has
            // already sent the error.
            if (this.cancelled) {
                this.sendCancelledBroadcast(this.downloadUrl, intent);
            } else if (downloadedFile != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }

                broadcast.putExtra(EXTRA_FROM_URI, this.downloadUrl);
                broadcast.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
                this.broadcastManager.sendBroadcast(broadcast);
            }

        } else {
            // A missing URL or target path is reported as an error, and no download starts.
            this.sendErrorBroadcast(this.downloadUrl, this.getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread, so a cancel takes effect while onHandleIntent is still
            // busy on the worker thread.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel issued before the current request is ignored. With a download timestamp
                // of 1000, a cancel stamped 900 fails, one stamped 1000 or later passes, and 0 on
                // either side passes.
                boolean timestampOk = cancelTimestamp == 0L || this.timestamp == 0L || cancelTimestamp >= this.timestamp;
                // Because && binds tighter than ||, a cancel without a URI always applies. A
                // cancel with a URI applies only if the URI is non-empty, equals the current one
                // and the timestamp is acceptable.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.downloadUrl) && timestampOk) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }

                    this.sendCancelledBroadcast(this.downloadUrl, intent);
                    // Stopping the service later runs onDestroy, which sets the same flags again.
                    this.stopSelf();
                }
            }
        }

        // The intent is still passed on, so it is also queued for onHandleIntent, which skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * As a non-static inner class it sends through the service's broadcastManager. totalBytes
     * stays 0 until setTotalBytes is called.
     */
    private final class DownloadProgressListener implements HttpUtils.DownloadListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // Report progress at most every 5% of the total, and never more often than every 2 MB.
        @Override
        public final int getProgressInterval() {
            // For example, a 100 MB total gives 5,242,880 bytes, which is above the 2,097,152
            // floor. A 10 MB total gives 524,288, so the 2 MB floor applies, as it does for a zero
            // or negative total.
            return Math.max((int) (this.totalBytes * 0.05), 0x200000);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no PROGRESS broadcast is sent and the method returns true.
            if (!this.cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.requestIntent != null) {
                    broadcast.putExtras(this.requestIntent.getExtras());
                }

                broadcast.putExtra(EXTRA_FROM_URI, this.fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, this.totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }

            return this.cancelled;
        }
    }
}
