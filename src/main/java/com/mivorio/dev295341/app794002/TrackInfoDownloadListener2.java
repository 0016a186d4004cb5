/*
 * Passes a downloaded track-info result to the podcast for display. On error code -3 or -1 it
 * stores the message in lastBadHtml, and it ignores all other codes.
 */
package com.mivorio.dev295341.app794002;

final class TrackInfoDownloadListener2 extends InfoTask.Listener {
	final Podcast31765 podcast;
	final AudioItem audioItem;

	TrackInfoDownloadListener2(Podcast31765 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		podcast.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String msg, int id) {
		switch (id) {
		case -3:
		case -1:
			podcast.lastBadHtml = msg;
			return;
		}
	}
}
