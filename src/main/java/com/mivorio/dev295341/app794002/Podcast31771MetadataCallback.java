package com.mivorio.dev295341.app794002;

final class Podcast31771MetadataCallback implements MetadataCallback {
	final Podcast31771 outer;
	final AudioItem item;
	
	Podcast31771MetadataCallback(Podcast31771 podcast, AudioItem audioItem) {
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		outer.removeDialog(3);
		Podcast31771.access$4600(outer);
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// No shoutcast info applies to this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast31771.access$4400(outer);
		outer.showingTrackInfo = true;
		Podcast31771.access$4800(outer);
		// showingTrackInfo is set before the dialog is shown.
		outer.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
