package com.mivorio.dev295341.app794002;

import android.os.Environment;

/**
 * The state of the external storage that holds the audio cache.
 */
public final class StorageUtils {
    /** Mounted read-write: downloads may start, files may be written or deleted. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Mounted, perhaps read-only: downloaded files can be checked. */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
