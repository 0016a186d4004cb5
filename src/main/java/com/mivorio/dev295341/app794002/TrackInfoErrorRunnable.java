/*
 * Shows dialog 2 using only the item's title and description. Artist, album, year and shoutcast
 * are blanked, and an error analytics event is logged.
 */
package com.mivorio.dev295341.app794002;

final class TrackInfoErrorRunnable implements Runnable {

	final Podcast31768 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Podcast31768 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.doSetVolumeControlsForInfo();
		// Unlike MetadataShowListener, the timer starts before the fields are filled.
		owner.doActivateTrackInfoTimer();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupTitleAndIcon();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
