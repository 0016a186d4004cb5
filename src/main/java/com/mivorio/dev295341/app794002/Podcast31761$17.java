/*
 * Shows the track info dialog with only the item's title and description, clearing the other
 * fields to empty strings after closing dialog 3 and stopping both retrievals, then logs the
 * AssetFileDescriptor error case to analytics.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31761$17 implements Runnable {

	Podcast31761$17(Podcast31761 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        item = audioItem;
    }

	@Override
	public final void run() {
        this$0.removeDialog(3);
        this$0.stopDownloadingTrackInfo();
        this$0.stopRetrievingMediaMetadata();

        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;

        this$0.setTrackInfoPositiveButtonEnabled();

        this$0.showingTrackInfo = true;

        this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }

	final Podcast31761 this$0;
	final AudioItem item;
}
