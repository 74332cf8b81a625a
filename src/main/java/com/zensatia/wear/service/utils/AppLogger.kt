package com.zensatia.wear.service.utils

import android.util.Log

/** The watch's log, under the tag "Dictaphone"; d() writes only when the level allows debug. */
object AppLogger {
    private const val TAG = "Dictaphone"

    fun getLogLevel(): Int = Log.INFO

    fun d(message: String) {
        if (getLogLevel() <= Log.DEBUG) Log.d(TAG, message)
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }
}
