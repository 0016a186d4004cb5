/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast on the owner.
 */
package com.mivorio.dev295341.app794002;

import android.widget.Toast;

final class Podcast31761$18 implements Runnable {

	Podcast31761$18(Podcast31761 this$0) {
		this.this$0 = this$0;
    }

	@Override
	public final void run() {
    	this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Podcast31761 this$0;
}
