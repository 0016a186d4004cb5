/*
 * Copies the item's title and description, plus artist, album and year from the downloaded
 * metadata, into the owner's track info fields. It then starts the owner's info timer, shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev295341.app794002;

final class MetadataShowListener extends InfoTask.Listener {

	final Podcast31768 owner;
	final AudioItem item;

	MetadataShowListener(Podcast31768 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onResult(DownloadResult metadata) {
		owner.removeDialog(3);
		owner.doSetVolumeControlsForInfo();

		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog. Artist, album and year are set to empty strings,
		// so values from an earlier track are overwritten.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupTitleAndIcon();

		owner.showingTrackInfo = true;
		owner.doActivateTrackInfoTimer();
		owner.showDialog(2);

		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
