package com.mivorio.dev295341.app794002;

import android.net.Uri;

/**
 * Tells the web screens what kind of link a page opened.
 */
public final class UriChecks {

    /**
     * A link in the app's own scheme, mivorio://ClassName/page, naming a screen of the app.
     */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * The number of a tel: link as a dial Uri. It is cut from the text, since Uri.parse would take a "#" of a
     * service code for the start of a fragment.
     */
    public static Uri toDialUri(Uri uri) {
        String text = uri.toString();
        String number = text.substring(text.indexOf(':') + 1);
        if (number.startsWith("//")) number = number.substring(2);
        return Uri.fromParts("tel", Uri.decode(number), null);
    }

    /**
     * Schemes no other app can open; links in them stay in the WebView.
     */
    public static boolean isBlockedScheme(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme) || "about".equals(scheme)
                || "data".equals(scheme) || "javascript".equals(scheme);
    }

    public static String formatDisplayUrl(String text) {
        return text;
    }
}
