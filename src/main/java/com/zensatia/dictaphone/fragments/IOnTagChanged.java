/*
 * Callback told that a tag, named by its id, was removed or edited.
 */
package com.zensatia.dictaphone.fragments;

public interface IOnTagChanged {
    void onTagRemoved(String tagId);
    void onTagEdited(String tagId);
}
