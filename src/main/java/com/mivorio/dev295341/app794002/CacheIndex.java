package com.mivorio.dev295341.app794002;

/**
 * The audio cache index: one entry per item uri, with its local file name, has-file flag, status and saved playback
 * position ("size", in ms).
 */
public interface CacheIndex {
    void setListener(CacheListener listener);

    void setHasFile(String file, boolean hasFile);

    void setStatus(String file, CacheItem.CacheStatus status);

    boolean contains(String file);

    boolean hasFile(String file);

    CacheItem.CacheStatus getStatus(String file);

    String getLocalPath(String file);

    String createFilename(String file);

    String getFilename(String file);

    String getCacheDirPath();

    void setFilename(String path, String filename);

    CacheItem getItem(String path);

    void setSize(String file, int size);

    void setSizeAndStatus(String file, int size, CacheItem.CacheStatus status);

    /** The saved playback position in ms, -1 = none. */
    int getSize(String path);
}
