/*
 * Runs on the IntentService worker thread, one intent at a time. It picks the public folder from
 * the type and copies the whole source into a file there, named after the last segment of the
 * item's uri. It then registers that file with MediaStore, flagged only for the matching type,
 * makes it the default and reports the outcome over the app's local broadcasts.
 */
package com.mivorio.dev331365.app396518;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Copies AUDIO_ITEM's sound (an asset under AUDIO_FOLDER, a file or a download) to the shared
 * ringtone, notification or alarm folder (RINGTONE_TYPE, a RingtoneManager type), makes it the
 * default sound of that type and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev331365.app396518.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR, so any failure below, including a missing item
        // (NullPointerException), still ends in a broadcast.
        String result = "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the text after the last '/', so "sounds/bell.mp3" gives "bell.mp3",
            // and a uri with no '/' is kept whole (-1 + 1 = 0).
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    item.uri.substring(item.uri.lastIndexOf('/') + 1));
            // If the folder cannot be made, the FileOutputStream below throws and the result stays
            // ERROR.
            target.getParentFile().mkdirs();
            // An asset is looked up under the folder only when the folder is non-empty, so folder
            // "audio" and uri "bell.mp3" open "audio/bell.mp3".
            InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
            FileOutputStream out = new FileOutputStream(target);
            try {
                // readAll holds the whole source in memory before it is written out.
                out.write(Playlist.readAll(in));
            } finally {
                out.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // MediaStore picks the content uri that suits the file's path.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        // Every category on an intent must be in a receiver's filter, so receivers must list the
        // default category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
