/*
 * Callbacks a recording list raises to delete, show info for, stop or play a RecordFile.
 */
package com.zensatia.dictaphone.adapters;

import com.zensatia.dictaphone.util.RecordFile;

public interface OnClickRecordingCallback {
    void onDelete(final RecordFile record);
    void openFileInfo(RecordFile file);
    void onStop();
    boolean onClickPlayFile(RecordFile record);
}
