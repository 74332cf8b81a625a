package com.zensatia.wear.service.sync

/** What a sync service needs to know from the phone. */
interface SyncHelperContract {
    fun setPremium(paid: Boolean, subscription: Boolean)
}
