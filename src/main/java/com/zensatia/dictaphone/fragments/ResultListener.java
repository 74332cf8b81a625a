package com.zensatia.dictaphone.fragments;

/**
 * Reports an outcome: an id on success, a message on failure.
 */
public interface ResultListener {
    void onSuccess(String id);
    void onFailure(String message);
}
