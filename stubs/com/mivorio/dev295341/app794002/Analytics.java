/*
 * Stand-in for the analytics service, an outside service: every call is accepted and nothing is sent.
 */
package com.mivorio.dev295341.app794002;

import android.app.Activity;

public final class Analytics {

    public static void trackEvent(String category, String action, String label) {
    }

    public static void logIntent(String type, String target, String extra) {
    }

    public static void logIntentTarget(String type, String store, String extra) {
    }

    public static void logIntentType(String type) {
    }

    public static void logExternalLaunch() {
    }

    public static void flush() {
    }

    public static void onActivityCreate(Activity activity) {
    }

    public static void onActivityStart(Activity activity, String screenName) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
