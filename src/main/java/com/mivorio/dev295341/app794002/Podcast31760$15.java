package com.mivorio.dev295341.app794002;

/**
 * Download callback bound to one item. A finished download is passed to showTrackInfo for that
 * item.
 */
final class Podcast31760$15 extends InfoTask.Listener {
	Podcast31760$15(
			final Podcast31760 loading, 
			final AudioItem item
		) {
		this.loading = loading;
		this.item = item;
	}
	final AudioItem item;
	final Podcast31760 loading;
	@Override
	public final void onResult(final DownloadResult result) {
		loading.showTrackInfo( item, result );
	}

	@Override
	public final void onError(final String reason, final int errorCode) {
		// Only these two error codes keep the reason text
		if(errorCode == -3 
			|| errorCode == -1 
		) {
			// For any other code, lastBadHtml keeps its previous value.
			loading.lastBadHtml = reason;
		}
	}
}
