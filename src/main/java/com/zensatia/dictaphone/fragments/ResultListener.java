package com.zensatia.dictaphone.fragments;

/**
 * Reports a tag removal by its name, or a tag edit by its new name.
 */
public interface ResultListener {
    void onTagRemoved(String tagName);
    void onTagEdited(String newName);
}
