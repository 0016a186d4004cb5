/*
 * Shows the track-info dialog for a track using only its title and description, with every
 * metadata field set to an empty string. It then logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31769$17
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Podcast31769.resetTrackInfo(outer);
		Podcast31769.prepareTrackInfoDialog(outer);
		outer.trackTitle = track.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = track.description;
		Podcast31769.refreshTrackInfoView(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Podcast31769$17(Podcast31769 podcast31769, AudioItem audioItem)
	{
		outer = podcast31769;
		track = audioItem;
	}

	private final Podcast31769 outer;
	private final AudioItem track;
}
