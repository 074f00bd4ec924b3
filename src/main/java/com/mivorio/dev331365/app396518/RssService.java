/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the feed
 * through open, parse and readField, stamps each item with the channel id and one refresh time,
 * and bulk-inserts them through the items URI. It stores that time per channel in shared
 * preferences only when the fetch and insert succeed. Thumbnails are cached in the app cache
 * directory under a name built from the URL's hash.
 */
package com.mivorio.dev331365.app396518;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.mivorio.dev331365.app396518.RssContract.Items;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches one RSS feed and stores its items for a channel. It broadcasts FEED_STARTING when it
 * begins and FEED_PROCESSED (STARTING false) when it is done, whether the fetch worked or not.
 * With MEDIA_SUPPORT it also keeps each item's enclosure, thumbnail URL and a copy of the
 * thumbnail (_data).
 */
public class RssService extends IntentService {

    /**
     * Both broadcasts carry the feed URL as the "URL" extra; only the processed one adds STARTING.
     */
    static final String ACTION_FEED_STARTING = "com.mivorio.dev331365.app396518.intent.action.FEED_STARTING";
    static final String ACTION_FEED_PROCESSED = "com.mivorio.dev331365.app396518.intent.action.FEED_PROCESSED";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Without the extra, the id is -1 and items are stored under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        sendBroadcast(new Intent(ACTION_FEED_STARTING).putExtra("URL", url));
        // Taken once before fetching, so every item of this refresh and the saved preference share
        // the same time.
        String refreshed = DateParser.now();
        try {
            List<ContentValues> items = fetch(url);
            for (ContentValues item : items) {
                item.put("channel_id", channelId);
                item.put("last_update", refreshed);
                if (item.getAsString("link") == null) {
                    item.put("link", ""); // the screens take a missing link as ""
                }
                // Without media support both media columns are dropped. Because inserts replace
                // whole rows, a re-fetched item then loses any earlier media_link and thumb.
                if (!mediaSupport) {
                    item.remove("media_link");
                    item.remove("thumb");
                } else if (item.getAsString("thumb") != null) {
                    // _data gets null when the download fails.
                    item.put("_data", saveThumbnail(item.getAsString("thumb")));
                }
            }
            // One call means one transaction and one change notice. An empty feed inserts nothing
            // yet still records the refresh time.
            getContentResolver().bulkInsert(Items.CONTENT_URI, items.toArray(new ContentValues[0]));
            // The key is the channel id as text, e.g. "12".
            getSharedPreferences("com.mivorio.dev331365.app396518.RssRefreshDates", Context.MODE_PRIVATE)
                    .edit().putString(Long.toString(channelId), refreshed).apply();
        } catch (Exception e) {
            // Network, parse and insert failures all end here and leave the saved refresh time
            // unchanged.
            android.util.Log.w("RssService", "feed " + url + " not loaded", e);
        } finally {
            sendBroadcast(new Intent(ACTION_FEED_PROCESSED).putExtra("URL", url).putExtra("STARTING", false));
        }
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any code other than 200, including other 2xx codes, throws IOException.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection.getInputStream();
    }

    /** The feed's items, each with the columns the store keeps. */
    static List<ContentValues> fetch(String url) throws Exception {
        InputStream in = open(url);
        try {
            return parse(in);
        } finally {
            // The stream is closed even when parsing throws.
            in.close();
        }
    }

    static List<ContentValues> parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, getName keeps the prefix, so readField can match "content:encoded"
        // or "media:content" as plain strings.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Fields count only inside an open item, so channel-level tags such as the feed's own
            // title are skipped.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                item = new ContentValues();
            } else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
                items.add(item);
                item = null;
            } else if (event == XmlPullParser.START_TAG && item != null) {
                // nextText inside readField leaves the parser on the field's end tag, and next()
                // continues from there.
                readField(parser, name, item);
            }
        }
        return items;
    }

    private static void readField(XmlPullParser parser, String name, ContentValues item) throws Exception {
        // Attributes are read first, while the parser is still on the start tag and before any
        // nextText moves it.
        String type = parser.getAttributeValue(null, "type");
        String medium = parser.getAttributeValue(null, "medium");
        String url = parser.getAttributeValue(null, "url");
        // Example: type "image/jpeg" or medium "image" counts as an image, while type "audio/mpeg"
        // does not.
        boolean image = (type != null && type.startsWith("image/")) || "image".equals(medium);
        switch (name) {
            case "title":
            case "link":
            case "description":
                // These three keep their tag name as the column name.
                item.put(name, parser.nextText().trim());
                break;
            case "content:encoded":
                item.put("content", parser.nextText().trim());
                break;
            case "itunes:summary":
                item.put("summary", parser.nextText().trim());
                break;
            case "pubDate":
            case "dc:date":
                // An unreadable date leaves pubdate as it was; a later readable pubDate or dc:date
                // overwrites an earlier one.
                Date date = DateParser.parse(parser.nextText());
                if (date != null) {
                    item.put("pubdate", DateParser.format(date));
                }
                break;
            case "enclosure":
            case "media:content":
                // Only the first image URL and the first non-image URL are kept, e.g. an audio
                // enclosure fills media_link and a later image fills thumb.
                if (url != null && image && item.getAsString("thumb") == null) {
                    item.put("thumb", url);
                } else if (url != null && !image && item.getAsString("media_link") == null) {
                    item.put("media_link", url);
                }
                break;
            case "media:thumbnail":
                if (url != null) {
                    // media:thumbnail overwrites thumb even when an enclosure set it first.
                    item.put("thumb", url);
                }
                break;
            default:
                break;
        }
    }

    /** Copies the thumbnail into the cache; its path, or null when it cannot be had. */
    private String saveThumbnail(String url) {
        // The name depends only on the URL's hashCode in hex, so the same URL finds the same file
        // and later runs skip the download.
        File file = new File(getCacheDir(), "rss-thumb-" + Integer.toHexString(url.hashCode()));
        if (file.exists()) {
            return file.getPath();
        }
        try {
            InputStream in = open(url);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getPath();
        } catch (IOException e) {
            // A partial file would pass the exists check on the next run, so it is deleted on
            // failure.
            file.delete();
            return null;
        }
    }
}
