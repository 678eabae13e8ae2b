/*
 * Binds a Playlist to RecyclerView rows. Each Holder sends taps and long presses back to its
 * adapter. The adapter reports taps by adapter position and builds context menus from the row's
 * item, its cache entry and the playlist's playback state. The row mark and the menu groups both
 * derive current and playing from isPlayable and playbackState in the same way. setPlaylist swaps
 * the data and redraws every row.
 */
package com.lorrerel.fahd_arif2020;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's playlist: title, description and a state mark (play or pause on the current
 * track, else the cache state). Reports taps, and builds a row's context menu from the screen's
 * items followed by the cache and playback groups 11 to 19.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Holder> {

    interface TrackClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateContextMenuItem(ContextMenu menu, int position);
    }

    // Every screen activates the cache under this name.
    private static final String CACHE_KEY = "audio_cache.dat";

    private final Context context;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * playlist is the only non-final field; with null the item count is 0, so no row is bound.
     */
    private Playlist playlist;
    private final int rowLayoutResId;

    TrackListAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
                     Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the old and new playlists are not
        // compared.
        notifyDataSetChanged();
    }

    /** The item at position, or null with no playlist or an invalid position. */
    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        return new Holder(view, this);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Binding needs a playlist; getItemCount is 0 without one, so this line is not reached
        // then.
        AudioItem item = playlist.getItem(position);
        // The current row stands out even when stopped.
        boolean current = playlist.isPlayable(position);
        AudioService.PlaybackState state = playlist.playbackState;

        holder.title.setText(TextUtils.isEmpty(item.title) ? context.getString(R.string.track_has_no_title) : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        // The mark's priority is play while the current track is playing or preparing, pause while
        // it is paused, and otherwise the cache state; a stopped current track falls through to
        // the cache mark.
        int icon = 0;
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
            icon = android.R.drawable.ic_media_play;
        } else if (current && state == AudioService.PlaybackState.Paused) {
            icon = android.R.drawable.ic_media_pause;
        } else {
            CacheItem ci = getCacheItem(item);
            // A queued or running download outranks a pinned file, and an idle, unpinned entry
            // shows no mark.
            if (ci.state == CacheItem.CacheState.QUEUED || ci.state == CacheItem.CacheState.DOWNLOADING) {
                icon = android.R.drawable.stat_sys_download;
            } else if (ci.pinned) {
                icon = android.R.drawable.stat_sys_download_done;
            }
        }
        // Holders are reused, so visibility is set in both branches; otherwise a recycled row
        // would keep the previous item's mark.
        if (icon != 0) {
            holder.stateIcon.setImageResource(icon);
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else {
            holder.stateIcon.setVisibility(View.GONE);
        }
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_KEY);
        return (map != null) ? map.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * The screen's items first, then each of groups 11 to 19 only when its handler can act. The
     * item id is the position, which every handler reads back.
     */
    private void createContextMenu(ContextMenu menu, int position) {
        // The screen's own items are added even for an invalid position, before the null check
        // that stops the shared groups.
        menuListener.onCreateContextMenuItem(menu, position);
        AudioItem item = getItem(position);
        // getAdapterPosition can give -1 for a row being removed, and getItem then returns null,
        // so only the screen's items appear.
        if (item == null) return;

        CacheItem ci = getCacheItem(item);
        boolean live = item.source.isLiveStream();
        boolean current = playlist.isPlayable(position);
        AudioService.PlaybackState state = playlist.playbackState;
        boolean downloading = ci.state == CacheItem.CacheState.QUEUED || ci.state == CacheItem.CacheState.DOWNLOADING;
        boolean playing = current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing);

        // Download needs an item that is downloadable, not live, not pinned and not downloading,
        // and both network policies must allow it; groups 11 and 12 always appear together.
        if (item.isDownloadable() && !live && !ci.pinned && !downloading
                && NetworkPolicy.isDownloadAllowed() && NetworkPolicy.isCacheAllowed()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play is offered unless the current track is playing or preparing; live items get group
        // 15 and others group 14, so the handler can tell them apart.
        if (!playing) {
            menu.add(live ? 15 : 14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        // Stop appears for the current track in every state except Stopped, Preparing included.
        if (current && state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Seeking does nothing on a live stream.
        if (!live && ((current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused))
                || ci.progress > 0)) {
            // Reset position appears for a non-live item that is current and playing or paused, or
            // that has any progress above 0; so a stopped track with saved progress still gets it.
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        // Deleting the cached file needs the cache policy but not the download policy.
        if (ci.pinned && NetworkPolicy.isCacheAllowed()) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
        }
    }

    /**
     * Holder keeps its adapter to reach the listeners and createContextMenu; it registers itself
     * once and reads the position when the event happens, so the position stays correct after rows
     * move.
     */
    static class Holder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView stateIcon;
        private final TrackListAdapter adapter;

        Holder(View itemView, TrackListAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            stateIcon = itemView.findViewById(R.id.row_state_icon);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // While the row is being removed, the position can be RecyclerView.NO_POSITION (-1),
            // and the click listener receives it unchanged.
            adapter.clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            adapter.createContextMenu(menu, getAdapterPosition());
        }
    }
}
