/*
 * Callback for an InfoTask result that fills the owning podcast's track-info fields from the audio
 * item and the returned metadata, then shows dialog 2 and logs an analytics event; only onResult
 * is overridden, so errors go to the inherited listener behaviour.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31766$16 extends InfoTask.Listener {
    final Podcast31766 podcast;
    final AudioItem audioItem;

    Podcast31766$16(Podcast31766 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult metadata) {
        this.podcast.removeDialog(3);
        this.podcast.dismissLoadingState();
        this.podcast.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog: artist, album and year become empty strings, while
        // title and description always come from the audio item.
        if (metadata != null) {
            this.podcast.trackInfoArtist = metadata.artist;
            this.podcast.trackInfoAlbum = metadata.album;
            this.podcast.trackInfoYear = metadata.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        this.podcast.refreshTrackInfoFields();
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
