/*
 * Runnable that opens the track info dialog with only the item's title and description, leaves
 * every other field empty, and logs it as an error event.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31767$17
    implements Runnable
{

    final Podcast31767 owner;
    final AudioItem item;

    Podcast31767$17(Podcast31767 podcast, AudioItem audioItem)
    {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The menu refresh here runs before showingTrackInfo is set to true.
        owner.refreshTrackInfoMenu();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
