/*
 * A Runnable that closes dialog 3 and shows the track-info dialog with only the bound item's title
 * and description. Artist, album, year and shoutcast are left empty, and an analytics event
 * labelled as an error is logged.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31759$17 implements Runnable {
    final Podcast31759 this$0;
    final AudioItem val$trackInfoAudioItem;

    Podcast31759$17(Podcast31759 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$trackInfoAudioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast31759.resetTrackInfo(this.this$0);
        // Here refreshTrackInfo runs before the fields are set, while the metadata listener calls
        // it after updateTrackInfoViews.
        Podcast31759.refreshTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$trackInfoAudioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$trackInfoAudioItem.description;
        Podcast31759.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
