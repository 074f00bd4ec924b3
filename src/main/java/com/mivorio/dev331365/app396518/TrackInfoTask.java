package com.mivorio.dev331365.app396518;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background look-up of what a track is: a station's stats (OnlineInfoTask) or a file's tags
 * (StreamInfoTask, AssetInfoTask). The result reaches the listener on the main thread; a listener
 * that takes stats gets StreamStats.empty() when there are none.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Gets the station's stats, or StreamStats.empty(). */
    public interface Listener {
        void onTrackInfoReady(StreamStats stats);
    }

    final Listener listener;
    final MetadataListener metadataListener;

    TrackInfoTask(Listener listener, MetadataListener metadataListener) {
        this.listener = listener;
        this.metadataListener = metadataListener;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (metadataListener != null) {
            metadataListener.onMetadata(result instanceof MediaMetadata ? (MediaMetadata) result : null);
        }
        if (listener != null) {
            listener.onTrackInfoReady(result instanceof StreamStats ? (StreamStats) result : StreamStats.empty());
        }
    }

    /** The tags of the source the retriever was set to; null when it has none. */
    static MediaMetadata readTags(MediaMetadataRetriever retriever) {
        try {
            MediaMetadata metadata = new MediaMetadata();
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return metadata;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // nothing is left to free
        }
    }
}
