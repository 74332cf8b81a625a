// Stand-in for com.google.android.gms.wearable.MessageClient (Play services wearable, Task
// generation): sends a message to the other device; the task's result is the request id, or an
// ApiException (status 4000) when that node is not connected.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class MessageClient {
    private final Context context;

    MessageClient(Context context) {
        this.context = context;
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        int requestId = DataLayer.sendMessage(context, nodeId, path, data);
        if (requestId == MessageApi.UNKNOWN_REQUEST_ID) {
            return Tasks.forException(new ApiException(DataLayer.notConnected(nodeId)));
        }
        return Tasks.forResult(requestId);
    }
}
