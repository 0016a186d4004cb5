/*
 * Stand-in for the ad service, an outside service: no ad is loaded or shown, and the action that waits for an
 * interstitial runs at once.
 */
package com.mivorio.dev295341.app794002;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }

    public static void showInterstitial(Activity activity, Runnable afterAd) {
        afterAd.run();
    }

    public static void resetInterstitial() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
