/*
 * Downloads one uri per request on the IntentService worker thread, one request at a time in
 * arrival order, and reports each step as a local broadcast. A cancel is marked in the shared
 * cancelled set the moment it is delivered. The queued download checks that mark before it
 * connects, and a running one checks it between reads. Every broadcast copies the request's
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so receivers can tell which download it belongs to.
 */
package com.mivorio.dev331365.app396518;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH (through a ".part" file) and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and AUDIO_CACHE_FILENAME. action.CANCEL stops
 * the download of FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev331365.app396518.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "FileDownloader.broadcast.";
    static final String ACTION_CANCEL = PACKAGE + "FileDownloader.action.CANCEL";

    /**
     * Shared between the main thread, which adds marks in onStartCommand, and the worker thread,
     * which reads and removes them, so it is synchronized.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The mark is set here, at delivery, because onHandleIntent would only reach the cancel
        // after the download ahead of it had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By the time the cancel itself is handled, any download queued before it has already
            // consumed the mark. A leftover mark is removed here so it cannot cancel a later
            // download of the same uri.
            cancelled.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A download that was still queued when cancelled reports CANCELLED without connecting.
        if (cancelled.remove(from)) {
            send(intent, "CANCELLED", null);
            return;
        }
        // Data goes to TO_PATH plus ".part" and is renamed only when complete, so TO_PATH never
        // holds a partial file.
        File part = new File(to + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Any status other than 200 is an error; for example, a 404 ends in ERROR with the
                // message "HTTP 404".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                String type = connection.getContentType();
                // Only the media type before any parameters is compared, so "audio/mpeg;
                // charset=x" is checked as "audio/mpeg".
                if (refused != null && type != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException("unacceptable content type " + type);
                }
                // This is -1 when the server sends no length, and that value is passed on as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                send(intent, "DOWNLOADING", null);
                part.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                long done = 0;
                try {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Checked once per chunk of up to 16 KiB. The partial file is deleted, and
                        // the finally block still closes both streams.
                        if (cancelled.remove(from)) {
                            out.close();
                            part.delete();
                            send(intent, "CANCELLED", null);
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        // One PROGRESS broadcast per chunk, with the running byte count.
                        send(intent, "PROGRESS", progress);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            File file = new File(to);
            // A failed rename reports ERROR, like any other IOException.
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + to);
            }
            Intent done = new Intent();
            done.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            done.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            send(intent, "DOWNLOADED", done);
        } catch (IOException e) {
            // Any I/O failure removes the partial file, and ERROR carries the exception's message.
            part.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(intent, "ERROR", error);
        }
    }

    private void send(Intent request, String name, Intent extras) {
        // The given extras intent becomes the broadcast itself, so its extras travel alongside the
        // three copied from the request.
        Intent result = extras != null ? extras : new Intent();
        result.setAction(BROADCAST + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        result.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
