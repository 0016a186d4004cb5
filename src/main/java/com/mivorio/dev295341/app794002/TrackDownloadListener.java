/*
 * Sends a successful download for one item to the owner's showTrackInfo. On error it only stores
 * the returned HTML in the owner for two codes, and shows nothing.
 */
package com.mivorio.dev295341.app794002;

final class TrackDownloadListener extends InfoTask.Listener {

	final Podcast31768 owner;
	final AudioItem item;

	TrackDownloadListener(Podcast31768 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onResult(DownloadResult download) {
		owner.showTrackInfo(item, download);
	}

	@Override public final void onError(String downloadedHtml, int downloadError) {
		// keep the returned HTML only for these error codes
		if (downloadError == -3 || downloadError == -1)
			owner.lastBadHtml = downloadedHtml;
	}
}
