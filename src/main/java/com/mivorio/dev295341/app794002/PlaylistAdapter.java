/*
 * Turns each playlist item into a list row. onCreateViewHolder inflates the row and wires the
 * click and context-menu callbacks once per holder. Those callbacks look up the row's position
 * only when the event fires. onBindViewHolder fills in the title, date, cache status and
 * now-playing icon. Swapping the playlist or cache through the setters rebinds every row, and a
 * null playlist shows no rows.
 */
package com.mivorio.dev295341.app794002;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast list screen: title, date and cache status of each item, with a mark on the current track.
 * Taps and long presses (context menu) go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView nowPlaying;
        final TextView title;
        final TextView date;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            nowPlaying = (ImageView) itemView.findViewById(R.id.now_playing);
            title = (TextView) itemView.findViewById(R.id.title_text);
            date = (TextView) itemView.findViewById(R.id.date_text);
            status = (TextView) itemView.findViewById(R.id.status_text);
        }
    }

    /**
     * Used to format dates and to resolve status labels and strings in onBindViewHolder.
     */
    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The inflated layout must contain the four view ids that ViewHolder looks up.
     */
    private final int rowLayoutResId;
    private Playlist playlist;
    private CacheIndex cache;

    /** cache may be null: no status is shown then. */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, CacheIndex cache,
                           int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheDataSource(CacheIndex cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is not reached with a null
        // playlist.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A holder is reused across items, so the position is looked up at click time.
                // NO_POSITION, which can occur while a pending update is laid out, drops the
                // click.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Unlike the click path, the position goes to the listener without a NO_POSITION
                // check.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Recycled holders keep their old visibility, so each branch sets it explicitly.
        if (item.date.isEmpty()) {
            holder.date.setVisibility(View.GONE);
        } else {
            Date date = DateParser.parse(item.date);
            // When DateParser returns null, the raw date string is shown unformatted.
            holder.date.setText(date == null ? item.date : DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            holder.date.setVisibility(View.VISIBLE);
        }
        // With no cache the label is empty and the status view is hidden below.
        String label = cache == null ? "" : cache.getStatus(item.uri).getLabel(context);
        // An empty status label falls back to the downloaded text when the cache holds a file for
        // the uri.
        if (label.isEmpty() && cache != null && cache.hasFile(item.uri)) {
            label = context.getString(R.string.status_downloaded);
        }
        holder.status.setText(label);
        holder.status.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE);
        AudioService.PlaybackState state = playlist.state;
        // The icon shows only on the current index while not Stopped. Paused shows the pause
        // drawable, and any other state shows the play drawable.
        if (playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped) {
            holder.nowPlaying.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.nowPlaying.setVisibility(View.VISIBLE);
        } else {
            holder.nowPlaying.setVisibility(View.GONE);
        }
    }
}
