/*
 * Receives the outcome of a track-info request for one track of the outer Podcast31769: a result
 * is forwarded to showTrackInfo with that track, and an error stores its message in lastError only
 * for codes -3 and -1.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31769$15
	extends InfoTask.Listener
{

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		outer.showTrackInfo(track, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Codes -2, 0 and 1 and any other value are ignored, since the default label shares their
		// group.
		switch (i)
		{
		case -2: 
		case 0:
		case 1:
		default:
			break;

		case -3: 
		case -1: 
			outer.lastError = s;
			break;
		}
	}

	Podcast31769$15(Podcast31769 podcast31769, AudioItem audioItem)
	{
		outer = podcast31769;
		track = audioItem;
	}

	private final Podcast31769 outer;
	private final AudioItem track;
}
