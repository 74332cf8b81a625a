package com.zensatia.dictaphone.adapter;

import android.graphics.drawable.Drawable;

/** One page of the watch's navigation drawer. */
public class DrawerItem {
    public final String title;
    public final Drawable icon;

    public DrawerItem(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }
}
