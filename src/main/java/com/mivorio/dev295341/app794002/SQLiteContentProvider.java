/*
 * Gives subclasses a SQLite-backed content provider in which each write is transactional and
 * followed by a change notification. Subclasses supply the database helper and the three
 * *InTransaction writers. The public insert, update and delete each wrap one call, while
 * applyBatch wraps a whole batch in one transaction and flags the thread so the nested writes it
 * triggers skip their own wrapping.
 */
package com.mivorio.dev295341.app794002;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Per thread because a provider can be called on several binder threads at once; only the
     * thread running applyBatch sees true.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

    private SQLiteOpenHelper openHelper;

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        openHelper = getDatabaseHelper(getContext());
        return true;
    }

    /**
     * Valid only after onCreate has stored the helper.
     */
    protected final SQLiteDatabase getDatabase() {
        return openHelper.getWritableDatabase();
    }

    /**
     * Every write runs in a transaction and notifies the uri once; inside a batch the batch does both.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (Boolean.TRUE.equals(inTransaction.get())) {
            return insertInTransaction(uri, values);
        }
        SQLiteDatabase db = getDatabase();
        Uri result;
        db.beginTransaction();
        try {
            result = insertInTransaction(uri, values);
            db.setTransactionSuccessful();
        } finally {
            // If insertInTransaction throws, the transaction ends without being marked successful,
            // so it rolls back and no notification is sent.
            db.endTransaction();
        }
        // Notifying after endTransaction means observers that re-query see committed data.
        notifyChange(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (Boolean.TRUE.equals(inTransaction.get())) {
            return updateInTransaction(uri, values, selection, selectionArgs);
        }
        SQLiteDatabase db = getDatabase();
        int count;
        db.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (Boolean.TRUE.equals(inTransaction.get())) {
            return deleteInTransaction(uri, selection, selectionArgs);
        }
        SQLiteDatabase db = getDatabase();
        int count;
        db.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        // Set after beginTransaction and cleared in finally, so a failing operation does not leave
        // the thread flagged.
        inTransaction.set(true);
        try {
            // super.applyBatch applies each operation through this provider's insert, update and
            // delete, which see the flag and call the *InTransaction methods directly.
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            inTransaction.set(false);
            db.endTransaction();
        }
        // Example: three operations on uri A and one on uri B give two notifications, A then B, in
        // first-seen order.
        Set<Uri> changed = new LinkedHashSet<Uri>();
        for (ContentProviderOperation operation : operations) {
            changed.add(operation.getUri());
        }
        for (Uri uri : changed) {
            notifyChange(uri);
        }
        return results;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
