/*
 * Stores the wearable's recording options through the wear-specific AppSettings getters and
 * setters and estimates file size from the sample rate and bitrate tables. The format setter skips
 * the purchase check for format 2 and setStereo never makes it. Every other setter calls checkPaid
 * first and sends an analytics event only when the change is saved. applySettings hands work to
 * AppSettings.prepare with this object as the Completable, and finish starts PhoneRecorderService
 * with the set-wear-settings action and then refreshes the size labels. Stereo is reported
 * unsupported, so its row is hidden.
 */
package com.zensatia.dictaphone.fragments;

import android.content.Intent;

import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.AudioFormat;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.dictaphone.PhoneRecorderService;
import com.zensatia.recorder.Completable;

import java.util.List;

public class WearSettingsFragment extends RecorderSettingsFragment implements Completable {
    @Override
    boolean setAudioFormat(int audioFormat) {
        // Format 2 is saved without a purchase check; any other format needs checkPaid to return
        // true.
        if (audioFormat == 2 || checkPaid()) {
            Logger.debug("checkPaid setAudioFormat");

            settings.setWearAudioFormat(audioFormat);
            AnalyticsTracker.getInstance(getActivity()).sendEvent("Wear settings", "set audio format", "" + audioFormat);

            return true;
        } else {
            return false;
        }
    }

    @Override
    int getFrequency() {
        // The stored value per format is a column index, turned into a rate through
        // SAMPLE_RATE_TABLE.
        int audioFormat = settings.getWearAudioFormat();
        int frequencyIndex = settings.getWearBitrate(audioFormat);
        return AppConstants.SAMPLE_RATE_TABLE[audioFormat][frequencyIndex];
    }

    @Override
    boolean setFrequency(int audioFormat, int frequencyIndex) {
        if (checkPaid()) {
            settings.setWearBitrate(audioFormat, frequencyIndex);
            AnalyticsTracker.getInstance(getActivity()).sendEvent("Wear settings", "set frequency", "" + frequencyIndex);

            return true;
        } else {
            return false;
        }
    }

    @Override
    boolean setStereo(boolean checked) {
        // Nothing is saved; with isStereoSupported false the stereo control is hidden and no
        // listener calls this.
        return true;
    }

    @Override
    boolean setGain(float gain) {
        if (checkPaid()) {
            settings.setWearGain(gain);
            AnalyticsTracker.getInstance(getActivity()).sendEventWithValue("Wear settings", "set gain", null, (int) gain);

            return true;
        } else {
            return false;
        }
    }

    @Override
    float getAvailableMinutes(int audioFormat, int frequencyIndex) {
        long wearFreeSpace = AppSettings.getInstance(getActivity()).getWearFreeSpace();
        // Minutes equal free space (MB) divided by MB per minute; for example, 300 / 0.5 = 600.
        // A zero rate gives Infinity, because the division is float.
        return wearFreeSpace / getMbPerMinute(audioFormat, frequencyIndex);
    }

    @Override
    int getGain() {
        // The stored gain is truncated to int, e.g. 3.0 becomes 3, which toMultipleId then maps to
        // a button.
        return (int) settings.getWearGain();
    }

    @Override
    boolean setNoiseSuppression(boolean checked) {
        if (checkPaid()) {
            settings.setWearNoiseSuppression(checked);
            AnalyticsTracker.getInstance(getActivity()).sendEvent("Wear settings", "noize supression", "" + checked);

            return true;
        } else {
            return false;
        }
    }

    @Override
    float getMbPerMinute(int audioFormat, int frequencyIndex) {
        // settings is set in onAttach; before that the estimate is 0.
        if (settings == null) {
            return 0;
        }
        int samplingRate = AppConstants.SAMPLE_RATE_TABLE[audioFormat][frequencyIndex];
        int channelCount = 1;
        if (settings.isWearStereo()) {
            channelCount = 2;
        }
        float mbPerMinute;
        // format 2 is uncompressed: its size follows from bit depth, sample rate and channels
        if (audioFormat == 2) {
            int mb = 1024 * 1024;
            int bitDepth;
            if (settings.isWear16Bit()) {
                bitDepth = 16;
            } else {
                bitDepth = 8;
            }
            // Example: 16-bit mono at 44100 Hz is 705600 bits per second, / 1048576 / 8 * 60 ≈
            // 5.05 MB per minute.
            mbPerMinute = (bitDepth * samplingRate * channelCount * 1f) / mb / 8 * 60;
        } else {
            int bitrate;
            // Stereo picks BITRATE_TABLE_2 and mono BITRATE_TABLE_1; the default branch sends any
            // other count to the stereo table.
            switch (channelCount) {
                case 2:
                default:
                    bitrate = AppConstants.BITRATE_TABLE_2[audioFormat][frequencyIndex];
                    break;
                case 1:
                    bitrate = AppConstants.BITRATE_TABLE_1[audioFormat][frequencyIndex];
                    break;
            }
            int secondsPerMinute = 60;
            // Example: a table value of 64000 gives 64 * 60 / 8 / 1024 = 0.46875 MB per minute.
            mbPerMinute = (((bitrate / 1000f) * secondsPerMinute) / 8) / 1024;
        }

        return mbPerMinute;
    }

    @Override
    boolean isStereoEnabled() {
        return false;
    }

    @Override
    boolean isStereoSupported() {
        return false;
    }

    @Override
    boolean setEchoSuppression(boolean checked) {
        if (checkPaid()) {
            settings.setWearEchoSuppression(checked);
            AnalyticsTracker.getInstance(getActivity()).sendEvent("Wear settings", "echo supression", "" + checked);

            return true;
        } else {
            return false;
        }
    }

    @Override
    boolean setSkipQuiet(boolean checked) {
        if (checkPaid()) {
            settings.setWearSkipQuiet(checked);
            AnalyticsTracker.getInstance(getActivity()).sendEvent("Wear settings", "skip quiet", "" + checked);

            return true;
        } else {
            return false;
        }
    }

    @Override
    boolean isNoiseSuppressed() {
        return settings.isWearNoiseSuppression();
    }

    @Override
    boolean isEchoSuppressed() {
        return settings.isWearEchoSuppression();
    }

    @Override
    public void finish() {
        // The intent names PhoneRecorderService explicitly and carries only the action, with no
        // data.
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS", null, getActivity(), PhoneRecorderService.class);
        getActivity().getApplicationContext().startService(intent);
        refreshSizeLabels();
    }

    @Override
    boolean isSkipQuiet() {
        return settings.isWearSkipQuiet();
    }

    @Override
    int getFormat() {
        return settings.getWearAudioFormat();
    }

    @Override
    List<AudioFormat> getSupportedOptions() {
        return settings.getWearFormats();
    }

    @Override
    protected boolean supportsFormatSelection() {
        return true;
    }

    @Override
    void applySettings() {
        // Passes this object as the Completable to AppSettings.prepare.
        AppSettings.prepare(getActivity(), this);
    }
}
