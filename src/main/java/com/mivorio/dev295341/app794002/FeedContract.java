/*
 * Builds the feed provider's content uris from its authority: one for the channels table and one
 * for the items table.
 */
package com.mivorio.dev295341.app794002;

import android.net.Uri;

/**
 * The feed provider's authority and tables.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev295341.app794002.feeds";

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}
