package com.zensatia.dictaphone.sync

import com.zensatia.dictaphone.services.WearConnectService
import com.zensatia.wear.service.sync.SyncHelperContract

/** Keeps the account type the phone reports, for the watch's sync. */
class ServiceSyncHelper(private val service: WearConnectService) : SyncHelperContract {
    override fun setPremium(paid: Boolean, subscription: Boolean) {
        service.getSharedPreferences("wear_sync", 0).edit()
            .putBoolean("paid", paid)
            .putBoolean("subscription", subscription)
            .apply()
    }
}
