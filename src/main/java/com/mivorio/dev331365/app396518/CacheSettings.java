package com.mivorio.dev331365.app396518;

import android.os.Environment;

/** The audio cache's settings: caching is on, downloads need mounted storage, nothing downloads by itself. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Downloaded files are kept and played from the cache. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued downloads are not restarted in the background. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    /** A download may start now. */
    public static boolean isDownloadAllowed() {
        return isStorageAvailable();
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
