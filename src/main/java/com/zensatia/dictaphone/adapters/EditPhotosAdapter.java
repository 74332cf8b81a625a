/*
 * Shows photos as a selectable RecyclerView list, where each row has a name, the time from the
 * start, and its own toolbar menu. Each holder is wrapped by SelectionHelper, which tracks the
 * checked positions. The adapter observes that helper to tick rows and to keep a separate
 * selection toolbar's title showing the selected count. Entering selectable mode slides and fades
 * that toolbar in. Dropping to zero selected items turns selectable mode off. getSelectedItems
 * maps the selected positions back to Photo objects through getItem.
 */
package com.zensatia.dictaphone.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.bejibx.android.recyclerview.selection.HolderClickObserver;
import com.bejibx.android.recyclerview.selection.SelectionHelper;
import com.bejibx.android.recyclerview.selection.SelectionObserver;
import com.zensatia.dictaphone.ISelectedToolbar;
import com.zensatia.dictaphone.db.realm.Photo;
import com.zensatia.wear.service.R;
import com.zensatia.wear.service.utils.TimerFormat;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class EditPhotosAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> implements HolderClickObserver,
        SelectionObserver {

    // Member variables.
    private final Activity mActivity;
    /**
     * Starts empty, so getItemCount returns 0 and getItem returns null for every position until it
     * holds photos.
     */
    private RealmList<Photo> mList = new RealmList<>();
    private final SelectionHelper mSelectionHelper;
    private final LayoutInflater mInflater;

    public static class PhotoHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView duration;
        private final Toolbar toolbar;

        public PhotoHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.mime_type);
            duration = (TextView) view.findViewById(R.id.duration);
            toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            toolbar.inflateMenu(R.menu.menu_photo_edit);
        }

    }

    /**
     * Toolbar supplied by the host, shown while selectable mode is on; its title carries the
     * selected count.
     */
    private final ISelectedToolbar selectedToolbar;
    public EditPhotosAdapter(Activity context, ISelectedToolbar selectedToolbar) {
        mActivity = context;
        this.selectedToolbar = selectedToolbar;
        mSelectionHelper = new SelectionHelper();
        // Registering here routes the helper's selection and selectable-mode changes to
        // onSelectedChanged and onSelectableChanged.
        mSelectionHelper.registerSelectionObserver(this);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_photo_full, parent, false);
        // The helper wraps each new holder so that it can track and bind selection state for it.
        RecyclerView.ViewHolder vh = mSelectionHelper.wrapSelectable(new PhotoHolder(view));
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoHolder holderRecord = ((PhotoHolder) holder);
        Photo item = getItem(position);

        String name = item.getName();
        holderRecord.name.setText(name);
        // Milliseconds are divided by 1000 before formatting, so 65432 ms becomes 65 seconds and
        // the remainder is dropped.
        holderRecord.duration.setText(TimerFormat.getTimeString(item.getMillisecondsFromStart() / 1000L));

        holderRecord.toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return true;
                    }
                });
        // The row layout's root view must implement Checkable, or this cast throws
        // ClassCastException.
        Checkable view = (Checkable) holder.itemView;
        // Check state is reapplied on every bind because a recycled view still carries the
        // previous row's state.
        boolean isChecked = mSelectionHelper.isItemSelected(position);
        view.setChecked(isChecked);
        mSelectionHelper.bindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onHolderClick(RecyclerView.ViewHolder holder) {

    }

    @Override
    public boolean onHolderLongClick(RecyclerView.ViewHolder holder) {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder holder,
                                  boolean selected) {
        ((Checkable) holder.itemView).setChecked(selected);
        // When the last item is deselected, selectable mode is switched off rather than left open
        // with nothing chosen.
        int selectedCount = mSelectionHelper.getSelectedItemsCount();
        if (selectedCount == 0)
            clearSelection();
        setTitleSelectedCount(selectedCount);
    }

    @Override
    public void onSelectableChanged(boolean selectable) {
        if (selectable) {
            selectedToolbar.showSelectedToolbar();
            Toolbar toolbar = selectedToolbar.getSelectedToolbar();
            // Title is reset to zero as selectable mode opens, before any item is picked.
            setTitleSelectedCount(0);
            int noOfChild = toolbar.getChildCount();
            // The toolbar starts transparent and 300 px above its place, then slides and fades in
            // over 200 ms.
            toolbar.setAlpha(0.0f);
            toolbar.setTranslationY(-300.0f);
            toolbar.animate()
                    .setDuration(200)
                    .translationY(0)
                    .alpha(1);

            // Each child slides down on its own after a 300 ms delay, so the children move only
            // once the toolbar has settled.
            for (int i = 0; i < noOfChild; ++i) {
                View childView = toolbar.getChildAt(i);
                childView.setTranslationY(-300.0f);
                childView.animate()
                        .setStartDelay(300)
                        .setDuration(200)
                        .translationY(0);
            }
        } else {
            selectedToolbar.hideSelectedToolbar();
        }
    }

    private void setTitleSelectedCount(int count) {
        selectedToolbar.getSelectedToolbar().setTitle(mActivity.getString(R.string.str_selected, count));
    }

    public void clearSelection() {
        // Only switches the helper off if it is currently selectable.
        if (mSelectionHelper.isSelectable()) {
            mSelectionHelper.setSelectable(false);
        }
    }

    public List<Photo> getSelectedItems() {
        List<Photo> items = new ArrayList<>();
        // Positions come from a HashSet, so the returned photos are not guaranteed to be in list
        // order.
        HashSet<Integer> selectedPositions = mSelectionHelper.getSelectedItems();
        for (Integer position : selectedPositions) {
            items.add(getItem(position));
        }
        return items;
    }

    /**
     * Returns item matching to position
     */
    public Photo getItem(int position) {
        // Out-of-range positions return null instead of throwing; getSelectedItems adds such a
        // null to its list unchanged.
        if (position < 0 || position >= mList.size())
            return null;
        return mList.get(position);
    }
}
