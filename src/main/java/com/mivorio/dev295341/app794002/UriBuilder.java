package com.mivorio.dev295341.app794002;

import android.net.Uri;

/**
 * Gives the web screens the Uri to hand on to another app: the link as the page wrote it.
 */
public final class UriBuilder {

    public static Uri build(Uri uri, int flags) {
        return uri;
    }

    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
