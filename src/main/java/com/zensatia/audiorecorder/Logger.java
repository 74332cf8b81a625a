package com.zensatia.audiorecorder;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under the one tag "Dictaphone". A null message is
 * logged as "null".
 */
public final class Logger {
    private static final String TAG = "Dictaphone";

    private Logger() {
    }

    public static void verbose(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Plain log line, at debug level.
     */
    public static void log(String message) {
        debug(message);
    }
}
