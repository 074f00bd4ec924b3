/*
 * Marks one uri as downloaded in a cache file and saves the file, working on the IntentService
 * worker thread in the foreground. When an in-memory map is registered for the file, that map is
 * changed, so its callbacks and later saves see the change. Otherwise the file is read, or a new
 * map of the default size is used when the file is missing. The request's path and autoplay extras
 * go back in the result broadcast for the receiver.
 */
package com.mivorio.dev331365.app396518;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * action.SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME (the
 * registered map, else the file read from the app's files) and saves it; broadcasts SAVED or
 * ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.mivorio.dev331365.app396518.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    byte[] data = Playlist.readAll(new FileInputStream(new File(getFilesDir(), filename)));
                    map = AudioCacheMap.fromJson(new String(data, "UTF-8"));
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the record is written into a fresh map,
                    // which is saved as a new file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Persistent is set before the status, so a status callback that checks isCached
            // already gets true.
            map.setPersistent(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.mivorio.dev331365.app396518.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        // PATH, AUTOPLAY and AUTOPLAY_INTENT are passed through unchanged.
        broadcast.putExtra(EXTRA + "PATH", intent.getStringExtra(EXTRA + "PATH"));
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Removes the notification after each intent.
        stopForeground(true);
    }
}
