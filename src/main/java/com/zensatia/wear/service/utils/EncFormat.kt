package com.zensatia.wear.service.utils

/** An audio format a recording can be kept in; index is the format index of the settings. */
data class EncFormat(val index: Int, val name: String, val mimeType: String, val extension: String)
