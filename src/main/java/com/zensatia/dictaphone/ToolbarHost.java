package com.zensatia.dictaphone;

import android.support.v7.widget.Toolbar;

public interface ToolbarHost {

    public Toolbar getToolbar();

    public void setupToolbar();

    public void hideLoading();
}
