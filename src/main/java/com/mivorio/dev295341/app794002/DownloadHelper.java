package com.mivorio.dev295341.app794002;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connections of the feeds and downloads.
 */
final class DownloadHelper {

    private static final int MAX_REDIRECTS = 5;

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
}
