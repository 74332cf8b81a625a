// Stand-in for com.google.android.gms.wearable.MessageApi (Play services wearable, GoogleApiClient
// generation): sends a message to the other device, whose running listener services get
// onMessageReceived. A node that is not connected fails with status 4000.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class MessageApi {
    public static final int UNKNOWN_REQUEST_ID = -1;

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public static final class SendMessageResult implements Result {
        private final Status status;
        private final int requestId;

        SendMessageResult(Status status, int requestId) {
            this.status = status;
            this.requestId = requestId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public int getRequestId() {
            return requestId;
        }
    }

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                                                        String path, byte[] data) {
        int requestId = DataLayer.sendMessage(client.getContext(), nodeId, path, data);
        Status status = requestId == UNKNOWN_REQUEST_ID ? DataLayer.notConnected(nodeId) : Status.RESULT_SUCCESS;
        return new PendingResult<>(new SendMessageResult(status, requestId));
    }
}
