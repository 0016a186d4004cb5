/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev295341.app794002;

import android.widget.Toast;

/* package */ final class Podcast31762$18 implements Runnable {

	final Podcast31762 podcast;
	
	/* package */ Podcast31762$18(Podcast31762 podcast) {
		this.podcast = podcast;
	}
		
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
