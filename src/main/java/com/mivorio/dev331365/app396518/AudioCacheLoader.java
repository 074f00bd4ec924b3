/*
 * Loads one cache file from the app's files directory into an AudioCacheMap on the IntentService
 * worker thread. It registers the map with AudioCacheService under its file name, and reports the
 * outcome in a local broadcast whose action ends in the result.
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
 * Reads the cache file FILENAME from the app's files, registers its map with
 * AudioCacheService.putCacheMap and broadcasts LOADED, or FILE_NOT_FOUND or ERROR; FILENAME and
 * MERGE_AND_DELETE go back with each.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev331365.app396518.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            byte[] data = Playlist.readAll(new FileInputStream(new File(getFilesDir(), filename)));
            AudioCacheService.putCacheMap(filename, AudioCacheMap.fromJson(new String(data, "UTF-8")));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // This clause must stay before the IOException clause, because FileNotFoundException
            // is a subclass of IOException; it lets a missing file be reported apart from a broken
            // one.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // The IllegalArgumentException comes from CacheItem.CacheState.valueOf when a record's
            // state name is unknown.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev331365.app396518.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is echoed back to the receiver, and is false when the request had none.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
