package com.mivorio.dev295341.app794002;

final class Podcast31766$15 extends InfoTask.Listener {
    final Podcast31766 podcast;
    final AudioItem audioItem;

    Podcast31766$15(Podcast31766 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.podcast.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only status codes -3 and -1 record the URL in lastInvalidHtml. Every failure then shows
        // the title-only track info (the default onError).
        if (statusCode == -3 || statusCode == -1) {
            this.podcast.lastInvalidHtml = url;
        }
        super.onError(url, statusCode);
    }
}
