/*
 * Forwards a track-info download result, with its item, to the podcast screen, and on error codes
 * -3 or -1 stores the reason text in lastBadHtml; other error codes are ignored.
 */
package com.mivorio.dev295341.app794002;

/**
 * Receives the result of a track info download.
 */
final class TrackInfoDownloadListener extends InfoTask.Listener {
    
    private final Podcast31764 podcast;
    private final AudioItem item;

    TrackInfoDownloadListener(Podcast31764 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult result) {
    	podcast.handleDownloadResult(item, result);
    }
    
    @Override
    public final void onError(String reason, int result) {
        if (result == -3 || result == -1) {
        	podcast.lastBadHtml = reason;
        }
    }

}
