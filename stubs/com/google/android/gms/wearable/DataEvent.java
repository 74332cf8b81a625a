// Stand-in for com.google.android.gms.wearable.DataEvent (Play services wearable): a change of a
// data item, delivered to listener services.
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

public interface DataEvent extends Freezable<DataEvent> {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
