package com.mivorio.dev331365.app396518;

/** Gets a file's tags on the main thread; null when they could not be read. */
public interface MetadataListener {
    void onMetadata(MediaMetadata metadata);
}
