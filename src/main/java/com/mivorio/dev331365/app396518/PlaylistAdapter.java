/*
 * Shows a Playlist as rows in a RecyclerView, with an optional AdLoader supplying a status label
 * for each track's uri. setPlaylist and setCacheSnapshot swap the data and redraw every row. With
 * no playlist the list is empty, so rows are bound only while one is set. Each row's holder turns
 * taps and long presses into adapter positions for the listeners.
 */
package com.mivorio.dev331365.app396518;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, each from the row layout it is given: the title in @android:id/text1,
 * the description, or the cache state when there is one, in @android:id/text2. The current track's
 * row is selected. A tap goes to the click listener, a long press builds the row's context menu
 * through the context-menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AdLoader cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        // Starts with no cache, so rows show descriptions until setCacheSnapshot passes one.
        this(context, clickListener, contextMenuListener, playlist, null, rowLayout);
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, AdLoader cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so titles and the selected row both follow the new playlist.
        notifyDataSetChanged();
    }

    /** The cache view whose states the rows show; null shows none. */
    public void setCacheSnapshot(AdLoader cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** Null when there is no such row. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // the layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // isCurrentIndex is false for a cursor of -1, so no row is selected once playback has run
        // off the end.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
        // findViewById gives null when the row layout lacks text1 or text2, so either text is
        // optional.
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        if (holder.detail != null) {
            // An empty label falls back to the description, as does a missing cache, which gives
            // "".
            String state = cache != null ? cache.getStatus(item.uri).getLabel(context) : "";
            holder.detail.setText(state.length() > 0 ? state : item.description);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView detail;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            detail = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes while the row is being removed or a data change is not yet laid
            // out; such taps are dropped rather than sent with a stale index.
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // Same guard as onClick, so no menu is built for a row that has left the adapter.
            if (contextMenuListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
