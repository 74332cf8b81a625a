package com.zensatia.dictaphone;

import com.zensatia.dictaphone.util.NameMappedFile;

public interface SelectionListener {
    boolean shouldHandle(NameMappedFile item);

    void onReset();
}
