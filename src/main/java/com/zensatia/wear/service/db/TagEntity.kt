/*
 * A tag stored in the watch's database, listed by each RecordEntity.
 */
package com.zensatia.wear.service.db

import io.realm.RealmObject

open class TagEntity : RealmObject() {
    var name: String? = null
}
