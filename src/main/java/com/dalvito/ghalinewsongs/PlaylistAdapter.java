/*
 * Shows a Playlist in a RecyclerView, one row per track, with the current track's title in bold.
 * The playlist may be null, which shows no rows; setPlaylist swaps it and redraws the list. Each
 * RowHolder is its row's tap and context-menu listener and passes the row's adapter position to
 * the two listeners given to the constructor. Only setPlaylist notifies the view, so a change of
 * the current index shows only as rows are bound again.
 */
package com.dalvito.ghalinewsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's row
 * stands out in bold. A tap on a row and the context menu of a long press go to the listeners
 * with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Null means no rows: getItemCount returns 0, so onBindViewHolder is never asked to read it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new list may differ in length and in its current track, so every row is bound again.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // itemAt gives null for an invalid index, and the row then shows empty text.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Only the row whose position equals currentIndex is bold; with no current track the index
        // is -1 and no row matches.
        holder.title.setTypeface(null,
                position == playlist.currentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // The layout given as rowLayoutId must hold views with these ids.
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed,
            // and the listener then gets -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
