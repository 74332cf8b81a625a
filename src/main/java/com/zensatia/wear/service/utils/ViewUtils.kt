/*
 * Extensions that hide a view without keeping its space, or show it again.
 */
package com.zensatia.wear.service.utils

import android.view.View

fun View.hideView() {
    visibility = View.GONE
}

fun View.showView() {
    visibility = View.VISIBLE
}
