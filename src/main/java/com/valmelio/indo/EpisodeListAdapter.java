/*
 * The screen passes in the playlist and the cache snapshot and may swap either later; each swap
 * redraws every row. Binding reads the item at the row's position, its state label from the cache
 * and whether the playlist calls that index current. Taps and long presses reach the screen
 * through the two listener interfaces, carrying the holder's adapter position.
 */
package com.valmelio.indo;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The list screens' adapter: one row per playlist item (adapter position = playlist index), showing
 * its title, its date or duration, its download state or saved position from the cache, and a mark
 * on the current track. A tap goes to the screen's click listener with the position, a long press
 * has the screen build the row's context menu.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Activity activity;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    /**
     * Layout resource for each row; it must hold the row_title, row_date, row_status and
     * row_now_playing views.
     */
    private final int rowLayout;
    /** Labels by {@link CacheItem.CacheState} ordinal; empty where the state tells nothing. */
    private final String[] stateLabels;
    /**
     * Assigning this field directly redraws nothing; setPlaylist also notifies the list.
     */
    Playlist playlist;
    private CacheSnapshot cache;

    public EpisodeListAdapter(Activity activity, ItemClickListener clickListener,
            ItemContextMenuListener menuListener, Playlist playlist, CacheSnapshot cache, int rowLayout) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
        stateLabels = activity.getResources().getStringArray(R.array.cache_state_labels);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** null while the cache service is not bound: rows then show no download state. */
    public void setCacheSnapshot(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The item at a position, null when out of range. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list, so onBindViewHolder never runs without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(activity).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // A publication date takes priority. Otherwise the duration is shown, read as seconds, so
        // 3725 shows as "1:02:05"; zero or less shows nothing.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            holder.date.setText(item.pubDate);
        } else {
            holder.date.setText(item.duration > 0 ? DateUtils.formatElapsedTime(item.duration) : "");
        }
        holder.status.setText(status(item.uri));
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not it is current.
        holder.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /** The item's cache state; for a state that tells nothing, "downloaded" or the saved position. */
    private String status(String uri) {
        // An item without a uri has no key in the cache, so its row shows no state.
        if (cache == null || uri == null) {
            return "";
        }
        // Indexed by ordinal, so the label array needs one entry per CacheState in declaration
        // order.
        String label = stateLabels[cache.getStatus(uri).ordinal()];
        if (label.length() == 0) {
            // Only reached when the state's label is empty; a downloaded file takes priority over
            // a saved position.
            int position = cache.getProgress(uri);
            if (cache.isDownloaded(uri)) {
                label = stateLabels[CacheItem.CacheState.DOWNLOADED.ordinal()];
            } else if (position > 0) {
                // The position is in ms and formatElapsedTime takes seconds, so 95000 ms shows as
                // "1:35".
                label = activity.getString(R.string.episode_row_position, DateUtils.formatElapsedTime(position / 1000));
            }
        }
        return label;
    }

    public class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView date;
        final TextView status;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            date = (TextView) row.findViewById(R.id.row_date);
            status = (TextView) row.findViewById(R.id.row_status);
            nowPlaying = row.findViewById(R.id.row_now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the list is being
            // laid out again, and it is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
