package com.mivorio.dev331365.app396518;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's stats page, "/7.html" on the stream's host, and reads it into
 * StreamStats. A page that is not a stats page (ERROR_INVALID_PAGE), an empty page
 * (ERROR_EMPTY_PAGE) or a failed fetch (ERROR_NETWORK) gives StreamStats.empty(); a
 * PlaybackErrorListener is told the error first, with the stream's url.
 */
public class OnlineInfoTask extends TrackInfoTask<String> {

    /** Gets the stats and, before them, what went wrong; -1 and -3 mean the url has no stats page. */
    public interface PlaybackErrorListener {
        void onStreamStats(StreamStats stats);

        void onError(String url, int errorType);
    }

    public static final int ERROR_INVALID_PAGE = -1;
    public static final int ERROR_NETWORK = -2;
    public static final int ERROR_EMPTY_PAGE = -3;

    private final PlaybackErrorListener errorListener;
    private String url;
    private int error;

    public OnlineInfoTask(TrackInfoTask.Listener listener) {
        super(listener, null);
        errorListener = null;
    }

    public OnlineInfoTask(PlaybackErrorListener listener) {
        super(null, null);
        errorListener = listener;
    }

    /** The stats page of the stream at url: same scheme, host and port, path /7.html. */
    static String statsPageUrl(String url) throws IOException {
        URL stream = new URL(url);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statsPageUrl(url)).openConnection();
            // Stations answer with the stats only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String page;
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                page = new String(Playlist.readAll(connection.getInputStream()), "UTF-8");
            } finally {
                connection.disconnect();
            }
            if (page.trim().length() == 0) {
                error = ERROR_EMPTY_PAGE;
                return null;
            }
            StreamStats stats = StreamStats.parse(page);
            if (stats == null) {
                error = ERROR_INVALID_PAGE;
            }
            return stats;
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (errorListener != null) {
            if (error != 0) {
                errorListener.onError(url, error);
            }
            errorListener.onStreamStats(result != null ? (StreamStats) result : StreamStats.empty());
        }
        super.onPostExecute(result);
    }
}
