/*
 * Downloads the Atom feed at the URL extra, parses each entry into a ContentValues row and writes
 * them under CHANNEL_ID in one provider batch. With REMOVE_ITEMS_NOT_IN_FEED set, the same batch
 * also deletes that channel's items whose video ids are absent from the feed. FEED_STARTING is
 * broadcast first and FEED_PROCESSED always last, both carrying the URL. When the download or
 * parse fails, nothing is written.
 */
package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a channel's Atom feed and files its videos under the channel, broadcasting the start and the end.
 */
public class YouTubeService extends IntentService {
    /**
     * XML namespace URIs; with namespace processing on, the parser reports elements by these URIs,
     * not by their prefixes.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String YT = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // With no CHANNEL_ID extra, rows are filed under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
        broadcast("com.mivorio.dev295341.app794002.intent.action.FEED_STARTING", url, true);
        try {
            // fetch returns only after the whole feed parsed, so a failure here leaves the batch
            // unbuilt and the stored items unchanged.
            List<ContentValues> entries = fetch(url);
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(channelId));
            StringBuilder notIn = new StringBuilder();
            // Each entry adds one insert and one placeholder; args begins with the channel id. Two
            // entries with ids a and b give "channel_id = ? AND video_id NOT IN (?, ?)" with args
            // [channelId, a, b].
            for (ContentValues entry : entries) {
                entry.put("channel_id", channelId);
                batch.add(ContentProviderOperation.newInsert(FeedContract.Items.CONTENT_URI).withValues(entry).build());
                notIn.append(notIn.length() == 0 ? "?" : ", ?");
                args.add(entry.getAsString("video_id"));
            }
            if (removeItemsNotInFeed) {
                // A feed with no entries yields a selection that deletes every item of the
                // channel.
                String selection = notIn.length() == 0 ? "channel_id = ?"
                        : "channel_id = ? AND video_id NOT IN (" + notIn + ")";
                batch.add(ContentProviderOperation.newDelete(FeedContract.Items.CONTENT_URI)
                        .withSelection(selection, args.toArray(new String[args.size()])).build());
            }
            // The operations run in list order, so the inserts come before the delete.
            getContentResolver().applyBatch(FeedContract.AUTHORITY, batch);
        } catch (Exception e) {
            // The stored items stay when the feed can't be had.
        } finally {
            // Sent in finally so listeners learn of the end on success and on failure alike.
            broadcast("com.mivorio.dev295341.app794002.intent.action.FEED_PROCESSED", url, false);
        }
    }

    private void broadcast(String action, String url, boolean starting) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }

    /**
     * Waits up to 30 s to connect and 60 s per read; a status other than 200 throws, which
     * onHandleIntent's catch absorbs.
     */
    private static List<ContentValues> fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The entries of an Atom feed as item rows; an entry without a video id is skipped.
     */
    static List<ContentValues> parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Without namespace processing getNamespace would return empty strings and no element
        // would match the URI checks below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect the encoding from the XML declaration or the
        // bytes.
        parser.setInput(in, null);
        List<ContentValues> entries = new ArrayList<ContentValues>();
        ContentValues entry = null;
        boolean feedEnded = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String ns = parser.getNamespace();
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (ATOM.equals(ns) && "entry".equals(name)) {
                    entry = new ContentValues();
                } else if (entry == null) {
                    continue;
                } else if (YT.equals(ns) && "videoId".equals(name)) {
                    // nextText reads up to the matching end tag, so the loop's next event follows
                    // that end tag.
                    entry.put("video_id", parser.nextText().trim());
                } else if (ATOM.equals(ns) && "title".equals(name)) {
                    entry.put("title", parser.nextText());
                } else if (ATOM.equals(ns) && "published".equals(name)) {
                    entry.put("pubdate", parser.nextText());
                } else if (MEDIA.equals(ns) && "description".equals(name)) {
                    entry.put("description", parser.nextText());
                } else if (MEDIA.equals(ns) && "thumbnail".equals(name) && !entry.containsKey("thumb")) {
                    entry.put("thumb", parser.getAttributeValue(null, "url"));
                }
            } else if (event == XmlPullParser.END_TAG && ATOM.equals(ns) && "entry".equals(name)) {
                String videoId = entry.getAsString("video_id");
                // An entry whose video id is missing or empty is dropped, so it never reaches the
                // insert or NOT IN lists.
                if (videoId != null && videoId.length() > 0) {
                    entries.add(entry);
                }
                entry = null;
            } else if (event == XmlPullParser.END_TAG && ATOM.equals(ns) && "feed".equals(name)) {
                feedEnded = true;
            }
        }
        // A feed cut off before its closing tag is rejected, so a partial list cannot make the
        // delete step remove items that were simply not read.
        if (!feedEnded) {
            throw new XmlPullParserException("The feed ends before its end tag");
        }
        return entries;
    }
}
