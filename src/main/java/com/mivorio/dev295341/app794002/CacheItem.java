package com.mivorio.dev295341.app794002;

import android.content.Context;

/**
 * One entry of the audio cache index.
 */
public class CacheItem {

    /**
     * QUEUED, DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR come from the downloads; READY is present and idle;
     * STREAMING, PLAYING, PAUSED and STOPPED are set by the screens.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED;

        /** The status line text; "" for NONE, READY and STOPPED. */
        public String getLabel(Context context) {
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.status_downloaded);
                case CANCELLED:
                    return context.getString(R.string.status_cancelled);
                case ERROR:
                    return context.getString(R.string.status_error);
                case STREAMING:
                    return context.getString(R.string.status_streaming);
                case PLAYING:
                    return context.getString(R.string.status_playing);
                case PAUSED:
                    return context.getString(R.string.status_paused);
                default:
                    return "";
            }
        }
    }

    public String uri = "";
    /** The local file's name inside the cache folder, "" = none. */
    public String filename = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    /** The saved playback position in ms, -1 = none. */
    public int size = -1;

    /** A new item with the defaults, stored nowhere. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
