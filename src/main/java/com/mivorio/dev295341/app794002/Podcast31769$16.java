/*
 * Shows the track-info dialog for one track once its metadata request returns. Dialog 3 is
 * removed, the outer track fields are reset and refilled from the track and the result, the view
 * is refreshed, dialog 2 is shown and an analytics event is logged.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31769$16
	extends InfoTask.Listener
{

	@Override
	public final void onResult(DownloadResult mediametadata)
	{
		outer.removeDialog(3);
		Podcast31769.resetTrackInfo(outer);
		outer.trackTitle = track.title;
		// A null result still shows the dialog, with artist, album and year as empty strings; the
		// Shoutcast field is always blank here.
		if (mediametadata != null)
		{
			outer.trackArtist = mediametadata.artist;
			outer.trackAlbum = mediametadata.album;
			outer.trackYear = mediametadata.year;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = track.description;
		Podcast31769.refreshTrackInfoView(outer);
		outer.showingTrackInfo = true;
		Podcast31769.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}

	Podcast31769$16(Podcast31769 podcast31769, AudioItem audioItem)
	{
		outer = podcast31769;
		track = audioItem;
	}

	private final Podcast31769 outer;
	private final AudioItem track;
}
