package com.zensatia.recorder.core.util;

/**
 * The capture format a recorder asks for: the PCM encoding and the channel mask (the
 * android.media.AudioFormat values) and the sample rate index, a column of
 * AppConstants.SAMPLE_RATE_TABLE.
 */
public class AudioConfig {
    public final int encoding;
    public final int channelMask;
    public final int rateIndex;

    public AudioConfig(int encoding, int channelMask, int rateIndex) {
        this.encoding = encoding;
        this.channelMask = channelMask;
        this.rateIndex = rateIndex;
    }
}
