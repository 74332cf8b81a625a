/*
 * Argument-less callback that CloudManager registers per cloud id.
 */
package com.zensatia.dictaphone.cloud;

public interface CompletionCallback {
    void onComplete();
}
