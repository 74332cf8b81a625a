// Stand-in for com.google.android.gms.wearable.DataClient (Play services wearable, Task
// generation): puts data items; the other device's running listener services get onDataChanged.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DataClient {
    private final Context context;

    DataClient(Context context) {
        this.context = context;
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        return Tasks.forResult(DataLayer.putDataItem(context, request));
    }
}
