package com.zensatia.wear.service.utils

import com.zensatia.audiorecorder.AppConstants
import com.zensatia.recorder.core.util.CodecUtils
import com.zensatia.wear.service.DeviceType

/** The formats of the settings (0 HE-AAC, 1 LC-AAC, 2 WAV) and which a device can make. */
object EncoderFactory {
    private val FORMATS = listOf(
        EncFormat(0, "HE-AAC", "audio/mp4a-latm", ".m4a"),
        EncFormat(1, "LC-AAC", "audio/mp4a-latm", ".m4a"),
        EncFormat(2, "WAV", "audio/wav", ".wav")
    )

    /** The formats this watch can record into. */
    fun getSupportedFormats(): List<EncFormat> =
        CodecUtils.getFormats(AppSettings.context).map { FORMATS[it] }

    /**
     * The format whose bit rate at this rate and channel count is the given one (the phone can
     * make every format; the watch those it has encoders for); WAV when none matches.
     */
    fun resolve(device: DeviceType, sampleRate: Int, channels: Int, bitrate: Int): EncFormat {
        val candidates = if (device == DeviceType.PHONE) FORMATS else getSupportedFormats()
        val table = if (channels == 2) AppConstants.BITRATE_TABLE_2 else AppConstants.BITRATE_TABLE_1
        return candidates.firstOrNull { format ->
            AppConstants.SAMPLE_RATE_TABLE[format.index].indices.any {
                AppConstants.SAMPLE_RATE_TABLE[format.index][it] == sampleRate && table[format.index][it] == bitrate
            }
        } ?: FORMATS[2]
    }
}
