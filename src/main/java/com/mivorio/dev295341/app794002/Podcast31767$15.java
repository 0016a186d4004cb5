/*
 * Passes a fetched result for one AudioItem to the owner's showTrackInfo.
 */
package com.mivorio.dev295341.app794002;

import com.mivorio.dev295341.app794002.InfoTask.Listener;

final class Podcast31767$15 extends Listener
{
	final Podcast31767 owner;
	final AudioItem item;

	Podcast31767$15(Podcast31767 podcast, AudioItem audioItem)
	{
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		owner.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml; others are dropped.
		if (i == -3 || i == -1)
		{
			owner.lastBadHtml = s;
		}
	}
}
