package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading files in a background worker thread.
 * Parameters are passed to onHandleIntent() in an Intent, with input data stored as Extras in that Intent.
 * A running download can be cancelled by sending the CANCEL action intent to onStartCommand().
 * Start, progress, success, failure, and cancelled events are sent as broadcasts, each with its own action.
 * <p>
 * All broadcasts include FROM_URI. Success broadcasts the absolute path of the downloaded file in TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile because onHandleIntent runs on the worker thread, while onStartCommand and
     * onDestroy run on the main thread.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile boolean cancelledBroadcast;
    /**
     * A new listener is created for each download. Cancelling sets its flag, and onProgress hands
     * that flag back to DownloadHelper.
     */
    DownloadProgressListener progressListener;

    private static final String PACKAGE_ROOT = "com.mivorio.dev295341.app794002";

    /**
     * Broadcast sent when the download is about to begin. Carries FROM_URI and TO_PATH.
     */
    public static final String ACTION_DOWNLOADING = PACKAGE_ROOT + ".FileDownloader.broadcast.DOWNLOADING";

    /**
     * The requested file has been downloaded successfully.
     * <p>
     * In addition to the FROM_URI and TO_PATH, the AUTOPLAY extra of the request is passed on.
     */
    public static final String ACTION_DOWNLOADED = PACKAGE_ROOT + ".FileDownloader.broadcast.DOWNLOADED";

    /**
     * The file download reported an error. Carries FROM_URI and the error message.
     */
    public static final String ACTION_ERROR = PACKAGE_ROOT + ".FileDownloader.broadcast.ERROR";

    /**
     * The download was cancelled. Carries FROM_URI.
     */
    public static final String ACTION_CANCELLED = PACKAGE_ROOT + ".FileDownloader.broadcast.CANCELLED";

    /**
     * Progress report. Carries FROM_URI, PROGRESS_BYTES and TOTAL_BYTES.
     */
    public static final String ACTION_PROGRESS = PACKAGE_ROOT + ".FileDownloader.broadcast.PROGRESS";

    /**
     * The URI that is being downloaded. Provided in all of the broadcast Intents.
     */
    public static final String FROM_URI = PACKAGE_ROOT + ".extra.FROM_URI";

    /**
     * The absolute path of the file being downloaded or the downloaded file.
     */
    public static final String TO_PATH = PACKAGE_ROOT + ".extra.TO_PATH";

    /**
     * Extra in the ACTION_PROGRESS Intent holding the progress value reported to the listener.
     */
    public static final String PROGRESS_BYTES = PACKAGE_ROOT + ".extra.PROGRESS_BYTES";

    /**
     * Extra in the ACTION_PROGRESS Intent holding the byte total accumulated by the listener.
     */
    public static final String TOTAL_BYTES = PACKAGE_ROOT + ".extra.TOTAL_BYTES";

    /**
     * Boolean extra of the request, passed on in the ACTION_DOWNLOADED Intent.
     */
    public static final String AUTOPLAY = PACKAGE_ROOT + ".extra.AUTOPLAY";

    /**
     * The CANCEL action cancels the currently-running download. If FROM_URI is sent, it must match
     * the URI being downloaded.
     */
    public static final String ACTION_CANCEL = PACKAGE_ROOT + ".FileDownloader.action.CANCEL";

    /**
     * Optional Accept header to send with the request.
     */
    public static final String ACCEPT_HEADER = PACKAGE_ROOT + ".extra.ACCEPT_HEADER";

    /**
     * The destination file or directory for the download. Required.
     */
    private static final String SDCARD_PATH = PACKAGE_ROOT + ".extra.TO_PATH";

    /**
     * A list of unacceptable MIME types. If the response has one of them, the download
     * is aborted and an ACTION_ERROR Intent is broadcast.
     */
    public static final String UNACCEPTABLE_MIME_TYPES = PACKAGE_ROOT + ".extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Whether an existing file at the destination is replaced by a new download. Defaults to true;
     * if false, an existing file is returned as is.
     */
    public static final String OVERWRITE = PACKAGE_ROOT + ".extra.OVERWRITE";

    /**
     * <p>Constructor for FileDownloader.</p>
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in the field so that a CANCEL request can be matched against the running
        // download.
        fromUri = intent.getStringExtra(FROM_URI);
        String toPath = intent.getStringExtra(SDCARD_PATH);
        String acceptHeader = intent.getStringExtra(ACCEPT_HEADER);
        ArrayList<String> unacceptableMimes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(OVERWRITE, true);

        // If FROM_URI or TO_PATH is missing, an ERROR is broadcast, and its FROM_URI may be null.
        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimes, overwrite);
            // The cancel flag is checked first, so a cancelled download reports CANCELLED and
            // never DOWNLOADED.
            if (cancelled) {
                if (!cancelledBroadcast) broadcastCancelled(fromUri);
            } else if (downloadedFile != null) {
                boolean autoPlay = intent.getBooleanExtra(AUTOPLAY, false);
                broadcastDownloaded(fromUri, downloadedFile, autoPlay);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimes, boolean overwrite) {
        if (fromUri != null && toPath != null) {
            File destinationFile = new File(toPath);
            if (destinationFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    destinationFile = new File(destinationFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // When overwrite is false and the file exists, there is no request and no DOWNLOADING
            // broadcast, yet onHandleIntent still broadcasts DOWNLOADED.
            if (!overwrite && destinationFile.exists()) {
                return destinationFile;
            }
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full Wi-Fi lock keeps the radio active for the length of the transfer.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, a single release frees the lock however many
                    // times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // Broadcast the destination file and let the receivers know that the file is being downloaded.
                String toFile = destinationFile.getAbsolutePath();
                // Sent before connecting, so receivers learn the target path even if the request
                // later fails.
                broadcastDownloading(fromUri, toFile);
                progressListener = new DownloadProgressListener(fromUri);
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimes == null || !DownloadHelper.matchesContentType(connection, unacceptableMimes)) {
                        DownloadHelper.saveToFile(connection, destinationFile, progressListener);
                    } else {
                        // FileNotFoundException is an IOException, so the catch below broadcasts
                        // ERROR and the method returns null.
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage());
                // Returning null keeps onHandleIntent from broadcasting DOWNLOADED.
                destinationFile = null;
            } finally {
                // isHeld is checked because acquire may have failed or been skipped.
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            }
            return destinationFile;
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI, fromUri);
        broadcastIntent.putExtra(TO_PATH, toFile);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, File fetchedFile, boolean autoPlay) {
        String pathName = fetchedFile.getAbsolutePath();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI, fromUri);
        broadcastIntent.putExtra(TO_PATH, pathName);
        broadcastIntent.putExtra(AUTOPLAY, autoPlay);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String error) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI, fromUri);
        // The error-message key has no constant, so receivers must use this exact string.
        broadcastIntent.putExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE", error);
        sendBroadcast(broadcastIntent);

    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.putExtra(FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }


    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so a running transfer stops at its next
        // progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String broadcastFromUri = intent.getStringExtra(FROM_URI);
                    // Matches when FROM_URI is absent, or when it is non-empty and equals the
                    // running URI. An empty FROM_URI never matches.
                    if (broadcastFromUri == null || (broadcastFromUri.length() > 0 && broadcastFromUri.equals(fromUri))) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Broadcast at once on the main thread, before the worker thread sees the
                        // flag.
                        cancelledBroadcast = true;
                        broadcastCancelled(fromUri);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        volatile boolean cancelled;
        private long downloadedBytes;
        private String sourceUrl;

        DownloadProgressListener(String fromUri) {
            sourceUrl = fromUri;
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                // TOTAL_BYTES carries the running sum of addDownloadedBytes, while PROGRESS_BYTES
                // carries the raw progress value.
                broadcastProgress(sourceUrl, progress, downloadedBytes);
            }
            return cancelled;
        }

        private void broadcastProgress(String fromUri, long progress, long totalBytes) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PROGRESS);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(FROM_URI, fromUri);
            broadcastIntent.putExtra(PROGRESS_BYTES, progress);
            broadcastIntent.putExtra(TOTAL_BYTES, totalBytes);
            sendBroadcast(broadcastIntent);
        }

        @Override
        public final void addDownloadedBytes(long downloadedBytes) {
            // Accumulates across calls. For example, 4096 followed by 1024 gives 5120.
            this.downloadedBytes += downloadedBytes;
        }
    }

}
