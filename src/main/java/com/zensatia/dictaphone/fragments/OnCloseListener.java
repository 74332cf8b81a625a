/*
 * Lets a child fragment ask its parent fragment to close it.
 */
package com.zensatia.dictaphone.fragments;

public interface OnCloseListener {
    void onClose();
}
