/*
 * Keeps playback state in static fields shared across the class. The nested receiver reacts only
 * to the STATE_CHANGED action. When a Paused state arrives while resumePending is set, it stores
 * the intent's CURRENT_ITEM extra in currentItem and clears the flag. Every other state is
 * ignored.
 */
package com.mivorio.dev295341.app794002;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {
	
    static AudioItem currentItem;
    static boolean resumePending;
    static AudioServiceReceiver audioReceiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (action != null && action.equals("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED")) {
                String stateStr = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        break;
                    case Playing:
                        break;
                    case Paused:
                        // Clearing the flag means only the first Paused broadcast after
                        // resumePending is set captures an item.
                        if (resumePending) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
                            resumePending = false;
                        }
                        break;
                    case Stopped:
                        break;

                }

            }
        }
    }
}
