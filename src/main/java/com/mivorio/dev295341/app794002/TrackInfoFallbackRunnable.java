/*
 * Shows the track-info dialog with only the item's title and description, setting artist, album,
 * year and shoutcast to empty strings, and logs an analytics event labelled as the
 * AssetFileDescriptor error path.
 */
package com.mivorio.dev295341.app794002;

/**
 * Shows the track info with only the item's own details
 * when its metadata could not be read.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    
    private final Podcast31764 podcast;
    private final AudioItem item;

    TrackInfoFallbackRunnable(Podcast31764 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
    	podcast.removeDialog(3);
    	podcast.closeCurrentTrackInfo();
        podcast.refreshTrackInfoViews();
    	podcast.trackInfoTitle       = item.title;
    	podcast.trackInfoArtist      = "";
    	podcast.trackInfoAlbum       = "";
    	podcast.trackInfoYear        = "";
    	podcast.trackInfoShoutcast   = "";
    	podcast.trackInfoDescription = item.description;

        podcast.prepareTrackInfo();
        podcast.showingTrackInfo = true;
        // Dialog 2 is shown only after prepareTrackInfo has run and showingTrackInfo is set.
        podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
