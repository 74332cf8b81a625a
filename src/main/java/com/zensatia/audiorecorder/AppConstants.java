package com.zensatia.audiorecorder;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Recording tables, folders and the billing key constants.
 */
public final class AppConstants {
    /**
     * Billing public keys (KEY_STRING for MainActivity, KEYSTRING for PurchaseActivity). No key
     * ships with the source: both hold a plain placeholder text, which is no key, so no purchase
     * signature verifies and every purchase stays unpaid. A build that sells must put its own key here.
     */
    public static final String KEY_STRING = "no public key ships with this source";
    public static final String KEYSTRING = "no public key ships with this source";

    /**
     * Sample rates in Hz, [format][column]: rows 0 HE-AAC, 1 LC-AAC, 2 WAV; the columns are the
     * four rate buttons 8000, 22050, 44100, 48000 of the recorder settings, in that order. LC-AAC
     * and WAV take all four. HE-AAC encoders take only 16 to 48 kHz, so its lowest column holds
     * 16000 instead of 8000.
     */
    public static final int[][] SAMPLE_RATE_TABLE = {
            {16000, 22050, 44100, 48000},
            {8000, 22050, 44100, 48000},
            {8000, 22050, 44100, 48000}
    };

    /**
     * Mono bit rates in bits per second, same [format][column] layout as SAMPLE_RATE_TABLE. The
     * AAC rows are the encoder bit rates; the WAV row is what 16-bit PCM takes (rate × 16).
     */
    public static final int[][] BITRATE_TABLE_1 = {
            {16000, 24000, 32000, 40000},
            {24000, 48000, 96000, 128000},
            {128000, 352800, 705600, 768000}
    };

    /**
     * Stereo bit rates in bits per second, laid out as BITRATE_TABLE_1.
     */
    public static final int[][] BITRATE_TABLE_2 = {
            {24000, 32000, 48000, 64000},
            {48000, 96000, 160000, 192000},
            {256000, 705600, 1411200, 1536000}
    };

    /**
     * Skip-quiet threshold on 16-bit samples (about -36 dBFS): a buffer with no sample at or
     * beyond plus or minus this level counts as quiet. The recorder scales it by the gain, up to
     * 7, which keeps it inside the short range.
     */
    public static final short PEAK_LEVEL = 500;

    private static final String RECORDINGS_FOLDER = "Dictaphone";
    private static final String TEMP_FOLDER = ".recording_temp";

    private AppConstants() {
    }

    /**
     * The default recordings folder, "Dictaphone" at the top of the external storage, made if
     * missing. The path is returned even when the folder could not be made.
     */
    public static String getRecordingsDirPath(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), RECORDINGS_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Folder for the photos and metadata.json of the recording in progress, made if missing. It
     * sits inside the current recordings folder, so when the recording is saved it can be renamed
     * to the recording's own folder beside it. Null when it cannot be made.
     */
    public static File getRecordingsTempDir(Context context) {
        File dir = new File(AppSettings.getInstance(context).getRecStoragePath(), TEMP_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.isDirectory() ? dir : null;
    }
}
