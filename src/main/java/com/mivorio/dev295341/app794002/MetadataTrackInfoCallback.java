/*
 * Fills the podcast screen's track-info fields from a metadata result and then shows the info
 * dialog. Title and description come from the item. Artist, album and year come from the metadata
 * when it is non-null and are blanked otherwise, and the shoutcast field is blanked in both cases.
 */
package com.mivorio.dev295341.app794002;

/**
 * Shows the track info using the received metadata,
 * or only the item's own details if null is received.
 */
final class MetadataTrackInfoCallback extends InfoTask.Listener {
    
    private final Podcast31764 podcast;
    private final AudioItem item;

    MetadataTrackInfoCallback(Podcast31764 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult metadata) {
    	// Dialog 3 is removed and any current track info closed before the fields are overwritten.
    	podcast.removeDialog(3);
    	podcast.closeCurrentTrackInfo();
    	podcast.trackInfoTitle = item.title;
        if (metadata != null)  {
        	podcast.trackInfoArtist      = metadata.artist;
        	podcast.trackInfoAlbum       = metadata.album;
        	podcast.trackInfoYear        = metadata.year;
        } else {
        	podcast.trackInfoArtist      = "";
        	podcast.trackInfoAlbum       = "";
        	podcast.trackInfoYear        = "";
        }
        podcast.trackInfoShoutcast   = "";
        podcast.trackInfoDescription = item.description;

        // Every field is assigned before prepareTrackInfo, the view refresh and showDialog(2) run,
        // so those calls see the new values.
        podcast.prepareTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfoViews();
        podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
