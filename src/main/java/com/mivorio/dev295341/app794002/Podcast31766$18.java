/*
 * Runnable for a failed lookup: removes dialog 3 and shows a long toast, without dismissing the
 * loading state or opening dialog 2.
 */
package com.mivorio.dev295341.app794002;

import android.widget.Toast;

final class Podcast31766$18 implements Runnable {
    final Podcast31766 podcast;

    Podcast31766$18(Podcast31766 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
