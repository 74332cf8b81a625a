package com.zensatia.wear.service.listeners

/** The screen hosting the recorder: hides its drawer once recording starts. */
interface RecorderListener {
    fun hideDrawer()
}
