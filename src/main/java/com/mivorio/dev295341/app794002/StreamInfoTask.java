/*
 * Builds the status page URL from a stream URL, fetches it, strips its HTML tags and splits the
 * comma-separated text into a DownloadResult of listener counts, status, bitrate and song title.
 * Every failure goes through fail, which records the URL and a code and returns null. Codes are -3
 * for a non-200 response, -2 for an I/O error and -1 for text that does not parse.
 */
package com.mivorio.dev295341.app794002;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (/7.html on the stream's host and port) of a live stream.
 */
public class StreamInfoTask extends InfoTask<String> {

    public StreamInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // The stream's path and query are dropped; a port of -1 (none in the URL) makes the
            // page URL use the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(urls[0], -3);
                }
                // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
                String[] fields = read(connection.getInputStream()).replaceAll("<[^>]*>", "").trim().split(",", 7);
                // The limit of 7 keeps any commas of the song title inside the last field, e.g.
                // "5,1,9,100,4,128,A, B" gives the title "A, B".
                if (fields.length < 7) {
                    return fail(urls[0], -1);
                }
                DownloadResult result = new DownloadResult();
                // A non-numeric field throws NumberFormatException, which the catch below turns
                // into code -1.
                result.currentListeners = Integer.parseInt(fields[0].trim());
                result.serverStatus = Integer.parseInt(fields[1].trim());
                result.peakListeners = Integer.parseInt(fields[2].trim());
                result.maxListeners = Integer.parseInt(fields[3].trim());
                result.uniqueListeners = Integer.parseInt(fields[4].trim());
                result.bitrate = Integer.parseInt(fields[5].trim());
                result.streamTitle = fields[6].trim();
                return result;
            } catch (NumberFormatException e) {
                return fail(urls[0], -1);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(urls[0], -2);
        }
    }

    /**
     * Callers receive null as the result; the error details stay in the inherited errorUrl and
     * errorCode fields.
     */
    private DownloadResult fail(String url, int code) {
        errorUrl = url;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // ISO-8859-1 maps each byte to one character, so decoding cannot fail on any bytes the
            // server sends.
            return bytes.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
