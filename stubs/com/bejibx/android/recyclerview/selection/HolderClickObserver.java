// Stand-in for com.bejibx.android.recyclerview.selection.HolderClickObserver (bejibx
// recyclerview-selection, not served on Maven Central): clicks on a list row.
package com.bejibx.android.recyclerview.selection;

import android.support.v7.widget.RecyclerView;

public interface HolderClickObserver {
    void onHolderClick(RecyclerView.ViewHolder holder);

    /**
     * Returns true when the long click was handled.
     */
    boolean onHolderLongClick(RecyclerView.ViewHolder holder);
}
