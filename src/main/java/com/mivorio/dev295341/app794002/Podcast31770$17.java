/*
 * Fallback that closes dialog 3 and shows the track info dialog with only the item's title and
 * description, blanking artist, album, year and shoutcast, then logs the error path to analytics.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31770$17
    implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast31770.clearPendingTrackInfo(podcast);
        // Unlike the metadata listener, this path prepares the dialog before the fields are set.
        Podcast31770.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast31770.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Podcast31770$17(Podcast31770 podcast31770, AudioItem audioItem)
    {
        podcast = podcast31770;
        item = audioItem;
    }

    final Podcast31770 podcast;
    final AudioItem item;
}
