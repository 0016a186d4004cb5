package com.mivorio.dev295341.app794002;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market245744 {
    public Market245744() {
    }

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();

        String targetUriStr = res.getString(R.string.Market245744_sublink);

        String analyticsCategory;

        if (IntentHelper.isAmazonDevice()) {
            String targetPackageName = IntentHelper.extractPackageName(targetUriStr);
            // An empty package name shows a toast and opens nothing. The logging after the if
            // chain still runs.
            if (targetPackageName.length() <= 0) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            } else {
                String appUri = "amzn://apps/" + targetPackageName;
                String url = "http://www.amazon.com/gp/mas/dl/" + targetPackageName;
                IntentHelper.openUri(context, appUri, url);

                Analytics.logIntent("Market", appUri, null);
                analyticsCategory = "Amazon";
                Analytics.logIntentTarget("Market", analyticsCategory, null);
                Analytics.logExternalLaunch();
            }
        } else if (IntentHelper.isSamsungDevice()) {
            String packageSource = IntentHelper.getSamsungAppsUri(context, targetUriStr);
            // A null or empty store URI silently opens nothing and skips this branch's logging.
            if (packageSource != null && !packageSource.equals("")) {
                IntentHelper.openUri(context, packageSource, packageSource);

                Analytics.logIntent("Market", packageSource, null);
                analyticsCategory = "Samsung Apps";
                Analytics.logIntentTarget("Market", analyticsCategory, null);
                Analytics.logExternalLaunch();
            }
        } else {
            String packageSource = "market://" + targetUriStr;
            // Web fallback for the market link.
            StringBuilder packageSourceBuilder = new StringBuilder();
            // The prefix is chosen by the text's leading query: "details?" and "developer?" get
            // http …/store/apps/, "dev?" gets https …/store/apps/, and anything else gets http
            // …/store/.
            if (targetUriStr.startsWith("details?") || targetUriStr.startsWith("developer?")) {
                packageSourceBuilder.append("http://play.google.com/store/apps/");
            } else if (targetUriStr.startsWith("dev?")) {
                packageSourceBuilder.append("https://play.google.com/store/apps/");
            } else {
                packageSourceBuilder.append("http://play.google.com/store/");
            }
            packageSourceBuilder.append(targetUriStr);
            IntentHelper.openUri(context, packageSource, packageSourceBuilder.toString());

            Analytics.logIntent("Market", packageSource, null);
            analyticsCategory = "Google Play";
            Analytics.logIntentTarget("Market", analyticsCategory, null);
            Analytics.logExternalLaunch();
        }

        // Runs on every path, including the toast and empty-URI cases, and then flushes the queued
        // analytics.
        Analytics.logIntentType("Market");
        Analytics.flush();
    }
}
