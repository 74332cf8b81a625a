package com.zensatia.audiorecorder;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File names, sizes and free space.
 */
public final class FileUtils {
    private static final long MB = 1024 * 1024;

    private FileUtils() {
    }

    /**
     * Base name of a new recording from the current time, e.g. "20240131_142501".
     */
    public static String generateTimestampName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * Appends the extension unless the name already ends with it (case ignored). The extension
     * may be given with or without its dot: ("rec", ".m4a") and ("rec", "m4a") both give
     * "rec.m4a"; ("rec.M4A", ".m4a") stays "rec.M4A".
     */
    public static String ensureExtension(String name, String extension) {
        String ext = extension.startsWith(".") ? extension : "." + extension;
        if (name.toLowerCase(Locale.US).endsWith(ext.toLowerCase(Locale.US))) {
            return name;
        }
        return name + ext;
    }

    /**
     * Name without its last extension: "rec.wav" gives "rec", "a.b.m4a" gives "a.b". A name with
     * no dot, or whose only dot leads (".hidden"), is returned as it is.
     */
    public static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Text after the last dot, case kept ("rec.WAV" gives "WAV"); "" when there is none.
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /**
     * Whether a file name (with its extension) can name a recording: the part before the
     * extension is not blank, the whole is at most 255 bytes in UTF-8, and it holds no control
     * character and none of / \ : * ? " < > | (which also keeps it usable on FAT-formatted
     * cards). "meeting 2.wav" passes; ".wav", "a/b.wav" and "why?.wav" do not.
     */
    public static boolean checkFileNameIsCorrect(String name) {
        if (name == null || stripExtension(name).trim().isEmpty() || name.startsWith(".")) {
            return false;
        }
        if (name.getBytes(StandardCharsets.UTF_8).length > 255) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f || "/\\:*?\"<>|".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes a file, or a folder with everything in it. Returns true when nothing is left at the
     * path; a missing or null path counts as deleted.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /**
     * Space the app may still write on the external storage, in whole megabytes. Measured on the
     * nearest existing folder of that path, so a storage root not yet created still reports.
     */
    public static long getAvailableSpaceMb() {
        File dir = Environment.getExternalStorageDirectory();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? 0 : dir.getUsableSpace() / MB;
    }

    /**
     * File length in megabytes, e.g. 1,572,864 bytes gives 1.5.
     */
    public static double getSizeMb(File file) {
        return file.length() / (double) MB;
    }
}
