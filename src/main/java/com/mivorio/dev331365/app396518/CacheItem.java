package com.mivorio.dev331365.app396518;

import android.content.Context;

/** The cache record of one uri: its state, its file and the playback position kept for it. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

        /** The state as the episode screen shows it: blank while stopped or ready. */
        public String getLabel(Context context) {
            switch (this) {
                case NONE:
                case READY:
                case STOPPED:
                    return "";
                default:
                    String text = name().toLowerCase();
                    return Character.toUpperCase(text.charAt(0)) + text.substring(1);
            }
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The file is downloaded and kept. */
    public boolean persistent;
    /** The file's name in the cache folder. */
    public String fileName = "";
    /** Where a running download writes. */
    public String tempPath = "";
    /** The playback position in ms, -1 when none is kept. */
    public int progress = -1;

    public static CacheItem empty() {
        return EMPTY;
    }
}
