/*
 * Reads the metadata tags of a bundled asset on a background thread, through the asset's slice of
 * a file descriptor.
 */
package com.mivorio.dev331365.app396518;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a file bundled in the app's assets. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    public AssetInfoTask(MetadataListener listener) {
        super(null, listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length confine the retriever to the asset's slice rather than the
            // whole file behind the descriptor.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        } catch (RuntimeException e) {
            // When the source can't be read, the retriever is released and null is returned; the
            // finally block closes the descriptor on both paths.
            release(retriever);
            return null;
        } finally {
            try {
                files[0].close();
            } catch (IOException ignored) {
            }
        }
        return readTags(retriever);
    }
}
