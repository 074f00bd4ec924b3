package com.mivorio.dev331365.app396518;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with a cursor (the current index) and the shuffle and repeat modes.
 * Built by a PlaylistExpander, saved and read as JSON by a PlaylistLoader.
 */
public class Playlist extends PlaylistHeader {

    public enum ExpandMode { AUTOMATIC, MANUAL }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user skipped; AUTOMATIC: the track before ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The screen a notification reopens, and its simple class name. */
    public String activityClassName = "";
    public String activityClassSuffix = "";

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private static final Random random = new Random();

    /** True when the track types name an entry (a playlist link or a feed) that must be expanded. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        int count = Math.min(types.length, resources.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; a playlist holds no shared state, so nothing is left to do. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The cache key of track index: its uri, or null when out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Moves back one track, wrapping to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return currentIndex = -1;
        }
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        return currentIndex;
    }

    /**
     * Moves to the next track: a random one when shuffling, the same one when an ended track
     * repeats. Past the last track it wraps, unless a track ended with repeat off: then the
     * cursor is -1 and playback ends.
     */
    public int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return currentIndex = -1;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return currentIndex = random.nextInt(items.size());
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
            next = (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        return currentIndex = next;
    }

    /** The same list: the same id, that is the same owning screen; a list without an id is no other's. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.length() > 0 && id.equals(other.id);
    }

    /** The very same playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    void add(AudioItem item) {
        items.add(item);
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions,
     * track types). expand() replaces each playlist link or feed entry with the tracks it names,
     * which needs the network, so managers run it on their worker thread.
     */
    public static class PlaylistExpander extends PlaylistHeader {
        /** The list's asset folder; becomes the playlist's folder and name. */
        public String path = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.folder = name;
        }

        /** Adds the arrays' entries as they are, without expanding. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromName(at(types, i))));
            }
            return this;
        }

        /** Adds the entries, fetching each playlist link or feed and adding the tracks it lists. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, i));
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        expandPlaylistLink(files[i], at(titles, i), at(descriptions, i));
                    } else if (type == AudioItem.TrackType.FEED) {
                        expandFeed(files[i], at(descriptions, i));
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** The built playlist, or null when an expansion failed or was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.copyHeader(this);
            if (path != null && path.length() > 0) {
                playlist.folder = path;
                if (playlist.name == null || playlist.name.length() == 0) {
                    playlist.name = path;
                }
            }
            playlist.activityClassName = id;
            playlist.activityClassSuffix = id.substring(id.lastIndexOf('.') + 1);
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            return playlist;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }

        /** An .m3u or .pls link: each stream it lists becomes a live stream entry with the link's texts. */
        private void expandPlaylistLink(String url, String title, String description) throws IOException {
            String text = fetch(url);
            boolean pls = text.contains("[playlist]");
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                String stream = null;
                if (pls && line.matches("(?i)File\\d+=.*")) {
                    stream = line.substring(line.indexOf('=') + 1).trim();
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    stream = line;
                }
                if (stream != null) {
                    tracks.add(new AudioItem(stream, title, description, AudioItem.TrackType.LIVE_STREAM));
                }
            }
        }

        /** An RSS feed: each item with an enclosure becomes a remote file; the channel fills the header. */
        private void expandFeed(String url, String description) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(fetch(url)));
            AudioItem item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    if (item.uri != null && item.uri.length() > 0) {
                        tracks.add(item);
                    }
                    item = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("item".equals(tag)) {
                    item = new AudioItem("", "", description, AudioItem.TrackType.REMOTE_FILE);
                    item.artist = author;
                } else if ("enclosure".equals(tag) && item != null) {
                    item.uri = parser.getAttributeValue(null, "url");
                } else if (item == null) {
                    if ("title".equals(tag) && (name == null || name.length() == 0)) {
                        name = parser.nextText();
                    } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                        author = parser.nextText();
                    } else if ("copyright".equals(tag)) {
                        copyright = parser.nextText();
                    }
                } else if ("title".equals(tag)) {
                    item.title = parser.nextText();
                } else if ("description".equals(tag)) {
                    item.description = parser.nextText();
                } else if ("pubDate".equals(tag)) {
                    item.year = parser.nextText();
                } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                    item.artist = parser.nextText();
                } else if ("itunes:duration".equals(tag) || "duration".equals(tag)) {
                    item.duration = TimeFormat.parseDuration(parser.nextText());
                }
            }
        }

        static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                return new String(readAll(connection.getInputStream()), "UTF-8");
            } finally {
                connection.disconnect();
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. open() reads the file
     * (FileNotFoundException when it is missing) and records its modification time.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCEL }

        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** The file's modification time in ms, set by open(). */
        public long lastModified;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                File file = new File(context.getFilesDir(), filename);
                byte[] data = readAll(new FileInputStream(file));
                lastModified = file.lastModified();
                if (!isCancelled()) {
                    json = new JSONObject(new String(data, "UTF-8"));
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("not a playlist: " + filename, e);
            } finally {
                running = false;
            }
        }

        /** The playlist read by open(), or null when nothing was read. */
        public Playlist read(Context context) {
            if (json == null) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                result.id = json.getString("id");
                result.name = json.optString("name");
                result.folder = json.optString("folder");
                result.activityClassName = json.optString("activityClassName", result.id);
                result.activityClassSuffix = json.optString("activityClassSuffix");
                result.author = json.optString("author");
                result.imageUrl = json.optString("imageUrl");
                result.description = json.optString("description");
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.currentIndex = json.optInt("currentIndex", -1);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                            AudioItem.TrackType.valueOf(o.optString("source", AudioItem.TrackType.REMOTE_FILE.name())));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    item.duration = o.optInt("duration");
                    result.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                return null;
            }
        }

        public void write(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("activityClassName", playlist.activityClassName);
                o.put("activityClassSuffix", playlist.activityClassSuffix);
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("description", playlist.description);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("title", item.title);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    i.put("description", item.description);
                    i.put("uri", item.uri);
                    i.put("duration", item.duration);
                    i.put("source", item.source.name());
                    array.put(i);
                }
                o.put("items", array);
                FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(o.toString(2).getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode != CancelMode.NONE;
        }

        /** The file was there but was not a playlist. */
        public boolean hasError() {
            return failed;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
