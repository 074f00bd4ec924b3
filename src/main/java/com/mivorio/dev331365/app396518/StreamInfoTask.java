/*
 * Reads tags off the background thread. It points a MediaMetadataRetriever at the first uri and
 * returns readTags' result, or null when the source cannot be set.
 */
package com.mivorio.dev331365.app396518;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of the file at a uri. */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    public StreamInfoTask(MetadataListener listener) {
        super(null, listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // readTags frees the retriever only on success, so a failure frees it here.
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }
}
