/*
 * Holds the watch's recording list and playback pick in LiveData and turns local recorder
 * broadcasts into listener calls. The receiver registered in init hears stop, cancel and sync-fail
 * actions. A stop that names a file gets a Realm record for that file if it has none, then emits a
 * saved event; every other case emits an ended event. The tag filter, onActive and deleteRecording
 * all end in refresh, which is the only writer of the list. The receiver stays registered until
 * onCleared.
 */
package com.zensatia.wear.service.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zensatia.dictaphone.util.RecordFile
import com.zensatia.wear.service.db.RealmProvider
import com.zensatia.wear.service.db.RecordEntity
import com.zensatia.wear.service.utils.AppSettings
import java.io.File

/**
 * The watch's recordings: the list of the recordings folder (only those with the selected tag when
 * one is selected), the recording picked for playback, and the recorder's saved/ended events.
 */
class RecordingVM(application: Application) : AndroidViewModel(application) {

    private val playFileData = MutableLiveData<RecordFile?>()
    val playFile: LiveData<RecordFile?> get() = playFileData

    private val recordsData = MutableLiveData<List<RecordFile>>(emptyList())
    val records: LiveData<List<RecordFile>> get() = recordsData

    /**
     * Holds a function instead of an event value, so each observer applies it to whatever listener
     * it has; as LiveData it keeps the last event, which a newly attached observer receives again.
     */
    private val state = MutableLiveData<(PlayerEventListener) -> Unit>()
    /**
     * Null means no tag filter.
     */
    private var tag: String? = null

    private val recorderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val path = intent.getStringExtra("fileName")
            // A stop broadcast without a file name falls through to the else branch and is
            // reported as an ended recording, the same as a cancel or a sync failure.
            if (intent.action == "com.zensatia.dictaphone.ACTION_STOP_REC" && path != null) {
                val file = RecordFile(path)
                keepRecord(file)
                state.value = { it.onRecordingSaved(file) }
            } else {
                state.value = { it.onRecordingEnded() }
            }
        }
    }

    /** Gives a new recording its record, which its info screen and its sync look up by name. */
    private fun keepRecord(file: RecordFile) {
        val realm = RealmProvider.getRealm()
        try {
            // The lookup by name means a repeated stop broadcast for the same file adds no second
            // record.
            if (realm.where(RecordEntity::class.java).equalTo("name", file.name).findFirst() == null) {
                RecordEntity.createFromFile(file).updateRecordingOnStop(realm)
            }
        } finally {
            // Each database helper here opens its own Realm instance and closes it in finally, so
            // the instance is released even when the query or write throws.
            realm.close()
        }
    }

    init {
        AppSettings.init(application)
        LocalBroadcastManager.getInstance(application).registerReceiver(recorderReceiver, IntentFilter().apply {
            addAction("com.zensatia.dictaphone.ACTION_STOP_REC")
            addAction("com.zensatia.dictaphone.ACTION_CANCEL_REC")
            addAction("com.zensatia.dictaphone.ACTION_SYNC_FAIL")
        })
    }

    override fun onCleared() {
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(recorderReceiver)
    }

    /** Each emitted function calls the listener it is given with one recorder event. */
    fun stateLiveData(): LiveData<(PlayerEventListener) -> Unit> = state

    /** Reads the recordings folder again, newest first. */
    fun refresh() {
        // listFiles gives null when the folder is missing or unreadable; the elvis turns that into
        // an empty list rather than a crash.
        val files = File(AppSettings.recordingsPath()).listFiles { f -> f.isFile && isRecording(f.name) }
            ?: emptyArray()
        // With a tag that no record carries this is an empty set, so the list comes out empty
        // rather than unfiltered.
        val tagged = tag?.let { taggedNames(it) }
        // For example, a.wav modified at 10 and b.m4a modified at 20 come out as [b.m4a, a.wav].
        recordsData.value = files
            .filter { tagged == null || it.name in tagged }
            .sortedByDescending { it.lastModified() }
            .map { RecordFile(it.path) }
    }

    /**
     * The match ignores case, so "Talk.WAV" counts while "notes.txt" does not.
     */
    private fun isRecording(name: String) =
        name.endsWith(".wav", true) || name.endsWith(".m4a", true)

    private fun taggedNames(tag: String): Set<String> {
        val realm = RealmProvider.getRealm()
        try {
            // The "tags.name" path matches records through their linked tags; records whose name
            // is null are dropped from the set.
            return realm.where(RecordEntity::class.java).equalTo("tags.name", tag).findAll()
                .mapNotNull { it.name }.toSet()
        } finally {
            realm.close()
        }
    }

    fun selectFile(file: RecordFile) {
        playFileData.value = file
    }

    /**
     * Passing null clears the filter, and the list is rebuilt at once.
     */
    fun selectTag(tag: String?) {
        this.tag = tag
        refresh()
    }

    /** The screen came to the front: the folder may have changed. */
    fun onActive() {
        refresh()
    }

    fun deleteRecording(file: RecordFile?) {
        if (file == null) return
        val realm = RealmProvider.getRealm()
        try {
            // The record goes in its own transaction before the file is deleted; a file with no
            // record is still deleted.
            realm.where(RecordEntity::class.java).equalTo("name", file.name).findFirst()?.let { record ->
                realm.executeTransaction { record.removeFromRealm() }
            }
        } finally {
            realm.close()
        }
        file.delete()
        // Clears the playback pick only when it was the deleted file, so playFile never keeps
        // pointing at a removed recording.
        if (playFileData.value == file) playFileData.value = null
        refresh()
    }
}
