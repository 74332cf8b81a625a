package com.zensatia.audiorecorder;

/**
 * One recording format a device's recorder takes: PCM encoding, channel configuration and
 * sample rate, with the android.media.AudioFormat values (encoding 2 = 16-bit, 3 = 8-bit;
 * channelConfig 16 = mono, 12 = stereo).
 */
public class AudioFormat {
    public int sampleRate;
    public int channelConfig;
    public int encoding;
    /**
     * Column of sampleRate in the rows of AppConstants.SAMPLE_RATE_TABLE (the WAV row, which holds
     * every rate a recorder is asked for); -1 when the rate is not a table rate.
     */
    public int sampleRateIndex;
    /**
     * The channel configuration again (16 mono, 12 stereo): BaseRecordService hands this field to
     * AudioRecord as its channel configuration.
     */
    public int recorderChannelConfig;

    public AudioFormat(int encoding, int channelConfig, int sampleRate) {
        this.encoding = encoding;
        this.channelConfig = channelConfig;
        this.sampleRate = sampleRate;
        this.recorderChannelConfig = channelConfig;
        this.sampleRateIndex = -1;
        int[] rates = AppConstants.SAMPLE_RATE_TABLE[2];
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == sampleRate) {
                this.sampleRateIndex = i;
                break;
            }
        }
    }

    /**
     * encoding/channelConfig/sampleRate, e.g. "2/16/44100".
     */
    @Override
    public String toString() {
        return encoding + "/" + channelConfig + "/" + sampleRate;
    }
}
