package com.mivorio.dev295341.app794002;

/**
 * Used when metadata cannot be read. Only the item's title and description are shown, and the
 * other fields are blanked.
 */
final class Podcast31763$17 implements Runnable
{

	final Podcast31763 podcast;
	final AudioItem item;

	Podcast31763$17(Podcast31763 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Podcast31763.access$4600(podcast);
		Podcast31763.access$4800(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";

		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast31763.access$4400(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		// This label separates this path from the MediaMetadata one.
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
