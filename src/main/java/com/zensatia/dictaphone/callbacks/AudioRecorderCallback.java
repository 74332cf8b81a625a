/*
 * Recorder state callbacks; stop passes the file path and a saved flag.
 */
package com.zensatia.dictaphone.callbacks;

public interface AudioRecorderCallback {
    void onRecorderRec();

    void onRecorderPause();

    void onRecorderResume();

    void onRecorderStop(String filePath, boolean saved);
}
