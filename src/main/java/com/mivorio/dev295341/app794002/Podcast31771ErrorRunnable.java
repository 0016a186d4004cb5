/*
 * A Runnable that fills outer's track-info fields from the audio item alone, blanking artist,
 * album, year and shoutcast. It then refreshes the view, swaps the open dialog for another and
 * records an analytics event.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31771ErrorRunnable implements Runnable {
	final Podcast31771 outer;
	final AudioItem item;
	
	Podcast31771ErrorRunnable(Podcast31771 podcast, AudioItem audioItem) {
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
