/*
 * An InfoTask listener tied to one Podcast31759 and one AudioItem: a result is passed with that
 * item to showTrackInfo, and an error only has its text kept in lastBadHtml.
 */
package com.mivorio.dev295341.app794002;

final class Podcast31759$15 extends InfoTask.Listener {
    final Podcast31759 this$0;
    final AudioItem val$trackInfoAudioItem;

    Podcast31759$15(Podcast31759 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$trackInfoAudioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.this$0.showTrackInfo(this.val$trackInfoAudioItem, result);
    }

    @Override
    public final void onError(String error, int status) {
        // only the error text of status -3 and -1 is kept
        switch (status) {
            case -3:
            case -1:
                // For every other status the error is dropped.
                this.this$0.lastBadHtml = error;
                return;
            default:
                return;
        }
    }
}
