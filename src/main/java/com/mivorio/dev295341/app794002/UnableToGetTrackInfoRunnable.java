/*
 * Removes dialog 3 on the podcast screen and shows a long toast with the unable-to-get-track-info
 * message, using the screen as the toast's context.
 */
package com.mivorio.dev295341.app794002;

import android.widget.Toast;

/**
 * Handles the case where track info is
 * not obtainable.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

    private final Podcast31764 podcast;

    UnableToGetTrackInfoRunnable(Podcast31764 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
    	podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
    }
}
