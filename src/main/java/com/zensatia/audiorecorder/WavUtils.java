package com.zensatia.audiorecorder;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;

/**
 * Recorder capabilities: audio sources, the PCM formats a device records, and adding finished
 * recordings to the media library.
 */
public final class WavUtils {
    private static final int ENCODING_16BIT = android.media.AudioFormat.ENCODING_PCM_16BIT;
    private static final int ENCODING_8BIT = android.media.AudioFormat.ENCODING_PCM_8BIT;
    private static final int CHANNEL_MONO = android.media.AudioFormat.CHANNEL_IN_MONO;
    private static final int CHANNEL_STEREO = android.media.AudioFormat.CHANNEL_IN_STEREO;

    /**
     * One choice of the "record source" setting.
     */
    public static class AudioSource {
        private final int source;

        AudioSource(int source) {
            this.source = source;
        }

        /**
         * The MediaRecorder.AudioSource value to record from.
         */
        public int getSource() {
            return source;
        }
    }

    /**
     * In the order of the settings' record source options (array prefs_record_source_options):
     * microphone, camcorder, voice recognition, voice communication.
     */
    private static final AudioSource[] AUDIO_SOURCES = {
            new AudioSource(MediaRecorder.AudioSource.MIC),
            new AudioSource(MediaRecorder.AudioSource.CAMCORDER),
            new AudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION),
            new AudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
    };

    private WavUtils() {
    }

    /**
     * The record sources, indexed by AppSettings.getSourceRecord().
     */
    public static AudioSource[] getAudioSources() {
        return AUDIO_SOURCES.clone();
    }

    /**
     * Hands a finished recording to the media scanner, which adds it to the MediaStore; mimeType
     * is the type the recording was written as (the scanner may refine it from the file).
     */
    public static void insertIntoMediaStore(Context context, File file, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                new String[]{mimeType}, null);
    }

    /**
     * The formats this device's recorder accepts: every rate of the WAV row of
     * AppConstants.SAMPLE_RATE_TABLE, mono then stereo, 16-bit then 8-bit, kept when
     * AudioRecord.getMinBufferSize gives a size for it (it gives an error code for a format the
     * device cannot record).
     */
    public static ArrayList<AudioFormat> listSupportedFormats() {
        ArrayList<AudioFormat> formats = new ArrayList<>();
        int[] channelConfigs = {CHANNEL_MONO, CHANNEL_STEREO};
        int[] encodings = {ENCODING_16BIT, ENCODING_8BIT};
        for (int rate : AppConstants.SAMPLE_RATE_TABLE[2]) {
            for (int channelConfig : channelConfigs) {
                for (int encoding : encodings) {
                    if (AudioRecord.getMinBufferSize(rate, channelConfig, encoding) > 0) {
                        formats.add(new AudioFormat(encoding, channelConfig, rate));
                    }
                }
            }
        }
        return formats;
    }

    /** The formats as the triples (encoding, channelConfig, rate) that buildFormats reads back. */
    public static ArrayList<Integer> toValues(ArrayList<AudioFormat> formats) {
        ArrayList<Integer> values = new ArrayList<>(formats.size() * 3);
        for (AudioFormat format : formats) {
            values.add(format.encoding);
            values.add(format.channelConfig);
            values.add(format.sampleRate);
        }
        return values;
    }

    /**
     * Reads the values as triples (encoding, channelConfig, rate), e.g. [2, 16, 44100, 2, 12,
     * 8000] gives 2/16/44100 and 2/12/8000. An incomplete triple at the end is ignored.
     */
    public static ArrayList<AudioFormat> buildFormats(ArrayList<Integer> values) {
        ArrayList<AudioFormat> formats = new ArrayList<>(values.size() / 3);
        for (int i = 0; i + 2 < values.size(); i += 3) {
            formats.add(new AudioFormat(values.get(i), values.get(i + 1), values.get(i + 2)));
        }
        return formats;
    }

    /**
     * Keeps the stored watch recording settings to something the watch reported it can record
     * (AppSettings.getWearFormats). Settings already recordable are left alone. Otherwise the
     * reported format of the stored wear audio format's rate row is chosen that keeps, in order,
     * the stored channels, the stored bit depth and the nearest rate column; its column, bit depth
     * and channels are stored. When no reported rate is in that row nothing changes.
     */
    public static void updateRecordingPreferences(Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        ArrayList<AudioFormat> formats = settings.getWearFormats();
        int audioFormat = settings.getWearAudioFormat();
        int[] rates = AppConstants.SAMPLE_RATE_TABLE[audioFormat];
        int column = settings.getWearBitrate(audioFormat);
        int encoding = settings.isWear16Bit() ? ENCODING_16BIT : ENCODING_8BIT;
        int channelConfig = settings.isWearStereo() ? CHANNEL_STEREO : CHANNEL_MONO;

        AudioFormat best = null;
        int bestColumn = -1;
        int bestCost = Integer.MAX_VALUE;
        for (AudioFormat format : formats) {
            int formatColumn = indexOf(rates, format.sampleRate);
            if (formatColumn < 0) {
                continue;
            }
            int cost = (format.channelConfig != channelConfig ? 100 : 0)
                    + (format.encoding != encoding ? 10 : 0)
                    + Math.abs(formatColumn - column);
            if (cost < bestCost) {
                best = format;
                bestColumn = formatColumn;
                bestCost = cost;
            }
        }
        // Cost 0 is the stored choice itself.
        if (best == null || bestCost == 0) {
            return;
        }
        settings.setWearBitrate(audioFormat, bestColumn);
        settings.setWear16Bit(best.encoding != ENCODING_8BIT);
        settings.setWearStereo(best.channelConfig == CHANNEL_STEREO);
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
