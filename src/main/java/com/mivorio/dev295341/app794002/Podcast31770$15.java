/*
 * Download listener for one audio item: it passes a result to the activity's track info display
 * and stores the error text as lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31770$15
    extends com.mivorio.dev295341.app794002.InfoTask.Listener
{

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        podcast.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    Podcast31770$15(Podcast31770 podcast31770, AudioItem audioItem)
    {
        podcast = podcast31770;
        item = audioItem;
    }

    final Podcast31770 podcast;
    final AudioItem item;
}
