/*
 * Callback given to CloudHelper connect and disconnect; onOk takes no arguments.
 */
package com.zensatia.dictaphone.cloud;

public interface IOnCloudConnectCallback {
    void onOk();
}
