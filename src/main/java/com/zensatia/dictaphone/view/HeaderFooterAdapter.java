/*
 * Wraps a RecyclerView adapter so an optional header sits before the items and an optional footer
 * after them. Subclasses supply the items through the basic-item methods, using item indexes that
 * start at zero. Adapter positions shift by one when a header exists. View types are encoded so
 * that header, footer and item types never collide: getItemViewType produces the code and
 * onCreateViewHolder decodes it.
 */
package com.zensatia.dictaphone.view;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class HeaderFooterAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    @Override
    public int getItemCount() {
        int count = getBasicItemCount();
        // add one for header if needed
        if (hasHeader()) {
            count++;
        }

        // add one for footer if needed
        if (hasFooter()) {
            count++;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with a header, a footer and three items: the count is 5, position 0 is the
        // header, positions 1 to 3 map to items 0 to 2, and position 4 is the footer.
        if (position == 0 && hasHeader()) {
            return Integer.MIN_VALUE;
        } else if (position - (hasHeader() ? 1 : 0) == getBasicItemCount() && hasFooter()) {
            return -Integer.MAX_VALUE;
        } else {
            if (getBasicItemType(position - (hasHeader() ? 1 : 0)) >= Integer.MAX_VALUE - 2) {
                new IllegalStateException("HeaderRecyclerViewAdapter offsets your BasicItemType by 2.");
            }
            // getBasicItemType receives the item's own index, as onBindItemViewHolder does.
            return getBasicItemType(position - (hasHeader() ? 1 : 0)) + 2;
        }
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == Integer.MIN_VALUE) {
            return onCreateHeaderViewHolder(parent, viewType);
        } else if (viewType == -Integer.MAX_VALUE) {
            return onCreateFooterViewHolder(parent, viewType);
        } else {
            // Removes the +2 added in getItemViewType, so the subclass sees its own type.
            return onCreateItemViewHolder(parent, viewType - 2);
        }
    }

    @Override
    public void onBindViewHolder(T v, int position) {
        // Checks the holder's type as well as its position, so a holder created for an item is
        // bound as an item even at a position that alone would match the header or footer slot.
        if (position == 0 && v.getItemViewType() == Integer.MIN_VALUE) {
            onBindHeaderViewHolder(v, position);
        } else if (position - (hasHeader() ? 1 : 0) == getBasicItemCount() && v.getItemViewType() == -Integer.MAX_VALUE) {
            onBindFooterViewHolder(v, position);
        } else {
            onBindItemViewHolder(v, position - (hasHeader() ? 1 : 0));
        }
    }

    public abstract T onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder v, int position);

    public abstract T onCreateFooterViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindFooterViewHolder(RecyclerView.ViewHolder v, int position);

    public abstract T onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder v, int position);

    public abstract int getBasicItemType(int position);

    public abstract boolean hasHeader();

    public abstract boolean hasFooter();

    public abstract int getBasicItemCount();
}
