package com.zensatia.dictaphone.adapters;

import com.zensatia.dictaphone.util.NameMappedFile;

/**
 * Колбэк выбора записей
 */

public interface SelectionCallback {
    /**
     * Actions of one recording row: open its details, delete it, toggle its playback (false when
     * refused), and stop playback.
     */
    void openFileInfo(NameMappedFile item);
    void delete(NameMappedFile item);
    boolean togglePlay(NameMappedFile item);
    void stopPlayback();
}
