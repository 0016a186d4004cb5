/*
 * Runnable that shows dialog 2 with only the audio item's title and description, clearing artist,
 * album, year and shoutcast, and logs the case as an AssetFileDescriptor error.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31766$17 implements Runnable {
    final Podcast31766 podcast;
    final AudioItem audioItem;

    Podcast31766$17(Podcast31766 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.dismissLoadingState();
        // Here prepareTrackInfoDialog runs before the fields are assigned, unlike the metadata
        // callback, which prepares after refreshing them.
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = this.audioItem.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        this.podcast.refreshTrackInfoFields();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
