package com.zensatia.wear.service.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import com.google.android.gms.wearable.DataMap
import com.zensatia.audiorecorder.AppConstants
import com.zensatia.recorder.core.util.RecorderSettings
import java.io.File

/**
 * The watch's settings. What the recorder reads lives in RecorderSettings, so the recorder service
 * and the settings screen share it; the screen's own choices are kept in "wear_settings".
 * init(context) must run first (activities and services of the watch call it as they start).
 */
object AppSettings {
    internal lateinit var context: Context
        private set

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("wear_settings", Context.MODE_PRIVATE)

    private val recorder: RecorderSettings
        get() = RecorderSettings.getInstance(context)

    /** The folder the watch keeps its recordings (and its old database) in. */
    fun getWriteableFolderPath(): String =
        File(Environment.getExternalStorageDirectory(), "Dictaphone").absolutePath

    fun recordingsPath(): String = getWriteableFolderPath()

    /** Keep the drawer hidden while the recorder screen shows. */
    fun shouldHideDrawer(): Boolean = prefs.getBoolean("hide_drawer", true)

    /** Recordings get the watch's position, which needs the location permission. */
    fun needsLocation(): Boolean = prefs.getBoolean("location", false)

    fun setNeedsLocation(needs: Boolean) = prefs.edit().putBoolean("location", needs).apply()

    val isAutoSaveEnabled: Boolean
        get() = prefs.getBoolean("auto_save", true)

    fun isDeleteAfterSync(): Boolean = prefs.getBoolean("delete_after_sync", false)

    /** 0 HE-AAC, 1 LC-AAC, 2 WAV. */
    fun audioFormat(): Int = recorder.audioFormat

    fun setAudioFormat(format: Int) = recorder.setAudioFormat(format)

    /** The rate column of AppConstants.SAMPLE_RATE_TABLE kept for the current format. */
    fun sampleRateIndex(): Int = recorder.getSampleRateIndex(audioFormat())

    fun setSampleRateIndex(index: Int) = recorder.setSampleRateIndex(audioFormat(), index)

    fun sampleRate(): Int = AppConstants.SAMPLE_RATE_TABLE[audioFormat()][sampleRateIndex()]

    fun channels(): Int = if (recorder.isStereo) 2 else 1

    fun setStereo(stereo: Boolean) = recorder.setStereo(stereo)

    /** The bit rate of the current format, rate and channels, from the AppConstants tables. */
    fun bitrate(): Int {
        val table = if (channels() == 2) AppConstants.BITRATE_TABLE_2 else AppConstants.BITRATE_TABLE_1
        return table[audioFormat()][sampleRateIndex()]
    }

    /** 0 sync the finished recording, 1 keep it on the watch, 2 stream it while recording. */
    fun syncBehavior(): Int = recorder.syncBehavior

    fun setSyncBehavior(behavior: Int) = recorder.setSyncBehavior(behavior)

    /** Index into R.array.auto_stop_after_values; 0 never. */
    fun timeToStop(): Int = recorder.timeToStop

    fun setTimeToStop(option: Int) = recorder.setTimeToStop(option)

    fun recConfigFor(file: File): RecConfig = RecConfig(sampleRate(), channels(), bitrate())

    /** Takes the settings the phone puts as "/sendWearSettings". */
    fun readFromDataMap(dataMap: DataMap) {
        val format = dataMap.getInt("extra_recordings_audio_format")
        recorder.setAudioFormat(format)
        recorder.setStereo(dataMap.getBoolean("extra_recordings_is_stereo"))
        recorder.set16Bit(dataMap.getBoolean("extra_recordings_is_16_bit"))
        recorder.setSampleRateIndex(format, dataMap.getInt("extra_recordings_bitrate"))
        recorder.setGain(dataMap.getFloat("extra_gain"))
        recorder.setNoiseSuppressionEnabled(dataMap.getBoolean("extra_noize_suppression"))
        recorder.setEchoSuppressionEnabled(dataMap.getBoolean("extra_echo_suppression"))
        recorder.setTimeToStop(dataMap.getInt("extra_time_to_stop"))
        recorder.setSkipQuiet(dataMap.getBoolean("extra_skip_quiet"))
        recorder.setAlwaysInNotificationBar(dataMap.getBoolean("extra_always_in_notification_bar"))
        recorder.setIconToLeft(dataMap.getBoolean("extra_change_icon_to_left"))
        recorder.setAutoStartAfterRecord(dataMap.getBoolean("extra_auto_start_after_record"))
        recorder.setSyncBehavior(dataMap.getInt("extra_sync_behavior"))
        recorder.setNameTemplate(dataMap.getInt("extra_name_template"))
        recorder.setLanguage(dataMap.getString("extra_language"))
    }

    /** Puts the watch's settings under the keys of "/sendWearSettings". */
    fun writeToDataMap(dataMap: DataMap) {
        dataMap.putInt("extra_recordings_audio_format", recorder.audioFormat)
        dataMap.putBoolean("extra_recordings_is_stereo", recorder.isStereo)
        dataMap.putBoolean("extra_recordings_is_16_bit", recorder.is16Bit)
        dataMap.putInt("extra_recordings_bitrate", recorder.getSampleRateIndex(recorder.audioFormat))
        dataMap.putFloat("extra_gain", recorder.gain)
        dataMap.putBoolean("extra_noize_suppression", recorder.isNoiseSuppressionEnabled)
        dataMap.putBoolean("extra_echo_suppression", recorder.isEchoSuppressionEnabled)
        dataMap.putInt("extra_time_to_stop", recorder.timeToStop)
        dataMap.putBoolean("extra_skip_quiet", recorder.isSkipQuiet)
        dataMap.putBoolean("extra_always_in_notification_bar", recorder.isAlwaysInNotificationBar)
        dataMap.putBoolean("extra_change_icon_to_left", recorder.isIconToLeft)
        dataMap.putBoolean("extra_auto_start_after_record", recorder.isAutoStartAfterRecord)
        dataMap.putInt("extra_sync_behavior", recorder.syncBehavior)
        dataMap.putInt("extra_name_template", recorder.nameTemplate)
        recorder.language?.let { dataMap.putString("extra_language", it) }
    }
}
