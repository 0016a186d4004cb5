/*
 * Runnable that replaces dialog 3 with dialog 2, showing only the item's title and description and
 * leaving every other field empty. It logs the event under an AssetFileDescriptor error label.
 */
package com.mivorio.dev295341.app794002;

/* package */ final class Podcast31762$17 implements Runnable {

	final Podcast31762 podcast;
	final AudioItem item;
	
	/* package */ Podcast31762$17(Podcast31762 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
		
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.prepareTrackInfoDialog();
		
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.refreshTrackInfoView();
		
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
