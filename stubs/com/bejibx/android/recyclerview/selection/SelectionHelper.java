// Stand-in for com.bejibx.android.recyclerview.selection.SelectionHelper (bejibx
// recyclerview-selection, not served on Maven Central): multi-selection of RecyclerView rows.
// A long click on a wrapped row switches selection mode on and checks that row; while selection
// mode is on, a click checks or unchecks the row. Leaving selection mode unchecks everything.
package com.bejibx.android.recyclerview.selection;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SelectionHelper {
    private final List<SelectionObserver> observers = new ArrayList<>();
    private final HashSet<Integer> selectedPositions = new HashSet<>();
    // wrapped holders and the position each was last bound to
    private final Map<RecyclerView.ViewHolder, Integer> holders = new HashMap<>();
    private boolean selectable;

    public void registerSelectionObserver(SelectionObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * Makes the holder's row take part in selection and returns the same holder.
     */
    public <H extends RecyclerView.ViewHolder> H wrapSelectable(final H holder) {
        holders.put(holder, RecyclerView.NO_POSITION);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectable) {
                    toggle(holder);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (positionOf(holder) == RecyclerView.NO_POSITION) {
                    return false;
                }
                if (!selectable) {
                    setSelectable(true);
                }
                toggle(holder);
                return true;
            }
        });
        return holder;
    }

    /**
     * Records the position the holder now shows; call it from onBindViewHolder.
     */
    public void bindHolder(RecyclerView.ViewHolder holder, int position) {
        holders.put(holder, position);
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        if (this.selectable == selectable) {
            return;
        }
        this.selectable = selectable;
        HashSet<Integer> cleared = new HashSet<>();
        if (!selectable) {
            cleared.addAll(selectedPositions);
            selectedPositions.clear();
        }
        for (SelectionObserver observer : new ArrayList<>(observers)) {
            observer.onSelectableChanged(selectable);
        }
        if (cleared.isEmpty()) {
            return;
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(holders.keySet())) {
            if (cleared.contains(positionOf(holder))) {
                notifySelectedChanged(holder, false);
            }
        }
    }

    public boolean isItemSelected(int position) {
        return selectedPositions.contains(position);
    }

    public int getSelectedItemsCount() {
        return selectedPositions.size();
    }

    /**
     * A copy of the checked positions.
     */
    public HashSet<Integer> getSelectedItems() {
        return new HashSet<>(selectedPositions);
    }

    private void toggle(RecyclerView.ViewHolder holder) {
        int position = positionOf(holder);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        boolean selected = !selectedPositions.remove(position);
        if (selected) {
            selectedPositions.add(position);
        }
        notifySelectedChanged(holder, selected);
    }

    private int positionOf(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            Integer bound = holders.get(holder);
            position = bound == null ? RecyclerView.NO_POSITION : bound;
        }
        return position;
    }

    private void notifySelectedChanged(RecyclerView.ViewHolder holder, boolean selected) {
        for (SelectionObserver observer : new ArrayList<>(observers)) {
            observer.onSelectedChanged(holder, selected);
        }
    }
}
