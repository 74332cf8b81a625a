/*
 * Contract for looking up cloud providers by id, starting a sync, and registering per-cloud
 * completion callbacks.
 */
package com.zensatia.dictaphone.cloud;

public interface CloudManager {
    int getSyncingCloudIndex();

    CloudProvider getCloud(int id);

    void registerCallback(final int cloudId, final CompletionCallback cb);

    void unregisterCallback(final int cloudId, final CompletionCallback cb);

    void startSync(final int cloudId, final boolean forceUpload);
}
