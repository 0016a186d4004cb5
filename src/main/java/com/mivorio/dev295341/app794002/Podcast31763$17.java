/*
 * Removes dialog 3, then shows dialog 2 with only the item's title and description, with artist,
 * album and year left empty, and logs an analytics event.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31763$17 implements Runnable
{

	final Podcast31763 podcast;
	final AudioItem item;

	Podcast31763$17(Podcast31763 podcast, AudioItem audioItem)
	{
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		// Unlike the metadata listener, this prepares the dialog before the fields are filled in.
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
