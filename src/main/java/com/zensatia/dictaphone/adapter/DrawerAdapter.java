/*
 * Feeds the watch navigation drawer from a list of DrawerItem, one page per entry, reading each
 * position's title and icon straight from the list the caller passed in.
 */
package com.zensatia.dictaphone.adapter;

import android.graphics.drawable.Drawable;

import androidx.wear.widget.drawer.WearableNavigationDrawerView;

import java.util.List;

/** The pages of the watch's navigation drawer, in order. */
public class DrawerAdapter extends WearableNavigationDrawerView.WearableNavigationDrawerAdapter {
    private final List<DrawerItem> items;

    public DrawerAdapter(List<DrawerItem> items) {
        this.items = items;
    }

    @Override
    public CharSequence getItemText(int pos) {
        return items.get(pos).title;
    }

    @Override
    public Drawable getItemDrawable(int pos) {
        return items.get(pos).icon;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
