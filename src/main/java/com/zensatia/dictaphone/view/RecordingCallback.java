/*
 * Lets callers start or stop recording, check its state and set its mapped file.
 */
package com.zensatia.dictaphone.view;

import com.zensatia.dictaphone.util.NameMappedFile;

public interface RecordingCallback {
    void setMappedFile(NameMappedFile mappedFile);

    void startRecording();

    void stopRecording();

    boolean isRecording();
}
