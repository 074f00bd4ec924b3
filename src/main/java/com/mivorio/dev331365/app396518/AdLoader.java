package com.mivorio.dev331365.app396518;

/** The read-only view of the audio cache that screens and their adapters hold; AudioCacheService implements it. */
public interface AdLoader {
    /** The kept playback position in ms, -1 when none. */
    int getProgress(String url);

    CacheItem.CacheState getStatus(String url);
}
