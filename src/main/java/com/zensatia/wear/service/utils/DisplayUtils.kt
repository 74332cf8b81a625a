package com.zensatia.wear.service.utils

import android.app.Activity

/** Screen size in pixels; 0 without an activity. */
object DisplayUtils {
    fun getWidth(activity: Activity?): Int = activity?.resources?.displayMetrics?.widthPixels ?: 0

    fun getHeight(activity: Activity?): Int = activity?.resources?.displayMetrics?.heightPixels ?: 0
}
