/*
 * Adapts a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist given
 * to the constructor or to setPlaylist, and each RowHolder looks up its four views once. Each
 * RowHolder also forwards taps and context-menu requests to the two listeners the adapter was
 * built with. A row's state icon comes first from the playlist's current index and player state,
 * and only when that gives none from the shared download cache.
 */
package com.mivorio.dev546104.app985602;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The rows of a playlist: thumbnail, title, description, and an icon that marks the current track
 * as playing or paused, or else a track cached in the shared cache map. A tap and a long press are
 * handed on with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the long-press menu for the row at the given position.
     */
    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * This layout is inflated for every row. It must hold views with the ids thumbnail, title,
     * description and state, because RowHolder looks them up by those ids.
     */
    private final int rowLayout;
    /**
     * Not final, so setPlaylist can swap it. Null is allowed and shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuCreator menuCreator, Playlist playlist, @LayoutRes int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so each row's icon also picks up a new current track or a new player
        // state.
        notifyDataSetChanged();
    }

    /** The item at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        // Guards against a null playlist. onBindViewHolder has no such guard: it runs only for
        // positions below getItemCount, which is 0 when the playlist is null.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent still
        // supplies the layout parameters.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The artwork belongs to the playlist, not to the item, so every row shows the same image.
        // While it loads, or when there is none, the default thumbnail is shown.
        if (playlist.artwork != null && !playlist.artwork.isEmpty()) {
            Glide.with(context).load(playlist.artwork).placeholder(R.drawable.row_thumbnail)
                    .into(holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(R.drawable.row_thumbnail);
        }
        // 0 means no icon: setImageResource(0) clears the image, and the view is hidden below.
        int state = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                // Preparing shares the playing icon, so a track that is still loading already
                // shows as playing. Any other player state gives no play icon.
                case Preparing:
                case Playing:
                    state = R.drawable.ic_row_playing;
                    break;
                case Paused:
                    state = R.drawable.ic_row_paused;
                    break;
                default:
                    break;
            }
        }
        // The shared map is there once AudioCacheService has registered it.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Only rows without a play state can get the cached icon. A paused current track that is
        // also downloaded therefore shows the paused icon.
        if (state == 0 && cache != null && cache.isCached(item.uri)) {
            state = R.drawable.ic_row_cached;
        }
        holder.state.setImageResource(state);
        // GONE hides the icon without keeping its space in the row.
        holder.state.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
        // The tint of the icon tells playing (activated) from cached (selected) from paused.
        holder.state.setActivated(state == R.drawable.ic_row_playing);
        holder.state.setSelected(state == R.drawable.ic_row_cached);
    }

    /**
     * Holds the row's views and acts as the row's click and context-menu listener, so no listener
     * object is made on each bind.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView thumbnail;
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            state = (ImageView) row.findViewById(R.id.state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it stays correct after items move without a
            // rebind. While the row's data is being changed it is RecyclerView.NO_POSITION (-1),
            // and that value is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
