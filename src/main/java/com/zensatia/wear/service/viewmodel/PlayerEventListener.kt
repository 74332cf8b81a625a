package com.zensatia.wear.service.viewmodel

import com.zensatia.dictaphone.util.RecordFile

/** What the recordings model reports about the recorder. */
interface PlayerEventListener {
    fun onRecordingSaved(file: RecordFile)
    fun onRecordingEnded()
}
