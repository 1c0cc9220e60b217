/*
 * Adapts a Playlist to a RecyclerView, one row per track showing its title and description, with
 * the row at the list's cursor marked activated. Each row passes its clicks and context-menu
 * creation, with its adapter position, to the two listeners given at construction. After the menu
 * listener has added its entries, the adapter adds its own play, pause, stop, restart and download
 * entries, chosen from the playlist's player state and the shared download cache. setPlaylist
 * swaps the list and redraws every row; while the list is null the adapter reports no rows.
 */
package com.priritor.wardamusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, and builds the row menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public and may be null; getItemCount counts null as empty, so onBindViewHolder is only
     * reached once a playlist is set.
     */
    public Playlist playlist;
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
                           final ContextMenuListener menuListener, final Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new list may differ in length and cursor; no per-item
        // change is worked out.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // isCurrentIndex is false for -1, so no row is highlighted while the cursor is unset.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * The row's own actions, after the listener's: play, pause, stop and restart as the list's
     * player state allows, and the download actions as the shared cache's record allows. The
     * group ids are those of Audio546367.onContextItemSelected; the item id is the position.
     */
    private void addRowActions(final ContextMenu menu, final int position) {
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        // The cache is looked up by file name each time a menu opens, so the entries reflect its
        // record at that moment; with no cache every track counts as not cached with status NONE.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        final boolean cached = cache != null && cache.isCached(item.uri);
        final CacheItem.CacheItemStatus status = cache != null && cache.hasItem(item.uri)
                ? cache.getStatus(item.uri) : CacheItem.CacheItemStatus.NONE;
        final boolean current = playlist.isCurrentIndex(position);
        // Preparing counts as playing, so a track that is still buffering offers Pause rather than
        // Play.
        final boolean playing = current && (playlist.playerState == AudioService.PlaybackState.Playing
                || playlist.playerState == AudioService.PlaybackState.Preparing);
        final boolean paused = current && playlist.playerState == AudioService.PlaybackState.Paused;

        // Example: the current row, player state Paused, track cached gives Play downloaded (15),
        // then Stop (17) and Restart (18); any row that is not current gets only Play or Play
        // downloaded here.
        if (!playing) {
            if (cached) {
                menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        // A queued or running download offers only Cancel; a finished one offers only Delete;
        // otherwise both Download and play and Download are offered.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            if (status == CacheItem.CacheItemStatus.QUEUED
                    || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;

        ViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being
                    // removed or before a data change is laid out; the listener receives that
                    // value unchanged.
                    clickListener.onTrackClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(final ContextMenu menu, final View view,
                                                final ContextMenu.ContextMenuInfo menuInfo) {
                    // Read once, so the listener and addRowActions see the same position;
                    // addRowActions adds nothing for an invalid one, since getItem returns null
                    // there.
                    final int position = getAdapterPosition();
                    menuListener.onCreateTrackContextMenu(menu, position);
                    addRowActions(menu, position);
                }
            });
        }
    }
}
