// Stand-in for com.google.android.gms.wearable.Wearable (Play services wearable): entry point of
// both API generations (GoogleApiClient APIs and the Task clients). The device a call speaks for
// is decided from the class of the Context (see DataLayer).
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();
    public static final ChannelApi ChannelApi = new ChannelApi();
    public static final CapabilityApi CapabilityApi = new CapabilityApi();

    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return new DataClient(context);
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(context);
    }

    public static ChannelClient getChannelClient(Context context) {
        return new ChannelClient(context);
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(context);
    }
}
