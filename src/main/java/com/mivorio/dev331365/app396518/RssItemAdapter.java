/*
 * Binds a feed-item cursor to RecyclerView cards through ItemBindingUtils, sizing each card's
 * thumbnail from the list width, the grid span count and a width:height ratio. The cursor is
 * shared state: swapCursor replaces it and redraws every row, and onBindViewHolder moves it to the
 * row being bound. A tap moves it again to the tapped row before handing it on, so listeners must
 * read the row at once.
 */
package com.mivorio.dev331365.app396518;

import android.database.Cursor;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a cursor of feed items as cards. A tap on a card, or on its share button, hands the
 * listener the cursor moved to that item.
 */
public class RssItemAdapter extends RecyclerView.Adapter<RssItemAdapter.ItemHolder> {

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    private final ItemBindingUtils bindingUtils;
    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private final boolean showThumbnails;
    /** Thumbnail height per width, from "width:height". */
    private final float thumbnailRatio;
    private Cursor cursor;

    public RssItemAdapter(ItemBindingUtils bindingUtils, ItemClickListener clickListener,
            ItemShareListener shareListener, boolean showThumbnails, String aspectRatio) {
        this.bindingUtils = bindingUtils;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.showThumbnails = showThumbnails;
        // Example: "16:9" splits into {"16", "9"}, giving 9 / 16 = 0.5625. A string without a
        // colon throws ArrayIndexOutOfBoundsException, and a side that is not a number throws
        // NumberFormatException.
        String[] sides = aspectRatio.split(":");
        this.thumbnailRatio = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    /** Shows this cursor's items. */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as empty, so no row tries to read it.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item, parent, false);
        // The parent is taken to be the RecyclerView itself; a grid splits its width across spans,
        // and any other layout uses one span.
        RecyclerView.LayoutManager layout = ((RecyclerView) parent).getLayoutManager();
        int spans = layout instanceof GridLayoutManager ? ((GridLayoutManager) layout).getSpanCount() : 1;
        // Example: a 1080 px list with 2 spans and ratio 0.5625 gives 1080 / 2 = 540 (integer
        // division), then 540 × 0.5625 = 303.75, rounded to 304. The height is set once, when the
        // holder is created.
        view.findViewById(R.id.thumb).getLayoutParams().height = Math.round(parent.getWidth() / spans * thumbnailRatio);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // The cursor must sit on this row before binding, because bind reads its current row.
        cursor.moveToPosition(position);
        bindingUtils.bind(holder, cursor, showThumbnails);
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView summary;
        final TextView date;
        final ImageView thumb;
        final View share;

        ItemHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            summary = (TextView) view.findViewById(R.id.summary);
            date = (TextView) view.findViewById(R.id.date);
            thumb = (ImageView) view.findViewById(R.id.thumb);
            share = view.findViewById(R.id.item_share);
            view.setOnClickListener(this);
            share.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored when the holder has no current adapter position, when there is no
            // cursor, or when the cursor can't reach the row.
            int position = getAdapterPosition();
            if (cursor == null || position == RecyclerView.NO_POSITION || !cursor.moveToPosition(position)) {
                return;
            }
            // Card and share button both use this holder as listener, so comparing the clicked
            // view picks share over the card tap.
            if (view == share) {
                shareListener.onItemShare(cursor, position);
            } else {
                clickListener.onItemClick(cursor, position);
            }
        }
    }
}
