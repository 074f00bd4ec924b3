package com.mivorio.dev331365.app396518;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, where it is played from (uri) and what kind of source it is.
 * year holds the item's date (a year for music, the publication date for an episode); duration is
 * in seconds.
 */
public class AudioItem implements Parcelable {

    /** The kinds of source a track-type string names; PLAYLIST and FEED entries are expanded. */
    public enum TrackType {
        LIVE_STREAM, REMOTE_FILE, LOCAL_FILE, ASSET, PLAYLIST, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST || this == FEED;
        }

        /** "stream", "file", "local", "asset", "playlist" or "feed"; anything else is a remote file. */
        public static TrackType fromName(String name) {
            if ("stream".equalsIgnoreCase(name)) return LIVE_STREAM;
            if ("local".equalsIgnoreCase(name)) return LOCAL_FILE;
            if ("asset".equalsIgnoreCase(name)) return ASSET;
            if ("playlist".equalsIgnoreCase(name)) return PLAYLIST;
            if ("feed".equalsIgnoreCase(name)) return FEED;
            return REMOTE_FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public String uri = "";
    public int duration;
    public TrackType source = TrackType.REMOTE_FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.source = source;
    }

    /** A sentinel that matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /** Same track: same uri; the empty sentinel matches nothing. */
    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && uri.equals(other.uri);
    }

    /** Fetched over the network, so its uri is worth sharing. */
    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** A remote file that can be kept in the cache. */
    public boolean isDownloadable() {
        return isRemote() && source == TrackType.REMOTE_FILE;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return source == TrackType.LOCAL_FILE || uri.startsWith("file:") || uri.startsWith("/");
    }

    /** Plays at once from this device, without a download. */
    public boolean isPlayableNow() {
        return isAsset() || isLocalFile();
    }

    /** Plays without being cached first (a live stream). */
    public boolean isPlayableOffline() {
        return source.isLiveStream();
    }

    /** Can't be kept in the cache, only streamed. */
    public boolean isUnsupported() {
        return !isDownloadable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeInt(duration);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.duration = in.readInt();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
