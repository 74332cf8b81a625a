package com.zensatia.recorder.core.util;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.util.ArrayList;

/**
 * The audio formats this device can record into: WAV (index 2) always, the AAC formats (0 HE-AAC,
 * 1 LC-AAC) when an AAC encoder is installed.
 */
public final class CodecUtils {
    private static final String[] FORMAT_NAMES = {"HE-AAC", "LC-AAC", "WAV"};

    private CodecUtils() {
    }

    /** Looks for an AAC encoder and stores the supported formats in RecorderSettings. */
    public static void initialize(Context context) {
        StringBuilder codecs = new StringBuilder();
        if (hasAacEncoder()) {
            codecs.append("0,1,");
        }
        codecs.append("2");
        RecorderSettings.getInstance(context).setCodecs(codecs.toString());
    }

    /** The supported format indices stored by initialize. */
    public static ArrayList<Integer> getFormats(Context context) {
        ArrayList<Integer> formats = new ArrayList<>();
        for (String format : RecorderSettings.getInstance(context).getCodecs().split(",")) {
            formats.add(Integer.parseInt(format.trim()));
        }
        return formats;
    }

    /** The names of the given format indices, e.g. [1, 2] gives ["LC-AAC", "WAV"]. */
    public static ArrayList<String> getFormatNames(ArrayList<Integer> formats) {
        ArrayList<String> names = new ArrayList<>();
        if (formats != null) {
            for (int format : formats) {
                names.add(FORMAT_NAMES[format]);
            }
        }
        return names;
    }

    private static boolean hasAacEncoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (MediaFormat.MIMETYPE_AUDIO_AAC.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
