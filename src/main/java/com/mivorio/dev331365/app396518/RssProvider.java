/*
 * Serves two SQLite tables through a ContentProvider, with table() mapping each matched URI to its
 * table name. Queries watch the table's base URI, and insert, bulkInsert, update and delete each
 * notify that URI afterwards, so one write wakes every cursor on the table. Channel inserts reuse
 * any row with the same link, while item inserts replace the row that clashes under the unique
 * index.
 */
package com.mivorio.dev331365.app396518;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mivorio.dev331365.app396518.RssContract.Channels;
import com.mivorio.dev331365.app396518.RssContract.Items;

/**
 * Stores the feeds of RssContract in SQLite. A channel is inserted once per link: inserting a
 * link that exists returns the existing row. Cursors follow their table, and every write tells
 * them, so the screens' loaders reload.
 */
public class RssProvider extends ContentProvider {

    /**
     * CHANNEL_ID matches "channels/" plus a number; items have no per-row URI, and any other path
     * fails in table().
     */
    private static final int CHANNELS = 1, CHANNEL_ID = 2, ITEMS = 3;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI(RssContract.AUTHORITY, "channels", CHANNELS);
        matcher.addURI(RssContract.AUTHORITY, "channels/#", CHANNEL_ID);
        matcher.addURI(RssContract.AUTHORITY, "items", ITEMS);
    }

    /**
     * Created in onCreate; the database file opens on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "rss.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " link TEXT UNIQUE, last_update TEXT)");
            // For the unique index, when link is "" the third key part is the title, else it is
            // "". Example: in channel 4, two items with link "" and titles "A" and "B" both stay,
            // while two items with link "x" replace each other. A null link would never clash,
            // since SQLite treats NULLs in a unique index as distinct; RssService stores a missing
            // link as "".
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                    + " title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT,"
                    + " pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT)");
            // an item is keyed by its link in its channel; an item without one (link "") by its title
            db.execSQL("CREATE UNIQUE INDEX item_key ON items (channel_id, link,"
                    + " CASE link WHEN '' THEN ifnull(title, '') ELSE '' END)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Both channel URIs map to channels. An unmatched URI throws IllegalArgumentException, and
     * every public method except onCreate reaches this check.
     */
    private static String table(Uri uri) {
        switch (matcher.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return "channels";
            case ITEMS:
                return "items";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Folds channels/<id> back to the channels URI, so notifications and observers meet on the
     * table URI.
     */
    private static Uri tableUri(Uri uri) {
        return "channels".equals(table(uri)) ? Channels.CONTENT_URI : Items.CONTENT_URI;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The caller's selection is replaced, e.g. channels/7 queries _id = '7'.
        if (matcher.match(uri) == CHANNEL_ID) {
            // a channel's URI, as insert returns it, names that one row
            selection = "_id = ?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
        } else if (sortOrder == null && "items".equals(table(uri))) {
            // Items default to newest pubdate first, then insertion order by _id. pubdate is TEXT,
            // so ordering follows the string form DateParser.format writes.
            sortOrder = "pubdate DESC, _id ASC";
        }
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registered on the same table URI that every write notifies.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every matched URI gets a dir type, e.g. vnd.android.cursor.dir/vnd.<authority>.items.
        return "vnd.android.cursor.dir/vnd." + RssContract.AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Observers are notified even when an existing channel was only looked up and nothing was
        // written.
        Uri row = insert(helper.getWritableDatabase(), uri, values);
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
        return row;
    }

    /** Inserts the items in one transaction and notifies once. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // If any row throws, endTransaction runs without setTransactionSuccessful and rolls back
        // the whole batch. The exception then skips the notification.
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                insert(db, uri, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
        // Returns the number of values given, counting reused and replaced rows as well.
        return values.length;
    }

    /** A channel is got by its link if it exists; an item replaces the one with its link. */
    private Uri insert(SQLiteDatabase db, Uri uri, ContentValues values) {
        String table = table(uri);
        if ("channels".equals(table)) {
            // A matching link returns the existing _id; title and last_update in values are then
            // not written.
            Cursor existing = db.query("channels", new String[] {"_id"}, "link = ?",
                    new String[] {values.getAsString("link")}, null, null, null);
            try {
                if (existing.moveToFirst()) {
                    return ContentUris.withAppendedId(Channels.CONTENT_URI, existing.getLong(0));
                }
            } finally {
                existing.close();
            }
            // insertOrThrow raises an exception instead of returning -1 on failure.
            return ContentUris.withAppendedId(Channels.CONTENT_URI, db.insertOrThrow("channels", null, values));
        }
        // CONFLICT_REPLACE deletes the clashing row and inserts a new one, so a re-fetched item
        // gets a new _id and loses any column not in values.
        long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(Items.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A channels/<id> URI adds no row filter here; the selection alone decides which rows
        // change.
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the table.
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
        return count;
    }
}
