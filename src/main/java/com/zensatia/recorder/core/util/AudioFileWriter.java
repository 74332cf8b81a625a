package com.zensatia.recorder.core.util;

import android.media.AudioFormat;

import com.zensatia.audiorecorder.AudioFileUtils;

import java.io.IOException;

/**
 * Turns a raw PCM capture into a WAV file.
 */
public final class AudioFileWriter {
    private AudioFileWriter() {
    }

    /**
     * Writes wavPath as the WAV header followed by the PCM of rawPath. bitrate is the PCM bit rate
     * of the capture (rate × channels × bits per sample), which gives the sample size: 8000 Hz
     * mono at 128000 bit/s is 16-bit.
     */
    public static void write(String rawPath, String wavPath, int sampleRate, int channels, int bitrate)
            throws IOException {
        int bitsPerSample = bitrate / (sampleRate * channels);
        AudioFileUtils.convertToWav(rawPath, wavPath, sampleRate,
                bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT,
                channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
    }
}
