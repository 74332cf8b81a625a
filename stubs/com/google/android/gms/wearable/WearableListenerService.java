// Stand-in for com.google.android.gms.wearable.WearableListenerService (Play services wearable):
// a service that receives the data layer's events. It registers with the stand-in data layer in
// onCreate and leaves it in onDestroy; while registered, its device counts as connected and it
// gets, on the main looper, what the other device puts, sends and streams.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public abstract class WearableListenerService extends Service implements DataApi.DataListener,
        MessageApi.MessageListener, NodeApi.NodeListener, ChannelApi.ChannelListener,
        CapabilityApi.CapabilityListener {

    @Override
    public void onCreate() {
        super.onCreate();
        DataLayer.register(this);
    }

    @Override
    public void onDestroy() {
        DataLayer.unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }

    public void onConnectedNodes(List<Node> connectedNodes) {
    }

    @Override
    public void onChannelOpened(Channel channel) {
    }

    @Override
    public void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
    }

    @Override
    public void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
    }

    @Override
    public void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    }
}
