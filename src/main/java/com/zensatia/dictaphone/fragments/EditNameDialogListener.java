/*
 * Receives the old and new name, parent path and tags after editing.
 */
package com.zensatia.dictaphone.fragments;

import java.util.HashSet;

public interface EditNameDialogListener {
    void onFinishEditDialog(String oldName, String newName, String parentPath, HashSet<String> tags);
}
