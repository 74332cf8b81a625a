// Stand-in for com.bejibx.android.recyclerview.selection.SelectionObserver (bejibx
// recyclerview-selection, not served on Maven Central): told about selection changes.
package com.bejibx.android.recyclerview.selection;

import android.support.v7.widget.RecyclerView;

public interface SelectionObserver {
    /**
     * A row was checked or unchecked.
     */
    void onSelectedChanged(RecyclerView.ViewHolder holder, boolean selected);

    /**
     * Selection mode was switched on or off.
     */
    void onSelectableChanged(boolean selectable);
}
