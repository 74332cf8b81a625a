package com.zensatia.wear.service

/** The kind of device code runs on; this code is the watch's. */
enum class DeviceType {
    PHONE, WATCH;

    companion object {
        @JvmField
        val CURRENT_DEVICE = WATCH
    }
}
