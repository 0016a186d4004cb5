/*
 * Stores channels and their videos in a two-table SQLite database behind content uris. The matcher
 * turns each uri into a code. Query reads the matching table, insert keeps one channel row per
 * link, and update and delete pass straight to the named table. Returned cursors are registered on
 * their uri.
 */
package com.mivorio.dev295341.app794002;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The YouTube channels and their videos.
 */
public class FeedProvider extends SQLiteContentProvider {
    /**
     * Codes the matcher returns; an unmatched uri gives NO_MATCH and ends in
     * IllegalArgumentException.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, "channels", CHANNELS);
        MATCHER.addURI(FeedContract.AUTHORITY, "channels/#", CHANNEL_ID);
        MATCHER.addURI(FeedContract.AUTHORITY, "items", ITEMS);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // link is UNIQUE, matching the lookup in insertInTransaction. For items, ON CONFLICT
            // REPLACE deletes the old row and inserts a new one, so the item gets a fresh _id
            // unless the values carry one.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE,"
                    + " last_update TEXT)");
            // A second insert of the same video replaces the first.
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT,"
                    + " video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT,"
                    + " UNIQUE (channel_id, video_id) ON CONFLICT REPLACE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        return new DatabaseHelper(context);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case CHANNELS:
                cursor = getDatabase().query("channels", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CHANNEL_ID:
                // A single channel by id: the caller's selection, its arguments and its sort order
                // are ignored.
                cursor = getDatabase().query("channels", projection, "_id = ?",
                        new String[] { String.valueOf(ContentUris.parseId(uri)) }, null, null, null);
                break;
            case ITEMS:
                // Without a sort order, items come newest first; pubdate is TEXT, so the order is
                // by text.
                cursor = getDatabase().query("items", projection, selection, selectionArgs, null, null,
                        sortOrder != null ? sortOrder : "pubdate DESC");
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Lets the cursor be told to reload when a change is notified on this uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A channel is kept once per link: inserting a known link returns the existing row.
     */
    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDatabase();
        switch (MATCHER.match(uri)) {
            case CHANNELS:
                // Looks the link up first; on a match, that row's uri is returned and nothing is
                // inserted or changed, even if the values differ.
                Cursor existing = db.query("channels", new String[] { "_id" }, "link = ?",
                        new String[] { values.getAsString("link") }, null, null, null);
                try {
                    if (existing.moveToFirst()) {
                        return ContentUris.withAppendedId(uri, existing.getLong(0));
                    }
                } finally {
                    // Closed before either return path leaves, so the lookup cursor does not leak.
                    existing.close();
                }
                return ContentUris.withAppendedId(uri, db.insert("channels", null, values));
            case ITEMS:
                // No lookup here; a repeated channel_id and video_id pair is replaced by the
                // table's conflict rule.
                return ContentUris.withAppendedId(uri, db.insert("items", null, values));
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // table() maps only the channels and items uris, so channels/# and any other uri throw
        // IllegalArgumentException; a single row is changed through a selection instead.
        return getDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase().delete(table(uri), selection, selectionArgs);
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
                return "channels";
            case ITEMS:
                return "items";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }
}
