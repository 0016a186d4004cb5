package com.mivorio.dev295341.app794002;

import android.os.SystemClock;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Opens the HTTP connections of the feeds and downloads, and saves a download to its file.
 */
final class DownloadHelper {

    private static final int MAX_REDIRECTS = 5;
    private static final int PROGRESS_BYTES = 64 * 1024;
    private static final long PROGRESS_MILLIS = 250;

    /** Told of a download's progress by saveToFile. */
    interface ProgressListener {
        /** Bytes written so far; returns true to cancel the download. */
        boolean onProgress(long progress);

        /** Called once with the expected total (Content-Length) when it is known. */
        void addDownloadedBytes(long bytes);
    }

    /**
     * A connection whose response is not an error, after following up to five redirects by hand (also between http
     * and https, which HttpURLConnection does not). Never null: HTTP 400 and above throws "HTTP code message".
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL current = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
            String location = connection.getHeaderField("Location");
            boolean redirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            if (redirect && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                current = new URL(current, location);
            } else if (redirect || code >= 400) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + message);
            } else {
                return connection;
            }
        }
    }

    /** True when the response's content type, without parameters, is one of mimeTypes (case-insensitive). */
    static boolean matchesContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        contentType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String mimeType : mimeTypes) {
            if (contentType.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to destination, reporting progress every 64 KB or 250 ms and at the end. A cancel
     * from the listener or an IOException deletes the partial file; the connection is always disconnected.
     */
    static void saveToFile(HttpURLConnection connection, File destination, ProgressListener listener)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    listener.addDownloadedBytes(Long.parseLong(length.trim()));
                } catch (NumberFormatException e) {
                    // the total stays unknown
                }
            }
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[32 * 1024];
            long written = 0;
            long reported = 0;
            long reportedAt = SystemClock.elapsedRealtime();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                long now = SystemClock.elapsedRealtime();
                if (written - reported >= PROGRESS_BYTES || now - reportedAt >= PROGRESS_MILLIS) {
                    reported = written;
                    reportedAt = now;
                    if (listener.onProgress(written)) {
                        return;
                    }
                }
            }
            if (listener.onProgress(written)) {
                return;
            }
            out.close();
            complete = true;
        } finally {
            close(in);
            close(out);
            if (!complete) {
                destination.delete();
            }
            connection.disconnect();
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed or broken; the outcome is decided elsewhere
            }
        }
    }
}
