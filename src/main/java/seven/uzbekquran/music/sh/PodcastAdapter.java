/*
 * Fills a RecyclerView with one row per playlist item, showing the item's title and the label of
 * its status in the audio cache. setPlaylist and setCache swap either source and redraw every row.
 * The list has no rows while the playlist is null, and rows show an empty status while the cache
 * is null. A row's tap and the building of its context menu are handed to the two listeners, keyed
 * by the row's current adapter position.
 */
package seven.uzbekquran.music.sh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title and its cache status label. A tap and a long press (the
 * row's context menu) are handed to the listeners with the row's adapter position.
 */
public class PodcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemMenuListener menuListener;
    /**
     * May be null, and may be replaced later through setCache; onBindViewHolder checks it on each
     * bind.
     */
    private AudioCacheApi cache;
    Playlist playlist;

    public PodcastAdapter(Context context, OnItemClickListener clickListener, OnItemMenuListener menuListener, Playlist playlist, AudioCacheApi cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because any number of items may differ between the old and new
        // playlist.
        notifyDataSetChanged();
    }

    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        // Every row is rebound, since each status label comes from the cache.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is not attached here (false); RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder row = (ItemViewHolder) holder;
        // The position is below playlist.size(), because getItemCount reports that size and
        // RecyclerView binds only within it.
        AudioItem item = playlist.getItem(position);
        row.titleText.setText(item.title);
        // Without a cache the status is an empty string rather than a stale label from a recycled
        // row.
        row.statusText.setText(cache != null ? cache.getItemStatus(item.uri).getLabel(context) : "");
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleText;
        final TextView statusText;

        ItemViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title_text);
            statusText = (TextView) view.findViewById(R.id.status_text);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time rather than stored at bind time, so it follows rows
            // that moved since binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
