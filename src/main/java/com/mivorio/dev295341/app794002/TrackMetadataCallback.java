/*
 * Listener that closes dialog 3 and fills the podcast's track-info fields from the audio item's
 * title and description and the result's artist, album and year. It then shows dialog 2 and logs
 * an analytics event.
 */
package com.mivorio.dev295341.app794002;

final class TrackMetadataCallback extends InfoTask.Listener {
	final Podcast31765 podcast;
	final AudioItem audioItem;

	TrackMetadataCallback(Podcast31765 podcast, AudioItem tmpAudioItem) {
		this.podcast = podcast;
		audioItem = tmpAudioItem;
	}

	@Override
	public final void onResult(DownloadResult metadata) {
		podcast.removeDialog(3);

		podcast.populateTrackInfoText();

		podcast.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year left empty instead of
		// failing.
		if (metadata != null) {
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;

		podcast.showTrackInfoText();

		podcast.trackInfoShowing = true;

		podcast.populateTrackInfoScrollingText();

		podcast.showDialog(2);

		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
