/*
 * Listener that fills the track-info fields from the item and the downloaded metadata, removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31763$16 extends InfoTask.Listener
{

	final Podcast31763 podcast;
	final AudioItem item;

	Podcast31763$16(Podcast31763 podcast, AudioItem audioItem)
	{
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult metadata)
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		// Null metadata sets artist, album and year to empty strings rather than leaving them
		// unset.
		if(metadata != null)
		{
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		} else
		{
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
