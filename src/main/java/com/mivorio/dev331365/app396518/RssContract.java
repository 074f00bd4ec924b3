package com.mivorio.dev331365.app396518;

import android.net.Uri;

/**
 * The feed store that RssProvider serves: channels, one per feed URL, and their items.
 */
public final class RssContract {

    public static final String AUTHORITY = "com.mivorio.dev331365.app396518.rss";

    /** Rows: _id, title, link (unique), last_update. Inserting a link that exists returns its row. */
    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private Channels() {
        }
    }

    /**
     * Rows: _id, channel_id, title, summary, description, content, link, media_link, pubdate,
     * _data, thumb, last_update; newest pubdate first.
     */
    public static final class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");

        private Items() {
        }
    }

    private RssContract() {
    }
}
