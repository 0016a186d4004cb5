/*
 * An InfoTask listener that either records a failing URL on outer or hands a result to
 * outer.showTrackInfo, together with the item it was built for.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31771StreamCallback extends InfoTask.Listener {
	final Podcast31771 outer;
	final AudioItem item;
	
    Podcast31771StreamCallback(Podcast31771 podcast, AudioItem audioItem) {
		outer = podcast;
		item = audioItem;
	}

    @Override
    public final void onError(String url, int error) {
    	// only error codes -3 and -1 are remembered
    	if (error != -3 && error != -1) {
    		return;
    	}
    	outer.lastInvalidHtml = url;
    }

    @Override
    public final void onResult(DownloadResult result) {
    	outer.showTrackInfo(item, result);
    }
}
