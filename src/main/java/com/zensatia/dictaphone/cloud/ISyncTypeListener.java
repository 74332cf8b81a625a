/*
 * Receives a cloud number and a sync type through changeSyncType.
 */
package com.zensatia.dictaphone.cloud;

public interface ISyncTypeListener {
    void changeSyncType(int cloud, int type);
}
