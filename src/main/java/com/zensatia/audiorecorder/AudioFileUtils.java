package com.zensatia.audiorecorder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Raw PCM to bytes and to WAV files.
 */
public final class AudioFileUtils {
    private static final int HEADER_SIZE = 44;

    private AudioFileUtils() {
    }

    /**
     * 16-bit samples as little-endian bytes, two per sample: {0x1234} gives {0x34, 0x12}.
     */
    public static byte[] shortsToBytes(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[i * 2] = (byte) (samples[i] & 0xff);
            bytes[i * 2 + 1] = (byte) ((samples[i] >> 8) & 0xff);
        }
        return bytes;
    }

    /**
     * Writes wavPath as the 44-byte RIFF/WAVE header for the PCM in pcmPath followed by that PCM.
     * encoding is 2 for 16-bit or 3 for 8-bit samples, channelConfig 12 for stereo or 16 for
     * mono (the android.media.AudioFormat values).
     */
    public static void convertToWav(String pcmPath, String wavPath, int sampleRateHz, int encoding,
                                    int channelConfig) throws IOException {
        int bitsPerSample = encoding == android.media.AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
        int channels = channelConfig == android.media.AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        long dataLength = new File(pcmPath).length();
        copyWithPrefix(pcmPath, wavPath, wavHeader(dataLength, sampleRateHz, channels, bitsPerSample));
    }

    /**
     * Writes dst as header followed by the bytes of src; a null header writes src alone.
     */
    public static void copyWithPrefix(String src, String dst, byte[] header) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(src));
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
            try {
                if (header != null) {
                    out.write(header);
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The canonical PCM header: "RIFF", 36 + data length, "WAVE", a 16-byte "fmt " chunk (format
     * 1 = PCM, channels, rate, byte rate, block align, bits per sample) and "data" with the data
     * length. Numbers are little-endian.
     */
    public static byte[] wavHeader(long dataLength, int sampleRateHz, int channels, int bitsPerSample) {
        int blockAlign = channels * bitsPerSample / 8;
        long byteRate = (long) sampleRateHz * blockAlign;
        byte[] header = new byte[HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        putInt(header, 4, 36 + dataLength);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, channels);
        putInt(header, 24, sampleRateHz);
        putInt(header, 28, byteRate);
        putShort(header, 32, blockAlign);
        putShort(header, 34, bitsPerSample);
        putAscii(header, 36, "data");
        putInt(header, 40, dataLength);
        return header;
    }

    private static void putAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] target, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            target[offset + i] = (byte) ((value >> (8 * i)) & 0xff);
        }
    }

    private static void putShort(byte[] target, int offset, int value) {
        target[offset] = (byte) (value & 0xff);
        target[offset + 1] = (byte) ((value >> 8) & 0xff);
    }
}
