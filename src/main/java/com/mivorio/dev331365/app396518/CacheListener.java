package com.mivorio.dev331365.app396518;

/** Told of every status change in an AudioCacheMap. */
public interface CacheListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
