package com.zensatia.wear.service.sync

/** One run of a sync; true when it went through. */
interface SyncTask {
    fun sync(): Boolean
}
