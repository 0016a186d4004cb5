/*
 * Shows track info for one item once its metadata download returns. It removes dialog 3, then
 * fills the artist, album and year fields from the result, or sets them to empty strings when the
 * result is null. It then runs expandTrackInfo, opens dialog 2 and logs a MediaMetadata event.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31760$16 extends InfoTask.Listener {
	Podcast31760$16(
		final Podcast31760 displaying, 
		final AudioItem item
	) {
		this.displaying = displaying;
		this.item = item;
	}
	final AudioItem item;
	final Podcast31760 displaying;
	@Override
	public final void onResult(final DownloadResult meta) {
		displaying.removeDialog( 3 );

		displaying.markSelection();
		displaying.trackInfoTitle = item.title;
		if(meta != null) {
			displaying.trackInfoArtist = meta.artist;
			displaying.trackInfoAlbum = meta.album;
			displaying.trackInfoYear = meta.year;
		} else {
			displaying.trackInfoArtist = "";
			displaying.trackInfoAlbum = "";
			displaying.trackInfoYear = "";
		}
		displaying.trackInfoShoutcast = "";
		displaying.trackInfoDescription = item.description;
		displaying.expandTrackInfo();
		displaying.showingTrackInfo = true;
		displaying.resetMonitor();
		displaying.showDialog( 2 );
		Analytics.trackEvent( "Podcast", "Show Track Info", "MediaMetadata" );
	}
}
