/*
 * Lists Photo items with their name and duration, and supports multi-select through
 * SelectionHelper. The helper wraps each holder and reports changes back to this adapter as its
 * observer. Entering selection mode shows the host's selection toolbar with a slide-in animation.
 * Each selection change updates the toolbar's count title, and when the count reaches zero the
 * adapter leaves selection mode. getSelectedPhotos maps the helper's selected positions back to
 * items.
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

import com.bejibx.android.recyclerview.selection.SelectionHelper;
import com.bejibx.android.recyclerview.selection.SelectionObserver;
import com.zensatia.audiorecorder.TimeFormatter;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.ToolbarHost;
import com.zensatia.dictaphone.db.realm.Photo;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Адаптер для списка аудиозаписей
 */
public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SelectionObserver {
    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * This adapter is registered as its observer in the constructor, so onSelectedChanged and
     * onSelectableChanged receive its callbacks.
     */
    private final SelectionHelper selection;
    private final ToolbarHost actionBarHost;
    /**
     * Starts as an empty list; getItemCount and getPhoto both read from it.
     */
    private RealmList<Photo> photos = new RealmList<>();

    public RecordAdapter(Activity activity, ToolbarHost host) {
        this.activity = activity;

        actionBarHost = host;
        selection = new SelectionHelper();
        selection.registerSelectionObserver(this);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Fills the R.string.str_selected format with the count, for example 3 selected items.
     */
    private void updateTitle(int selected) {
        actionBarHost.getSelectedToolbar().setTitle(activity.getString(R.string.str_selected, selected));
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(R.layout.row_audio_record, parent, false);
        RecordViewHolder vh = new RecordViewHolder(row);

        // Returns whatever wrapSelectable gives back; onBindViewHolder later casts the bound
        // holder to RecordViewHolder.
        return selection.wrapSelectable(vh);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RecordViewHolder h = (RecordViewHolder) holder;

        Photo photo = getPhoto(position);

        String name = photo.getName();

        h.nameText.setText(name);
        // Converts milliseconds to whole seconds before formatting, so 65 500 ms becomes 65.
        h.durationText.setText(TimeFormatter.formatDuration(photo.getMillisecondsFromStart() / 1000L));

        // Every row menu click reports itself handled by returning true and does nothing else.
        h.menuToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return true;
            }
        });

        ((Checkable) holder.itemView).setChecked(selection.isItemSelected(position));

        // Called after the checked state is set from the helper, for the same position.
        selection.bindHolder(h, position);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return false;
    }

    // изменение отметки элемента списка
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder holder, boolean checked) {
        ((Checkable) holder.itemView).setChecked(checked);
        // The count is read after this item's change, so unchecking the last item gives 0 and ends
        // selection mode.
        int selected = selection.getSelectedItemsCount();

        if (selected == 0) {
            clearSelection();
        }

        // The title is updated even when the count reaches 0.
        updateTitle(selected);
    }

    // вход в режим выбора и выход из него
    @Override
    public void onSelectableChanged(boolean selectionMode) {
        if (selectionMode) {
            actionBarHost.showSelectedToolbar();

            Toolbar actionBar = actionBarHost.getSelectedToolbar();

            updateTitle(0);

            // The toolbar starts transparent and 300 px up, then slides down and fades in over 200
            // ms.
            int count = actionBar.getChildCount();

            actionBar.setAlpha(0f);
            actionBar.setTranslationY(-300);

            actionBar.animate().setDuration(200).translationY(0).alpha(1);

            // Each child starts 300 px up and slides down after a 300 ms delay, once the bar's own
            // 200 ms slide is over.
            for (int i = 0; i < count; i++) {
                View view = actionBar.getChildAt(i);

                view.setTranslationY(-300);
                view.animate().setStartDelay(300).setDuration(200).translationY(0);
            }
        } else {
            // Leaving selection mode just hides the toolbar.
            actionBarHost.hideSelectedToolbar();
        }
    }

    public void clearSelection() {
        // The check makes repeat calls do nothing when selection mode is already off.
        if (selection.isSelectable()) {
            selection.setSelectable(false);
        }
    }

    public Photo getPhoto(int position) {
        // Returns null for any position outside 0 to size - 1.
        return position >= 0 && position < photos.size()? photos.get(position) : null;
    }

    /**
     * Follows the order of the helper's selected collection; an out-of-range position adds a null
     * entry.
     */
    public List<Photo> getSelectedPhotos() {
        List<Photo> list = new ArrayList<Photo>();
        Collection<Integer> positions = selection.getSelectedItems();

        for (int position: positions) {
            list.add(getPhoto(position));
        }

        return list;
    }

    /**
     * Inflates menu_row_play into the row's toolbar once, when the holder is created.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        private final Toolbar menuToolbar;
        private final TextView nameText;
        private final TextView durationText;


        public RecordViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.row_file_name);
            durationText = (TextView) view.findViewById(R.id.row_duration);
            menuToolbar = (Toolbar) view.findViewById(R.id.toolbar);
            menuToolbar.inflateMenu(R.menu.menu_row_play);
        }
    }
}
