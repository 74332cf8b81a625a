package com.zensatia.dictaphone;

import com.zensatia.dictaphone.util.NameMappedFile;

import java.util.List;

public interface ListListener {
    void onItemsLoaded(List<NameMappedFile> items);

    void onItemChanged(NameMappedFile item, boolean canHaveSubfolders);
}
