/*
 * Reads a file's tags with MediaMetadataRetriever in the background; any failure becomes an error
 * of code -2.
 */
package com.mivorio.dev295341.app794002;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of a file on a server or on the device.
 */
public class HtmlInfoTask extends InfoTask<String> {

    public HtmlInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web uris go through the overload that takes request headers, here none; other
            // strings are taken as device file paths.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return AssetInfoTask.tags(retriever);
        } catch (RuntimeException e) {
            // The null return makes onPostExecute call onError with this url and code.
            errorUrl = uris[0];
            errorCode = -2;
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }
}
