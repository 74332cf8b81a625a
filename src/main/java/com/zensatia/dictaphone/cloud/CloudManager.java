package com.zensatia.dictaphone.cloud;

/**
 * Looks up providers and per-cloud completion callbacks by integer cloud id.
 */
public interface CloudManager {
    int getCount();

    CloudProvider getCloud(int id);

    void registerCallback(final int cloudId, final CompletionCallback cb);

    void unregisterCallback(final int cloudId, final CompletionCallback cb);

    void setEnabled(final int cloudId, final boolean enabled);
}
