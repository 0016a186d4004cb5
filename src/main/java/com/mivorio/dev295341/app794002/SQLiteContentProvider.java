package com.mivorio.dev295341.app794002;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread gets its own value, which stays null until that thread sets it.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
