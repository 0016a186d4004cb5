/*
 * Keeps one CacheItem per uri in insertion order, holding its file name, download flag, status and
 * size. AudioCacheLoader fills the map from JSON, AudioCacheSaver writes it back under the map's
 * lock, and the Parcelable form carries it between them in intents. Status changes go to a single
 * listener, which is called only after the lock is released. createFilename picks names inside an
 * external storage folder, and getLocalPath joins a name back to that folder.
 */
package com.mivorio.dev295341.app794002;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio cache index in memory, keyed by item uri. Its methods are synchronized because the list screens read it
 * from a background task while the main thread changes it. Setters create a missing entry; a null or empty key is
 * ignored.
 */
public class AudioCacheMap implements CacheIndex, Parcelable {

    /**
     * A shared instance; the maps that AudioCacheLoader and the parcel creator build with new are
     * separate objects.
     */
    public static final AudioCacheMap INSTANCE = new AudioCacheMap();

    /**
     * A uri ending in one of these extensions keeps it. Any other extension, or none, becomes mp3.
     */
    private static final List<String> AUDIO_EXTENSIONS =
            Arrays.asList("mp3", "m4a", "m4b", "aac", "ogg", "oga", "opus", "wav", "flac", "mp4");

    /**
     * Package-private so that AudioCacheSaver can walk it; code outside this class reads it only
     * while holding the map's lock. Insertion order makes saved and parceled indexes list entries
     * in the order they were first added.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The caller holds the lock. A new entry is a fresh CacheItem whose only field set here is its
     * uri.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    private static boolean isKey(String uri) {
        return uri != null && uri.length() > 0;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setHasFile(String file, boolean hasFile) {
        if (isKey(file)) {
            entry(file).downloaded = hasFile;
        }
    }

    @Override
    public void setStatus(String file, CacheItem.CacheStatus status) {
        // The listener is read inside the lock but called outside it, so it runs without holding
        // the map's lock.
        CacheListener notify = null;
        synchronized (this) {
            if (isKey(file)) {
                notify = storeStatus(file, status);
            }
        }
        if (notify != null) {
            notify.onStatusChanged(file, status);
        }
    }

    /** Stores the status; returns the listener to tell after leaving the lock, or null when nothing changed. */
    private CacheListener storeStatus(String file, CacheItem.CacheStatus status) {
        CacheItem item = entry(file);
        // Setting the status an entry already has sends no notification.
        if (item.status == status) {
            return null;
        }
        item.status = status;
        return listener;
    }

    @Override
    public synchronized boolean contains(String file) {
        return items.containsKey(file);
    }

    @Override
    public synchronized boolean hasFile(String file) {
        CacheItem item = items.get(file);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(String file) {
        CacheItem item = items.get(file);
        // A uri with no entry reads as NONE. Likewise getSize gives -1, getFilename gives "" and
        // getItem gives CacheItem.empty().
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public synchronized String getLocalPath(String file) {
        String filename = getFilename(file);
        // Example: the name audio_1a2b.mp3 gives <cache folder>/audio_1a2b.mp3. An unknown uri, or
        // an entry with an empty name, gives "".
        return filename.length() > 0 ? getCacheDirPath() + "/" + filename : "";
    }

    /** A file name no entry of another uri uses and no file in the cache folder has. */
    @Override
    public synchronized String createFilename(String file) {
        // getFileExtensionFromUrl gives "" when there is no extension. Example: a uri ending in
        // .M4A keeps m4a, while one ending in .php gets mp3.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file).toLowerCase();
        if (!AUDIO_EXTENSIONS.contains(extension)) {
            extension = "mp3";
        }
        // The hash can be negative; toHexString then gives its two's-complement digits, for
        // example ffffffff for -1. Two uris with the same hash are told apart by the loop below.
        String base = "audio_" + Integer.toHexString(file.hashCode());
        String filename = base + "." + extension;
        // Tries base.ext, then base_1.ext, base_2.ext and so on, until isTaken is false.
        for (int n = 1; isTaken(file, filename); n++) {
            filename = base + "_" + n + "." + extension;
        }
        return filename;
    }

    private boolean isTaken(String uri, String filename) {
        // A name counts as taken when a file of that name is already in the cache folder, even one
        // this uri downloaded, or when another uri's entry uses it. The uri's own entry does not
        // block it.
        if (new File(getCacheDirPath(), filename).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (!item.uri.equals(uri) && item.filename.equals(filename)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized String getFilename(String file) {
        CacheItem item = items.get(file);
        return item != null ? item.filename : "";
    }

    @Override
    public String getCacheDirPath() {
        // The folder path is only built here, not created.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.mivorio.dev295341.app794002/files/audio_cache";
    }

    @Override
    public synchronized void setFilename(String path, String filename) {
        if (isKey(path)) {
            entry(path).filename = filename;
        }
    }

    @Override
    public synchronized CacheItem getItem(String path) {
        CacheItem item = items.get(path);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setSize(String file, int size) {
        if (isKey(file)) {
            entry(file).size = size;
        }
    }

    @Override
    public void setSizeAndStatus(String file, int size, CacheItem.CacheStatus status) {
        CacheListener notify = null;
        synchronized (this) {
            if (isKey(file)) {
                // Size and status are written under one lock, so a reader never sees the new size
                // together with the old status.
                entry(file).size = size;
                notify = storeStatus(file, status);
            }
        }
        if (notify != null) {
            notify.onStatusChanged(file, status);
        }
    }

    @Override
    public synchronized int getSize(String path) {
        CacheItem item = items.get(path);
        return item != null ? item.size : -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Writes the count, then five fields per entry; createFromParcel must read them in exactly
        // this order.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.uri);
            out.writeString(item.filename);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.status.name());
            out.writeInt(item.size);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Rebuilds the entries in parceled order through entry(). An unknown status name makes
            // valueOf throw IllegalArgumentException. The listener is not parceled, so the new map
            // has none.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readString());
                item.filename = in.readString();
                item.downloaded = in.readInt() != 0;
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.size = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
