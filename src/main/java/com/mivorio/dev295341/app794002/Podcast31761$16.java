/*
 * Handles a finished metadata lookup for one AudioItem by closing dialog 3, stopping both
 * retrievals, filling the owner's track info fields and showing dialog 2.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31761$16 extends InfoTask.Listener {

	Podcast31761$16(Podcast31761 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		item = audioItem;
    }

	@Override
	public final void onResult(DownloadResult metadata) {
    	this$0.removeDialog(3);
    	this$0.stopDownloadingTrackInfo();

    	this$0.trackInfoTitle = item.title;
    	
		// A null result still shows the dialog, with empty artist, album and year; title and
		// description come from the item either way.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = item.description;

        this$0.setTrackInfoPositiveButtonEnabled();

        this$0.showingTrackInfo = true;

    	this$0.stopRetrievingMediaMetadata();
		this$0.showDialog(2);

		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
    
    final Podcast31761 this$0;
    final AudioItem item;
}
