// Stand-in for com.google.android.gms.wearable.MessageEvent (Play services wearable): a message
// sent by the other device.
package com.google.android.gms.wearable;

public interface MessageEvent {
    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
