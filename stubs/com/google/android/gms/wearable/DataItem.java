// Stand-in for com.google.android.gms.wearable.DataItem (Play services wearable): a data layer
// item, its uri (wear://<node id><path>) and its bytes.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.data.Freezable;

public interface DataItem extends Freezable<DataItem> {
    Uri getUri();

    byte[] getData();
}
