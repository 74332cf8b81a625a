package com.zensatia.dictaphone.ids;

import com.zensatia.dictaphone.R;

/** Views of the watch's main screen that its code finds by id. */
public final class ViewId {
    public static final int navigationDrawer = R.id.navigationDrawer;
    public static final int recButton = R.id.recButton;

    private ViewId() {
    }
}
