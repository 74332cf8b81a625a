package com.zensatia.wear.service.db

import android.media.MediaMetadataRetriever
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import java.io.File
import java.util.Date

/** One recording of the watch, found by its file name (with extension). */
open class RecordEntity : RealmObject() {
    var name: String? = null
    var path: String? = null
    var created: Date? = null
    /** Length of the audio in ms. */
    var duration: Long = 0
    var description: String? = null
    var locationName: String? = null
    /** Progress of the last sync to the phone in percent; -1 after a failed one. */
    var syncedRemotePercent: Int = 0
    private val tags: RealmList<TagEntity> = RealmList()

    fun getTags(): RealmList<TagEntity> = tags

    fun updateSyncedRemotePercent(realm: Realm, percent: Int) {
        realm.executeTransaction { syncedRemotePercent = percent }
    }

    /** Stores this record, with the length of its file, once recording has stopped. */
    fun updateRecordingOnStop(realm: Realm) {
        realm.executeTransaction {
            duration = path?.let { readDuration(File(it)) } ?: 0
            it.copyToRealm(this)
        }
    }

    /** Removes the record and its recording. */
    fun delete() {
        val file = path?.let { File(it) }
        val realm = RealmProvider.getRealm()
        try {
            realm.executeTransaction { removeFromRealm() }
        } finally {
            realm.close()
        }
        file?.delete()
    }

    companion object {
        /** An unstored record of file, created at created. */
        @JvmStatic
        @JvmOverloads
        fun createFromFile(file: File, created: Date = Date(file.lastModified())): RecordEntity =
            RecordEntity().also {
                it.name = file.name
                it.path = file.absolutePath
                it.created = created
            }

        private fun readDuration(file: File): Long {
            val retriever = MediaMetadataRetriever()
            return try {
                retriever.setDataSource(file.absolutePath)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
            } catch (e: RuntimeException) {
                0
            } finally {
                retriever.release()
            }
        }
    }
}
