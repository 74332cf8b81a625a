/*
 * Lets callers get, hide and show the host's selected toolbar.
 */
package com.zensatia.dictaphone;

import android.support.v7.widget.Toolbar;

public interface ToolbarHost {

    public Toolbar getSelectedToolbar();

    public void hideSelectedToolbar();

    public void showSelectedToolbar();
}
