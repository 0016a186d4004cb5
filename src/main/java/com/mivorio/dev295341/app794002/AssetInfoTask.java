/*
 * Reads the artist, album and year tags of a bundled asset in InfoTask's background step and
 * returns them as a DownloadResult. The static tags and release helpers work on any retriever that
 * already has a data source.
 */
package com.mivorio.dev295341.app794002;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year) of a bundled file.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor points into the APK, so the start offset and length select the
            // asset's bytes within that file. Only the first descriptor passed is read.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return tags(retriever);
        } catch (RuntimeException e) {
            // When the source cannot be opened, the result is null and errorCode is -2.
            errorCode = -2;
            return null;
        } finally {
            // finally runs on both paths, so the retriever and the descriptor are closed after a
            // failure as well.
            release(retriever);
            try {
                fds[0].close();
            } catch (IOException e) {
                // nothing was written
            }
        }
    }

    /** The tags the retriever found, "" for each one missing; the year falls back to the date. */
    static DownloadResult tags(MediaMetadataRetriever retriever) {
        DownloadResult result = new DownloadResult();
        result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Example: a file tagged with a date but no year gets the date as its year; with neither
        // tag, year stays "".
        if (result.year.isEmpty()) {
            result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return result;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // the retriever is gone either way
        }
    }
}
