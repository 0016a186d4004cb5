package com.mivorio.dev295341.app794002;

/**
 * A download listener tied to one Podcast31763 and one AudioItem.
 */
final class Podcast31763$15 implements Downloader.DownloadListener2
{

	final Podcast31763 podcast;
	final AudioItem item;

	Podcast31763$15(Podcast31763 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onDownloadStatus(String description, int progress)
	{
		// Only progress codes -1 and -3 record the description as lastBadHtml. All other codes are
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
	public final void onDownloadComplete(DownloadResult result)
	{
		Podcast31763.access$2600(podcast, item, result);
	}
}
