/*
 * A ViewPager subclass with no behaviour of its own: both constructors pass their arguments
 * straight to ViewPager.
 */
package com.zensatia.dictaphone.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of a recording's photos.
 */
public class ImageViewPager extends ViewPager {
    public ImageViewPager(Context context) {
        super(context);
    }

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
