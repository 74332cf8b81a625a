package com.zensatia.recorder.core.util;

/**
 * Where the watch recorder keeps its recordings.
 */
public final class StorageUtils {
    /** The recordings folder with a trailing separator; set when the recorder service starts. */
    public static String storageDir;

    private StorageUtils() {
    }
}
