package com.zensatia.wear.service.listeners

import com.zensatia.dictaphone.util.RecordFile

/** Told when the user picks a recording in the list. */
interface PlayerListener {
    fun onFileSelected(file: RecordFile)
}
