/*
 * Reports progress as a count out of a total.
 */
package com.zensatia.dictaphone.cloud;

public interface ProgressCallback {
    void onProgress(final int progress, final int total);
}
