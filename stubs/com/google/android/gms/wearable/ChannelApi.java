// Stand-in for com.google.android.gms.wearable.ChannelApi (Play services wearable, GoogleApiClient
// generation): opens a byte channel to the other device, whose running listener services get
// onChannelOpened.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Opens the channel in process via DataLayer and returns an already completed PendingResult, where
 * Play services answers asynchronously. A node that is not connected gives status 4000 and a null
 * channel.
 */
public final class ChannelApi {
    public static final int CLOSE_REASON_NORMAL = 0;
    public static final int CLOSE_REASON_DISCONNECTED = 1;
    public static final int CLOSE_REASON_REMOTE_CLOSE = 2;
    public static final int CLOSE_REASON_LOCAL_CLOSE = 3;

    public interface ChannelListener {
        void onChannelOpened(Channel channel);

        void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode);

        void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode);

        void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode);
    }

    public static final class OpenChannelResult implements Result {
        private final Status status;
        private final Channel channel;

        OpenChannelResult(Status status, Channel channel) {
            this.status = status;
            this.channel = channel;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Channel getChannel() {
            return channel;
        }
    }

    ChannelApi() {
    }

    public PendingResult<OpenChannelResult> openChannel(GoogleApiClient client, String nodeId, String path) {
        Channel channel = DataLayer.openChannel(client.getContext(), nodeId, path);
        Status status = channel == null ? DataLayer.notConnected(nodeId) : Status.RESULT_SUCCESS;
        return new PendingResult<>(new OpenChannelResult(status, channel));
    }
}
