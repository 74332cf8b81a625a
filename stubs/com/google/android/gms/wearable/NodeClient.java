// Stand-in for com.google.android.gms.wearable.NodeClient (Play services wearable, Task
// generation): the connected nodes, i.e. the other device while one of its listener services runs.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public final class NodeClient {
    private final Context context;

    NodeClient(Context context) {
        this.context = context;
    }

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(DataLayer.connectedNodes(context));
    }
}
