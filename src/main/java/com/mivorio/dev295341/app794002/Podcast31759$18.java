/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev295341.app794002;

import android.widget.Toast;

final class Podcast31759$18 implements Runnable {
    final Podcast31759 this$0;

    Podcast31759$18(Podcast31759 podcast) {
        this.this$0 = podcast;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
