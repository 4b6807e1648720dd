/*
 * Feeds a playlist into a RecyclerView, one row per track, and turns row taps and long presses
 * into track indexes for the host's listeners. Each holder is inflated once with its click and
 * context-menu listeners attached, and those listeners read the holder's position only when the
 * event fires. Binding reads the track from the current playlist, and setPlaylist swaps that
 * playlist and redraws every row. A null playlist is allowed and shows no rows.
 */
package com.belvotor.laguslanklengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title and description, and the current track
 * (playlist.getIndex()) shows the now-playing mark. A tap reports the row to the
 * ItemClickListener; a long press opens a context menu that the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the tapped row's adapter position, which RecyclerView reports as NO_POSITION (-1)
     * while the row is being removed.
     */
    public interface ItemClickListener {
        void onTrackSelected(int trackIndex);
    }

    public interface ContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Finds the three child views once at inflation, so binding a recycled row does no layout
     * search.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final View nowPlayingView;

        ViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.item_title);
            this.descriptionView = (TextView) itemView.findViewById(R.id.item_description);
            this.nowPlayingView = itemView.findViewById(R.id.item_now_playing);
        }
    }

    private final LayoutInflater inflater;

    private final ItemClickListener itemClickListener;

    private final ContextMenuListener contextMenuListener;

    /**
     * Not final because setPlaylist replaces it. While it is null the list is empty and no row is
     * marked.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows because both the size and the now-playing index may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    /**
     * The playlist's item at the position, or null when there is none.
     */
    public Object getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never asked for a position.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's XML layout params apply.
        final ViewHolder holder = new ViewHolder(this.inflater.inflate(R.layout.audio_list_item, parent, false));
        // The holder's position is read when the row is used, so moved rows report their own.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener, taps are ignored.
                if (itemClickListener != null) {
                    itemClickListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cast relies on playlist items being AudioItem. A missing item leaves the title and
        // description blank.
        AudioItem item = (AudioItem) getItem(position);
        String description = item != null ? item.description : null;
        holder.titleView.setText(item != null ? item.title : null);
        holder.descriptionView.setText(description);
        // GONE collapses the line, so a row whose description is null or "" is only as tall as its
        // title.
        holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the mark's space, so titles line up in every row. For example, with
        // index 2 only row 2 shows the mark.
        holder.nowPlayingView.setVisibility(this.playlist != null && this.playlist.getIndex() == position ? View.VISIBLE : View.INVISIBLE);
    }
}
