package com.mivorio.dev295341.app794002;

/**
 * Track information: the SHOUTcast status of a live stream, or the tags of a file.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    /** STREAMSTATUS: 0 = offline, otherwise online. */
    public int serverStatus;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    public String artist = "", album = "", year = "";
    String streamTitle = "";

    public String getStreamTitle() {
        return streamTitle;
    }

    /** One shared instance: callers compare by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }
}
