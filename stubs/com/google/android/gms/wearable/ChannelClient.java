// Stand-in for com.google.android.gms.wearable.ChannelClient (Play services wearable, Task
// generation): opens a byte channel to the other device (its running listener services get
// onChannelOpened) and gives the streams of a channel end.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.InputStream;
import java.io.OutputStream;

public final class ChannelClient {

    public interface Channel {
        String getNodeId();

        String getPath();
    }

    private final Context context;

    ChannelClient(Context context) {
        this.context = context;
    }

    public Task<Channel> openChannel(String nodeId, String path) {
        WearChannel channel = DataLayer.openChannel(context, nodeId, path);
        if (channel == null) {
            return Tasks.forException(new ApiException(DataLayer.notConnected(nodeId)));
        }
        return Tasks.<Channel>forResult(channel);
    }

    public Task<InputStream> getInputStream(Channel channel) {
        return Tasks.forResult(((WearChannel) channel).inputStream());
    }

    public Task<OutputStream> getOutputStream(Channel channel) {
        return Tasks.forResult(((WearChannel) channel).outputStream());
    }

    public Task<Void> close(Channel channel) {
        return close(channel, 0);
    }

    public Task<Void> close(Channel channel, int errorCode) {
        ((WearChannel) channel).close(errorCode);
        return Tasks.forResult(null);
    }
}
