/*
 * Binds each episode of the current Playlist to a row view and picks its status line from two
 * sources. The cache index wins whenever it reports anything but NONE; the playlist's player state
 * is used only for the current row. setPlaylist and setCacheIndex swap either source and redraw
 * every row. Taps and long presses go back out through the two listener interfaces with the row's
 * adapter position.
 */
package com.mivorio.dev453956.app849486;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per episode of a Playlist: title, description and a status line. The status is
 * the item's download or playing status from the cache index when one is set (NONE, STOPPED and
 * READY show nothing), and otherwise, for the current item, the playlist's player state. A tap
 * reports the row to OnEpisodeSelectListener. A long press opens the row's context menu, which
 * OnEpisodeMenuListener fills; its picks go to the activity's onContextItemSelected.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    /**
     * Receives row taps. The position is the adapter position, -1 when the row is gone.
     */
    public interface OnEpisodeSelectListener {
        void onEpisodeSelected(int position);
    }

    /**
     * Fills the context menu of the long-pressed row.
     */
    public interface OnEpisodeMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnEpisodeSelectListener selectListener;
    private final OnEpisodeMenuListener menuListener;
    /**
     * Read on every bind and count; assigning it directly redraws nothing, while setPlaylist also
     * notifies the view.
     */
    public Playlist playlist;
    /**
     * When null, every episode counts as NONE, so only the current row can show a status.
     */
    private CacheIndex cacheIndex;

    /**
     * cacheIndex may be null while no cache service is bound.
     */
    public EpisodeAdapter(Context context, OnEpisodeSelectListener selectListener,
                          OnEpisodeMenuListener menuListener, Playlist playlist, CacheIndex cacheIndex) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheIndex = cacheIndex;
    }

    /**
     * Shows another playlist and redraws all rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rows and their count may all change, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Sets the source of the download status, or null to show none, and redraws all rows.
     */
    public void setCacheIndex(CacheIndex cacheIndex) {
        this.cacheIndex = cacheIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No playlist shows an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent without attaching gives the row its layout params while RecyclerView
        // adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_list_item, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        // A null item leaves title, description and status empty, so the row still binds.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;

        holder.titleView.setText(item != null ? item.title : null);

        String description = item != null ? item.description : null;
        holder.descriptionView.setText(description);
        // GONE, not INVISIBLE, so an empty description takes no room in the row.
        holder.descriptionView.setVisibility(description != null && description.length() > 0
                ? View.VISIBLE : View.GONE);

        CharSequence status = item != null ? getStatusText(item, position) : null;
        holder.statusView.setText(status);
        holder.statusView.setVisibility(status != null && status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The cache status of the item when known, else the player state when the item is the
     * playlist's current one, else null.
     */
    private CharSequence getStatusText(AudioItem item, int position) {
        // Example: a DOWNLOADED episode shows the status_downloaded text even while it plays. An
        // uncached current episode shows the buffering text while the player is Preparing, and
        // becomes PLAYING while the player is Playing.
        CacheItem.CacheStatus status = cacheIndex != null
                ? cacheIndex.getItemStatus(item.uri) : CacheItem.CacheStatus.NONE;

        // Any other player state leaves NONE, which the check below turns into no text.
        if (status == CacheItem.CacheStatus.NONE && playlist.isCurrent(position)) {
            if (playlist.playerState == AudioService.PlayerState.Playing) {
                status = CacheItem.CacheStatus.PLAYING;
            }
            else if (playlist.playerState == AudioService.PlayerState.Paused) {
                status = CacheItem.CacheStatus.PAUSED;
            }
            else if (playlist.playerState == AudioService.PlayerState.Preparing) {
                return context.getString(R.string.buffering);
            }
        }

        // STOPPED and READY count as nothing worth showing, and null guards an index that returns
        // no status.
        if (status == null || status == CacheItem.CacheStatus.NONE
                || status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
            return null;
        }
        // getText keeps any styling of the string resource, which getString would drop.
        return context.getText(status.getTextId(context));
    }

    /**
     * One row. Taps and long presses report the holder's current adapter position.
     */
    public class EpisodeViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder, not on every bind.
            titleView = (TextView) itemView.findViewById(R.id.episode_item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.episode_item_description);
            statusView = (TextView) itemView.findViewById(R.id.episode_item_status);

            itemView.setOnClickListener(this);
            // Makes the row long-clickable; a long press then builds the menu through the
            // window's context-menu mechanism.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at tap time rather than stored at bind time, since rows move after inserts and
            // removals.
            selectListener.onEpisodeSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
        }
    }
}
