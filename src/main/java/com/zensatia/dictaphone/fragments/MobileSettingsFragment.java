/*
 * Implements the phone-storage variant of the recorder settings screen: each setter writes one
 * value into the inherited settings store and logs an analytics event, and each getter reads a
 * value back. Sample rates and per-minute sizes come from the AppConstants tables, indexed first
 * by format and then by the frequency index stored for that format. Format 2 is the only format
 * sized from raw sample rate, bit depth and channel count. It is also the only one that
 * applySettings checks against the device's supported capture formats before the size labels are
 * refreshed.
 */
package com.zensatia.dictaphone.fragments;

import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.AudioFormat;
import com.zensatia.audiorecorder.FileUtils;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.audiorecorder.WavUtils;

import java.util.List;

public class MobileSettingsFragment extends RecorderSettingsFragment {
    @Override
    int getFrequency() {
        // The index is looked up by format, so each format's choice is read separately; an index
        // outside that format's table row throws ArrayIndexOutOfBoundsException.
        int format = getFormat();
        int sampleRateIndex = settings.getBitrate(format);
        return AppConstants.SAMPLE_RATE_TABLE[format][sampleRateIndex];
    }

    @Override
    boolean setGain(float gain) {
        settings.setGain(gain);
        // The analytics value is the gain truncated to an int, so 2.7 is sent as 2, while the
        // stored setting keeps the float.
        AnalyticsTracker.getInstance(getActivity()).sendEventWithValue("Mobile settings", "set gain", null, (int) gain);
        return true;
    }

    @Override
    boolean setAudioFormat(int format) {
        boolean change = true;
        // Short-circuit evaluation means format 2 is accepted without calling checkPaid. Any other
        // format is stored only when checkPaid returns true; otherwise nothing is stored or
        // tracked and false is returned.
        if (format == 2 || checkPaid()) {
            Logger.debug("checkPaid setAudioFormat");
            AnalyticsTracker.getInstance(getActivity()).sendEvent("Mobile settings", "set audio format", format + "");
            settings.setAudioFormat(format);
        } else {
            change = false;
        }
        return change;
    }

    @Override
    boolean setFrequency(int format, int frequencyIndex) {
        settings.setBitrate(format, frequencyIndex);
        AnalyticsTracker.getInstance(getActivity()).sendEvent("Mobile settings", "set frequency", frequencyIndex + "");
        return true;
    }

    @Override
    boolean setStereo(boolean stereo) {
        AnalyticsTracker.getInstance(getActivity()).sendEvent("Mobile settings", "check stereo", stereo + "");
        settings.setStereo(stereo);
        return true;
    }

    @Override
    float getAvailableMinutes(int format, int frequencyIndex) {
        // Free space in MB divided by the MB one minute takes; for example, 1000 MB at about 5.05
        // MB per minute gives roughly 198 minutes.
        return FileUtils.getAvailableSpaceMb() / getMbPerMinute(format, frequencyIndex);
    }

    @Override
    int getGain() {
        // Truncates the stored float gain, so 2.7 is reported as 2.
        return (int) settings.getGain();
    }

    @Override
    boolean setNoiseSuppression(boolean enabled) {
        AnalyticsTracker.getInstance(getActivity()).sendEvent("Mobile settings", "noize supression", enabled + "");
        settings.setNoiseSuppression(enabled);
        return true;
    }

    @Override
    float getMbPerMinute(int format, int frequencyIndex) {
        int freq = AppConstants.SAMPLE_RATE_TABLE[format][frequencyIndex];
        int channels = settings.isStereo() ? 2 : 1;

        if (format == 2) {
            int bitDepth = settings.is16Bit() ? 16 : 8;
            // Converts bits per second to MB per minute. At 44100 Hz, 16 bit, mono, that is 705600
            // bits/s, /1024/1024/8 ≈ 0.0841 MB/s, ×60 ≈ 5.05 MB. The int product is formed first
            // and only becomes float at the division by 1024.0f.
            return ((freq * bitDepth * channels) / 1024.0f / 1024 / 8) * 60;
        } else {
            // Other formats use a table entry instead of a computed rate; a stereo setting picks
            // BITRATE_TABLE_2 and mono picks BITRATE_TABLE_1.
            float mbPerMinute = channels == 1 ? AppConstants.BITRATE_TABLE_1[format][frequencyIndex] : AppConstants.BITRATE_TABLE_2[format][frequencyIndex];
            // A table entry of 128000 gives 128000/1000/8/1024 = 0.015625, times 60 = 0.9375 per
            // minute.
            return ((mbPerMinute / 1000) / 8 / 1024) * 60;
        }
    }

    @Override
    boolean isStereoSupported() {
        return true;
    }

    @Override
    boolean setEchoSuppression(boolean enabled) {
        AnalyticsTracker.getInstance(getActivity()).sendEvent("Mobile settings", "echo supression", enabled + "");
        settings.setEchoSuppression(enabled);
        return true;
    }

    @Override
    boolean isStereoEnabled() {
        return settings.isStereo();
    }

    @Override
    boolean setSkipQuiet(boolean enabled) {
        AnalyticsTracker.getInstance(getActivity()).sendEvent("Mobile settings", "skip quiet", enabled + "");
        settings.setSkipQuiet(enabled);
        return true;
    }

    @Override
    boolean isNoiseSuppressed() {
        return settings.isNoiseSuppression();
    }

    @Override
    boolean isEchoSuppressed() {
        return settings.isEchoSuppression();
    }

    @Override
    boolean isSkipQuiet() {
        return settings.isSkipQuiet();
    }

    @Override
    int getFormat() {
        return settings.getAudioFormat();
    }

    @Override
    List<AudioFormat> getSupportedOptions() {
        return WavUtils.listSupportedFormats();
    }

    @Override
    protected boolean supportsFormatSelection() {
        return true;
    }

    @Override
    void applySettings() {
        int format = settings.getAudioFormat();
        // Only format 2 is validated; other formats go straight to refreshing the labels.
        if (format == 2) {
            List<AudioFormat> formats = WavUtils.listSupportedFormats();
            boolean formatValid = false;
            int sampleIndex = settings.getBitrate(format);
            int sampleRate = AppConstants.SAMPLE_RATE_TABLE[format][sampleIndex];
            // channel config: 12 - stereo, 16 - mono; encoding: 2 - 16 bit, 3 - 8 bit
            int channelConfig = settings.isStereo() ? android.media.AudioFormat.CHANNEL_IN_STEREO : android.media.AudioFormat.CHANNEL_IN_MONO;
            int encoding = settings.is16Bit() ? android.media.AudioFormat.ENCODING_PCM_16BIT : android.media.AudioFormat.ENCODING_PCM_8BIT;
            // The loop keeps scanning after a match, and formatValid only ever turns true. A
            // mismatch merely sends an analytics event and leaves the stored settings as they are.
            for (AudioFormat supported : formats) {
                if (supported.sampleRate == sampleRate && supported.channelConfig == channelConfig && supported.encoding == encoding) {
                    formatValid = true;
                }
            }
            if (!formatValid) {
                AnalyticsTracker.getInstance(getActivity())
                        .sendEvent("Mobile settings", "invalid format", encoding + "/" + channelConfig + "/" + sampleRate);
            }
        }
        // Runs for every format, so the size labels always reflect the current settings.
        refreshSizeLabels();
    }
}
