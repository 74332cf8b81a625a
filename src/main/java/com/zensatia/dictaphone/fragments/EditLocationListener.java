/*
 * Callback with no arguments, signalling only that a location changed.
 */
package com.zensatia.dictaphone.fragments;

public interface EditLocationListener {
    void onLocationChanged();
}
