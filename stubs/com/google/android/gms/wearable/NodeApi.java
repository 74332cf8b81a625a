// Stand-in for com.google.android.gms.wearable.NodeApi (Play services wearable, GoogleApiClient
// generation): the connected nodes (the other device while one of its listener services runs)
// and listeners for it connecting and disconnecting.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class NodeApi {

    public interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    public static final class GetConnectedNodesResult implements Result {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult(DataLayer.connectedNodes(client.getContext())));
    }

    public PendingResult<Status> addListener(GoogleApiClient client, NodeListener listener) {
        DataLayer.addNodeListener(client.getContext(), listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
