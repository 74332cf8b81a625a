/*
 * Callback contract letting a selection toggle playback of a file or stop playback.
 */
package com.zensatia.dictaphone;

import com.zensatia.dictaphone.util.NameMappedFile;

public interface SelectionListener {
    boolean togglePlay(NameMappedFile item);

    void stopPlayback();
}
