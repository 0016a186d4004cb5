package com.mivorio.dev295341.app794002;

/**
 * Told of every status change of a cache entry.
 */
public interface CacheListener {
    void onStatusChanged(String path, CacheItem.CacheStatus status);
}
