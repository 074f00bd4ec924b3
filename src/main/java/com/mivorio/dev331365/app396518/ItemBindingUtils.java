package com.mivorio.dev331365.app396518;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;

import java.util.Date;

/**
 * Shows one feed item's row in its list views: title, the first text among summary, description
 * and content (as plain text), its age and, where kept, its thumbnail.
 */
public class ItemBindingUtils {

    public void bind(RssItemAdapter.ItemHolder holder, Cursor cursor, boolean showThumbnails) {
        holder.title.setText(text(cursor, "title"));
        String body = text(cursor, "summary");
        if (body.isEmpty()) {
            body = text(cursor, "description");
        }
        if (body.isEmpty()) {
            body = text(cursor, "content");
        }
        holder.summary.setText(Html.fromHtml(body).toString().trim());
        Date published = DateParser.parse(text(cursor, "pubdate"));
        holder.date.setText(published == null ? "" : DateParser.formatElapsed(published, new Date()));
        String thumbnail = text(cursor, "_data");
        holder.thumb.setVisibility(showThumbnails && !thumbnail.isEmpty() ? View.VISIBLE : View.GONE);
        if (holder.thumb.getVisibility() == View.VISIBLE) {
            holder.thumb.setImageBitmap(BitmapFactory.decodeFile(thumbnail));
        }
    }

    private static String text(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }
}
