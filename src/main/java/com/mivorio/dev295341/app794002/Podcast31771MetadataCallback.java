/*
 * An InfoTask listener that fills outer's track-info fields with the item's title and description,
 * plus artist, album and year from the result, or blanks when the result is null. It then
 * refreshes the view, swaps the open dialog for another and logs an analytics event.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31771MetadataCallback extends InfoTask.Listener {
	final Podcast31771 outer;
	final AudioItem item;
	
	Podcast31771MetadataCallback(Podcast31771 podcast, AudioItem audioItem) {
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult metadata) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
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
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
