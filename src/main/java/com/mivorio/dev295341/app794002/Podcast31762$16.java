package com.mivorio.dev295341.app794002;

/* package */ final class Podcast31762$16 implements MetadataCallback {

	final Podcast31762 podcast;
	final AudioItem item;
	
	/* package */ Podcast31762$16(Podcast31762 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
		
	@Override
	public final void onMetadata(MediaMetadata data) {
		podcast.removeDialog(3);
		Podcast31762.access$4600(podcast);
		
		podcast.trackInfoTitle = item.title;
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
		
		Podcast31762.access$4400(podcast);
		
		podcast.showingTrackInfo = true;
		Podcast31762.access$4800(podcast);
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
