package com.zensatia.wear.service.db

import com.zensatia.wear.service.utils.AppSettings
import io.realm.Realm

/** The watch's database of RecordEntity/TagEntity, in the app's files folder. */
object RealmProvider {
    @JvmStatic
    fun getRealm(): Realm = Realm.getInstance(AppSettings.context, "wear_records.realm")
}
