// Stand-in for com.google.android.gms.wearable.Node (Play services wearable): a device of the
// Wear network. Here there are two: the phone side and the watch side of this one process.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
