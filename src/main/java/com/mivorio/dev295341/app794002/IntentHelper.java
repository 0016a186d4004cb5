package com.mivorio.dev295341.app794002;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Hands email, store and page links on to other apps and to the app's own screens.
 */
public final class IntentHelper {

    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The id parameter of a store sublink such as details?id=..., "" when it has none.
     */
    public static String extractPackageName(String sublink) {
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    public static String getSamsungAppsUri(Context context, String sublink) {
        String packageName = extractPackageName(sublink);
        return packageName.length() == 0 ? null : "samsungapps://ProductDetail/" + packageName;
    }

    /**
     * Opens the uri, else the fallback url, else tells that no app can open the store link.
     */
    public static void openUri(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the screen a mivorio://ClassName/page link names, passing it the page path; false when there is no
     * such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String className = uri.getHost();
        if (className == null || className.length() == 0) {
            return false;
        }
        if (className.indexOf('.') < 0) {
            className = activity.getPackageName() + "." + className;
        }
        Intent i = new Intent();
        i.setClassName(activity, className);
        String path = uri.getPath();
        if (path != null && path.length() > 0) {
            i.putExtra("com.mivorio.dev295341.app794002.NAVIGATION_PAGE", path);
        }
        try {
            activity.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens the url in another app; ActivityNotFoundException reaches the caller.
     */
    public static void openUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }
}
