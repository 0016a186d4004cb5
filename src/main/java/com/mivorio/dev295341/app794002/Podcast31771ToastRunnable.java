/*
 * A Runnable that removes one dialog on outer and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev295341.app794002;

import android.widget.Toast;

final class Podcast31771ToastRunnable implements Runnable {
	final Podcast31771 outer;
	
	Podcast31771ToastRunnable(Podcast31771 podcast) {
		outer = podcast;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
