/*
 * Index-based cloud access: get, connect, disconnect, sync toggle, syncing state.
 */
package com.zensatia.dictaphone.cloud;

public interface CloudHelper {
    AbsCloud getCloud(int index);
    void connect(int index, IOnCloudConnectCallback callback);
    void disconnect(int index, IOnCloudConnectCallback callback);
    void syncChecked(int index, boolean checked);
    int isSyncingNow();
}
