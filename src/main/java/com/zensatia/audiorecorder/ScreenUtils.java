package com.zensatia.audiorecorder;

import android.content.Context;

/**
 * Screen size in pixels, from the display metrics of the context's resources, so it follows the
 * current orientation.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
