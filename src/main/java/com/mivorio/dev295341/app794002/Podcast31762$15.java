/*
 * Listener for an InfoTask that passes a result to showTrackInfo. On error codes -3 or -1 it
 * stores the message in lastBadHtml, and it ignores any other code.
 */
package com.mivorio.dev295341.app794002;

/* package */ final class Podcast31762$15 extends InfoTask.Listener {

	final Podcast31762 podcast;
	final AudioItem item;
	
	/* package */ Podcast31762$15(Podcast31762 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
			
	@Override
	public final void onResult(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			
			podcast.lastBadHtml = errorMessage;
		}
	}
}
