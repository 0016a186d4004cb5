/*
 * Listener for an InfoTask. On a result it closes dialog 3 and fills the track info fields, taking
 * the title and description from the item and the artist, album and year from the result. It then
 * shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev295341.app794002;

/* package */ final class Podcast31762$16 extends InfoTask.Listener {

	final Podcast31762 podcast;
	final AudioItem item;
	
	/* package */ Podcast31762$16(Podcast31762 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
		
	@Override
	public final void onResult(DownloadResult data) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		
		podcast.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the artist, album and year left as empty
		// strings.
		if (data != null) {
			podcast.trackInfoArtist = data.artist;
			podcast.trackInfoAlbum = data.album;
			podcast.trackInfoYear = data.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.refreshTrackInfoView();
		
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
