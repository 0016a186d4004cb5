/*
 * An InfoTask listener that, on a result, closes dialog 3 and fills the owner's track-info fields
 * from the bound item and the metadata. It then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31759$16 extends InfoTask.Listener {
    final Podcast31759 this$0;
    final AudioItem val$trackInfoAudioItem;

    Podcast31759$16(Podcast31759 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$trackInfoAudioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult metadata) {
        this.this$0.removeDialog(3);
        // Clears earlier values before the new ones are set.
        Podcast31759.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$trackInfoAudioItem.title;
        // A null result leaves artist, album and year empty rather than keeping the values from an
        // earlier track.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always emptied on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$trackInfoAudioItem.description;
        Podcast31759.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast31759.refreshTrackInfo(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
