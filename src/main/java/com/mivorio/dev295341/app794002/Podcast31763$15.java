/*
 * Listener for a track-info request that passes the result, together with the item it was created
 * for, to showTrackInfo.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31763$15 extends InfoTask.Listener
{

	final Podcast31763 podcast;
	final AudioItem item;

	Podcast31763$15(Podcast31763 podcast, AudioItem audioItem)
	{
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onError(String description, int progress)
	{
		// Only progress values -1 and -3 store the description in lastBadHtml; any other value is
		// ignored.
		switch (progress) {
			case -1:
			case -3:
				podcast.lastBadHtml = description;
				break;

			default:
				break;
		}
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		podcast.showTrackInfo(item, result);
	}
}
