/*
 * Callback for deleting recordings, either a whole list or one item, optionally reloading the list
 * afterwards.
 */
package com.zensatia.dictaphone;

import com.zensatia.dictaphone.util.NameMappedFile;

import java.util.List;

public interface ListListener {
    void deleteRecordings(List<NameMappedFile> items);

    void deleteRecording(NameMappedFile item, boolean reloadList);
}
