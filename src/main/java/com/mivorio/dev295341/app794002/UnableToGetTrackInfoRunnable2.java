/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string. No
 * track info fields are changed.
 */
package com.mivorio.dev295341.app794002;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable2 implements Runnable {

	final Podcast31768 owner;

	UnableToGetTrackInfoRunnable2(Podcast31768 owner) {this.owner = owner;}

	@Override public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
