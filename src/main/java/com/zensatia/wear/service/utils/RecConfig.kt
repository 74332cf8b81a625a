package com.zensatia.wear.service.utils

/** How a recording is made: sample rate in Hz, channel count, bit rate in bit/s. */
data class RecConfig(val sampleRate: Int, val channels: Int, val bitrate: Int)
