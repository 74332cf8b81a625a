package com.zensatia.wear.service.utils

import java.io.File

object StorageInfo {
    /** Megabytes free where the recordings are kept (measured on the nearest existing folder). */
    fun getFreeSpace(): Long {
        var dir: File? = File(AppSettings.recordingsPath())
        while (dir != null && !dir.exists()) dir = dir.parentFile
        return (dir?.usableSpace ?: 0) / (1024 * 1024)
    }
}
