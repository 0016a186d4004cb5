/*
 * Listener for an InfoTask lookup of one AudioItem: a result is passed with the item to
 * showTrackInfo, and error code -1 or -3 stores the returned content in lastBadHtml, while other
 * codes are ignored.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31761$15 extends InfoTask.Listener {

	Podcast31761$15(Podcast31761 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
    }

	@Override
	public final void onResult(DownloadResult result) {
		this$0.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String content, int result) {
		switch (result) {
		case -3: // fall through
		case -1:
			this$0.lastBadHtml = content;
			break;
		}
    }
	
	final Podcast31761 this$0;
	final AudioItem item;
}
