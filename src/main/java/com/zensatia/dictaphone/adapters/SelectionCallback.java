package com.zensatia.dictaphone.adapters;

import com.zensatia.dictaphone.util.NameMappedFile;

/**
 * Колбэк выбора записей
 */

public interface SelectionCallback {
    /**
     * Implementations keep the chosen files; clearSelection() drops all of them at once.
     */
    void select(NameMappedFile item);
    void deselect(NameMappedFile item);
    boolean isSelected(NameMappedFile item);
    void clearSelection();
}
