/*
 * Listener that fills the owner's track info fields from a result's artist, album and year plus
 * the item's title and description, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31767$16
    extends InfoTask.Listener
{

    final Podcast31767 owner;
    final AudioItem item;

    Podcast31767$16(Podcast31767 podcast, AudioItem audioItem)
    {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult metadata)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoMenu();
        owner.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
