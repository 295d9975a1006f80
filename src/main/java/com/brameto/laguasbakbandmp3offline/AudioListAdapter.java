/*
 * Binds each track of a Playlist to a row inflated from the layout id given to the constructor.
 * Row clicks and context-menu requests go to the two listeners with the row's adapter position.
 * The adapter reads the playlist live, and setPlaylist swaps it and redraws every row.
 */
package com.brameto.laguasbakbandmp3offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Rows of a playlist: title and description, the current track in bold on the accent colour
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Accent colour with its alpha ANDed with 0x40, so an opaque accent of 0xFF3F51B5 becomes
     * 0x403F51B5.
     */
    private final int currentColor;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // An accent colour read once here does not follow later theme changes.
        this.currentColor = ThemeUtils.getColor(context, R.attr.colorAccent) & 0x40ffffff;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Null when no playlist is set, instead of throwing.
        return this.playlist != null ? this.playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, which keeps onBindViewHolder from being called while
        // playlist is null.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // Safe to dereference the playlist because getItemCount reports no rows without one.
        boolean current = this.playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // A null or empty description hides its view, so the title takes the row alone.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Colour 0 is fully transparent, which also clears a recycled row that showed the current
        // track before.
        holder.itemView.setBackgroundColor(current ? this.currentColor : 0);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.title);
            this.description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
            // removed, and that value is passed on as it is.
            AudioListAdapter.this.clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            AudioListAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
