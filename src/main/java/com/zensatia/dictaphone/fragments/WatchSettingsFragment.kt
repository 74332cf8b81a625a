/*
 * Shows six watch settings as two-line rows (a title, then the current value) and moves each to
 * its next value on tap. The new value is stored through AppSettings, and then showSettings
 * redraws every row from the stored values. Format, rate, sync and auto-stop wrap around to their
 * first value after the last, and channels flips between mono and stereo. The location row only
 * toggles its flag and asks a host activity that implements SettingsListener to restart; it does
 * not redraw.
 */
package com.zensatia.dictaphone.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zensatia.audiorecorder.AppConstants
import com.zensatia.dictaphone.R
import com.zensatia.wear.service.utils.AppSettings
import com.zensatia.wear.service.utils.EncoderFactory

/**
 * The watch's settings screen: each row shows a setting and a tap moves it to its next value,
 * stored through AppSettings. Changing the location setting restarts the host, which asks for the
 * permission as it starts.
 */
class SettingsFragment : Fragment() {

    /**
     * Implemented by the host activity; a host without it gets no restart when the location flag
     * changes.
     */
    interface SettingsListener {
        fun restartActivity()
    }

    private lateinit var format: TextView
    private lateinit var rate: TextView
    private lateinit var channels: TextView
    private lateinit var sync: TextView
    private lateinit var autoStop: TextView
    private lateinit var location: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_watch_settings, container, false)
        format = view.findViewById(R.id.settingFormat)
        rate = view.findViewById(R.id.settingRate)
        channels = view.findViewById(R.id.settingChannels)
        sync = view.findViewById(R.id.settingSync)
        autoStop = view.findViewById(R.id.settingAutoStop)
        location = view.findViewById(R.id.settingLocation)

        format.setOnClickListener {
            val formats = EncoderFactory.getSupportedFormats().map { it.index }
            // Steps through the supported encoder indexes in their listed order; e.g. with
            // supported indexes [0, 2] and stored format 2, indexOf gives 1 and (1 + 1) % 2 picks
            // 0. A stored format missing from the list gives -1, so the first supported one is
            // picked.
            AppSettings.setAudioFormat(formats[(formats.indexOf(AppSettings.audioFormat()) + 1) % formats.size])
            showSettings()
        }
        rate.setOnClickListener {
            // The number of rates is the length of the first row of SAMPLE_RATE_TABLE; e.g. with 4
            // rates, index 3 wraps to 0.
            AppSettings.setSampleRateIndex((AppSettings.sampleRateIndex() + 1) % AppConstants.SAMPLE_RATE_TABLE[0].size)
            showSettings()
        }
        channels.setOnClickListener {
            // One channel (mono) becomes stereo; any other count becomes mono.
            AppSettings.setStereo(AppSettings.channels() == 1)
            showSettings()
        }
        sync.setOnClickListener {
            // The count of behaviors is the size of the string array that names them, so the index
            // stored here stays within the array showSettings reads.
            AppSettings.setSyncBehavior((AppSettings.syncBehavior() + 1) % resources.getStringArray(R.array.watch_sync_behaviors).size)
            showSettings()
        }
        autoStop.setOnClickListener {
            // Same wrap-around as sync, bounded by the auto-stop names array that showSettings
            // indexes.
            AppSettings.setTimeToStop((AppSettings.timeToStop() + 1) % resources.getStringArray(R.array.auto_stop_after_options).size)
            showSettings()
        }
        location.setOnClickListener {
            // Only the stored flag changes here; the row's text is refreshed by showSettings when
            // the view is created again.
            AppSettings.setNeedsLocation(!AppSettings.needsLocation())
            (activity as? SettingsListener)?.restartActivity()
        }
        showSettings()
        return view
    }

    /**
     * Reads every value from AppSettings on each call, so one call after any change keeps all rows
     * current. Format, sync and auto-stop are shown by indexing their name arrays with the stored
     * index.
     */
    private fun showSettings() {
        show(format, R.string.str_watch_format, resources.getStringArray(R.array.audio_encoder_names)[AppSettings.audioFormat()])
        // Shows the rate from AppSettings.sampleRate() through a formatted string, not from the
        // stored index.
        show(rate, R.string.str_watch_sample_rate, getString(R.string.str_watch_hz, AppSettings.sampleRate()))
        show(channels, R.string.str_watch_channels,
            getString(if (AppSettings.channels() == 2) R.string.str_watch_stereo else R.string.str_watch_mono))
        show(sync, R.string.str_watch_sync, resources.getStringArray(R.array.watch_sync_behaviors)[AppSettings.syncBehavior()])
        show(autoStop, R.string.str_watch_auto_stop, resources.getStringArray(R.array.auto_stop_after_options)[AppSettings.timeToStop()])
        show(location, R.string.str_watch_location,
            getString(if (AppSettings.needsLocation()) R.string.str_watch_on else R.string.str_watch_off))
    }

    private fun show(row: TextView, title: Int, value: String) {
        // Title and value share one TextView, split by a line break.
        row.text = getString(title) + "\n" + value
    }
}
