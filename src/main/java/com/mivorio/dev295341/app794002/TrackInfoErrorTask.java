/*
 * Runnable that closes dialog 3 on the podcast and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev295341.app794002;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Podcast31765 podcast;

	TrackInfoErrorTask(Podcast31765 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
