/*
 * On a metadata result, closes dialog 3, fills the activity's track info fields from the item and
 * the result, refreshes the views, marks track info as showing, opens dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31770$16
    extends com.mivorio.dev295341.app794002.InfoTask.Listener
{

    @Override
    public final void onResult(DownloadResult mediametadata)
    {
        podcast.removeDialog(3);
        Podcast31770.clearPendingTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        if(mediametadata != null)
        {
            podcast.trackInfoArtist = mediametadata.artist;
            podcast.trackInfoAlbum = mediametadata.album;
            podcast.trackInfoYear = mediametadata.year;
        } else
        {
            // A null result still opens the dialog, with only the item's title and description
            // filled in.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast31770.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        Podcast31770.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }

    Podcast31770$16(Podcast31770 podcast31770, AudioItem audioItem)
    {
        podcast = podcast31770;
        item = audioItem;
    }

    final Podcast31770 podcast;
    final AudioItem item;
}
