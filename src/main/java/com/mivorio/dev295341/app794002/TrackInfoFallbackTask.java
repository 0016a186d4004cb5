/*
 * Runnable that shows track info in dialog 2 using only the audio item's own title and
 * description, then logs an analytics event for the error path.
 */
package com.mivorio.dev295341.app794002;

final class TrackInfoFallbackTask implements Runnable {
	final Podcast31765 podcast;
	final AudioItem audioItem;

	TrackInfoFallbackTask(Podcast31765 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);

		podcast.populateTrackInfoText();

		podcast.populateTrackInfoScrollingText();

		podcast.trackInfoTitle = audioItem.title;
		// Artist, album, year and shoutcast are blanked so that values from an earlier track are
		// not shown.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;

		podcast.showTrackInfoText();

		podcast.trackInfoShowing = true;

		podcast.showDialog(2);

		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
