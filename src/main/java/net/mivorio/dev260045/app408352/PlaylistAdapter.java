/*
 * Binds a Playlist to RecyclerView rows. Each row is inflated from the layout id given at
 * construction and filled with an AudioItem's title and description. A row is activated when its
 * position equals the playlist's current index. Clicks and context-menu creation pass through the
 * ViewHolder to the two listener interfaces, each with the holder's adapter position. A null
 * playlist is allowed and yields zero rows.
 */
package net.mivorio.dev260045.app408352;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station's playlist: title and description of each track, the current track
 * marked as activated. A click and a long press are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every visible row, so the titles and the activated row
        // follow the new playlist.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null when there is no playlist or no such row. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only to supply layout params.
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cast assumes the playlist holds AudioItem objects. A null item leaves both texts
        // empty.
        AudioItem item = (AudioItem)getItem(position);
        holder.titleText.setText(item != null ? item.title : null);
        holder.descriptionText.setText(item != null ? item.description : null);
        // Only one row matches. With current index 2, row 2 is activated and every other row,
        // recycled ones included, is cleared.
        holder.itemView.setActivated(playlist != null && playlist.getCurrentIndex() == position);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView descriptionText;

        /**
         * The row layout must contain title_text and description_text, or these fields are null
         * and binding fails.
         */
        ViewHolder(View row) {
            super(row);
            titleText = (TextView)row.findViewById(R.id.title_text);
            descriptionText = (TextView)row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() returns NO_POSITION (-1) while an update is pending, and that
            // value is passed on unchanged. Both listeners are called without a null check, so
            // they must be set.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
