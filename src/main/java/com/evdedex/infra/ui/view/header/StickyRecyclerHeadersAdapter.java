package com.evdedex.infra.ui.view.header;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter that can create the ViewHolders that are used as headers in RecyclerView.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {

    /**
     * Get the id for the adapter position to which a sticky header
     * will be bound.
     *
     * @param position Adapter position to query
     * @return the id of the sticky header that will be attached at the
     * given adapter position.
     */
    public long getHeaderId(int position);

    /**
     * Create a ViewHolder for a sticky header.
     *
     * @param parent the sticky header's eventual parent in your {@link RecyclerView}.
     * @return A new ViewHolder that can be bound to a sticky header view.
     */
    public VH onCreateHeaderViewHolder(ViewGroup parent);

    /**
     * Bind an existing ViewHolder to represent the sticky header
     * for the given position.
     *
     * @param viewholder an existing ViewHolder that should be updated to represent
     *                   the sticky header for the given adapter position.
     * @param position   the adapter position for which a sticky header should be created.
     */
    public void onBindHeaderViewHolder(VH viewholder, int position);

    /**
     * @return The total number of items in this adapter.
     */
    public int getItemCount();
}
