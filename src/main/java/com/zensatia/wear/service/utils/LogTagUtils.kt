package com.zensatia.wear.service.utils

object LogTagUtils {
    /** tag cut to at most max characters. */
    fun limitLength(tag: String, max: Int): String = if (tag.length > max) tag.substring(0, max) else tag
}
