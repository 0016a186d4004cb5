/*
 * Shows track info for one item without metadata. Artist, album, year and Shoutcast are set to
 * empty strings, so only the item's title and description reach dialog 2, which opens after dialog
 * 3 is removed. The event is logged with an error label.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31760$17 implements Runnable {
	Podcast31760$17(
		final Podcast31760 displaying, 
		final AudioItem item
	) {
		this.displaying = displaying;
		this.item = item;
	}
	final AudioItem item;
	final Podcast31760 displaying;
	@Override
	public final void run() {
		displaying.removeDialog( 3 );
		
		displaying.markSelection();
		displaying.resetMonitor();
		displaying.trackInfoTitle = item.title;
		displaying.trackInfoArtist = "";
		displaying.trackInfoAlbum = "";
		displaying.trackInfoYear = "";
		displaying.trackInfoShoutcast = "";
		displaying.trackInfoDescription = item.description;
		displaying.expandTrackInfo();
		displaying.showingTrackInfo = true;
		displaying.showDialog( 2 );
		Analytics.trackEvent( "Podcast", "Show Track Info", "Error (AssetFileDescriptor)" );
	}
}
