/*
 * Saves one registered cache map as JSON to the app's files directory on the IntentService worker
 * thread, running in the foreground while it does. It broadcasts the result under an action ending
 * in SAVED or ERROR. AudioCacheUpdater shares both write and the foreground notification.
 */
package com.mivorio.dev331365.app396518;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.mivorio.dev331365.app396518.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same notification id as AudioCacheUpdater, so both services show one
        // notification.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
    }

    static android.app.Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Null when nothing is registered under the name; the result then stays ERROR and the file
        // is left untouched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev331365.app396518.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Leaves the foreground and removes the notification after each intent.
        stopForeground(true);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // FileOutputStream opened without append, so the whole file is replaced with the JSON,
        // encoded as UTF-8.
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
        try {
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
