package com.zensatia.dictaphone;

/**
 * The screen that holds the recordings list and can reload it.
 */
public interface RecordsHost {
    void refreshRecordings();
}
