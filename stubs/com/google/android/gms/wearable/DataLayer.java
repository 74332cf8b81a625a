// Part of the Play services wearable stand-in (no public counterpart): the data layer that stands
// in for the paired device. The phone app and the watch app live in one APK here, so inside this
// one process there are two nodes, "phone" and "watch", and what one side puts, sends or streams
// goes to the other side's running WearableListenerServices. A node counts as connected while one
// of its listener services runs. State belongs to the current Application, so each app instance
// (each Robolectric test) starts with an empty data layer.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Delivery here never leaves the process. Each callback is posted to the main looper and reaches
 * only the listener services of the other node that are registered at that moment, where Play
 * services would start a declared service on demand. Connection is simulated by registration: the
 * first service of a node to register brings the node online, and the last to unregister takes it
 * offline. Data items put while the peer is offline are replayed once it connects.
 */
final class DataLayer {
    static final String PHONE = "phone";
    static final String WATCH = "watch";
    /** WearableStatusCodes.TARGET_NODE_NOT_CONNECTED */
    static final int TARGET_NODE_NOT_CONNECTED = 4000;

    /** Packages whose classes are the watch app. */
    private static final String[] WATCH_PACKAGES = {
            "com.zensatia.dictaphone.services",
            "com.zensatia.dictaphone.activity",
            "com.zensatia.dictaphone.fragments.info",
    };
    /** Watch classes outside those packages. */
    private static final String[] WATCH_CLASSES = {
            "com.zensatia.dictaphone.WearActivity",
            "com.zensatia.dictaphone.RecordInfoActivity",
    };

    private static final Map<Context, Boolean> PAST_APPS = new WeakHashMap<>();
    private static Context currentApp;
    private static Host current;

    private static final class CapabilityRegistration {
        final CapabilityApi.CapabilityListener listener;
        final String capability;

        CapabilityRegistration(CapabilityApi.CapabilityListener listener, String capability) {
            this.listener = listener;
            this.capability = capability;
        }
    }

    /** The data layer of one application: per node its services and listeners; the items put. */
    private static final class Host {
        final Map<String, List<WearableListenerService>> services = new HashMap<>();
        final Map<String, Set<NodeApi.NodeListener>> nodeListeners = new HashMap<>();
        final Map<String, List<CapabilityRegistration>> capabilityListeners = new HashMap<>();
        final Map<String, byte[]> items = new HashMap<>();
        /** Item changes waiting for a node to connect, as the data layer syncs them then. */
        final Map<String, List<DataEvent>> pending = new HashMap<>();
        int nextRequestId = 1;

        List<WearableListenerService> services(String node) {
            List<WearableListenerService> list = services.get(node);
            if (list == null) {
                list = new ArrayList<>();
                services.put(node, list);
            }
            return list;
        }

        Set<NodeApi.NodeListener> nodeListeners(String node) {
            Set<NodeApi.NodeListener> set = nodeListeners.get(node);
            if (set == null) {
                set = new LinkedHashSet<>();
                nodeListeners.put(node, set);
            }
            return set;
        }

        List<CapabilityRegistration> capabilityListeners(String node) {
            List<CapabilityRegistration> list = capabilityListeners.get(node);
            if (list == null) {
                list = new ArrayList<>();
                capabilityListeners.put(node, list);
            }
            return list;
        }

        boolean isConnected(String node) {
            return !services(node).isEmpty();
        }
    }

    private DataLayer() {
    }

    /** The node a context or service speaks for, decided by its class. */
    static String nodeOf(Object owner) {
        String name = owner.getClass().getName();
        int inner = name.indexOf('$');
        String topLevel = inner < 0 ? name : name.substring(0, inner);
        String pkg = topLevel.lastIndexOf('.') < 0 ? "" : topLevel.substring(0, topLevel.lastIndexOf('.'));
        // Node ids come from the caller's class package instead of a device, so a watch-side class
        // placed in any other package is treated as the phone.
        if (pkg.equals("com.zensatia.wear.service") || pkg.startsWith("com.zensatia.wear.service.")
                || Arrays.asList(WATCH_PACKAGES).contains(pkg)
                || Arrays.asList(WATCH_CLASSES).contains(topLevel)) {
            return WATCH;
        }
        return PHONE;
    }

    static String peerOf(String node) {
        return PHONE.equals(node) ? WATCH : PHONE;
    }

    static Status notConnected(String nodeId) {
        return new Status(TARGET_NODE_NOT_CONNECTED, "Target node not connected: " + nodeId);
    }

    static Node newNode(String id, boolean nearby) {
        return new NodeImpl(id, nearby);
    }

    /**
     * The data layer of the context's application. A new Application (the next Robolectric test)
     * starts a fresh data layer; contexts of an earlier one get a throwaway layer.
     */
    private static Host host(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = currentApp;
        }
        // State is keyed on the application object, so a new Robolectric application drops every
        // earlier service, item and listener. A context from a retired application gets a
        // discarded Host, so its calls reach nobody.
        if (app != currentApp) {
            if (PAST_APPS.containsKey(app)) {
                return new Host();
            }
            if (currentApp != null) {
                PAST_APPS.put(currentApp, Boolean.TRUE);
            }
            currentApp = app;
            current = null;
        }
        if (current == null) {
            current = new Host();
        }
        return current;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- listener services and node listeners

    static void register(WearableListenerService service) {
        String node = nodeOf(service);
        Host host;
        List<DataEvent> pendingEvents;
        synchronized (DataLayer.class) {
            host = host(service);
            List<WearableListenerService> services = host.services(node);
            if (services.contains(service)) {
                return;
            }
            services.add(service);
            // Only the first service of a node counts as the node connecting. Later ones join
            // silently and get no pending items.
            if (services.size() > 1) {
                return;
            }
            pendingEvents = host.pending.remove(node);
        }
        // The node has come online.
        connectionChanged(host, service, node, true);
        if (pendingEvents != null) {
            deliverData(host, node, pendingEvents);
        }
    }

    static void unregister(WearableListenerService service) {
        String node = nodeOf(service);
        Host host;
        synchronized (DataLayer.class) {
            host = host(service);
            host.nodeListeners(node).remove(service);
            Iterator<CapabilityRegistration> it = host.capabilityListeners(node).iterator();
            while (it.hasNext()) {
                if (it.next().listener == service) {
                    it.remove();
                }
            }
            List<WearableListenerService> services = host.services(node);
            if (!services.remove(service) || !services.isEmpty()) {
                return;
            }
        }
        // The node has gone offline.
        connectionChanged(host, service, node, false);
    }

    /**
     * The other side's services and node listeners hear the node connect or disconnect, services
     * of both sides get their new connected-node lists, and the other side's capability listeners
     * their capabilities.
     */
    private static void connectionChanged(final Host host, Context context, String node, final boolean connected) {
        final String peer = peerOf(node);
        // The nearby flag carries the connection state, so a disconnect reports a node whose
        // isNearby is false.
        final Node changed = newNode(node, connected);
        Set<NodeApi.NodeListener> listeners;
        List<CapabilityRegistration> capabilityListeners;
        boolean peerConnected;
        synchronized (DataLayer.class) {
            listeners = new LinkedHashSet<NodeApi.NodeListener>(host.services(peer));
            listeners.addAll(host.nodeListeners(peer));
            capabilityListeners = new ArrayList<>(host.capabilityListeners(peer));
            peerConnected = host.isConnected(peer);
        }
        for (final NodeApi.NodeListener listener : listeners) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isLive(host, peer, listener)) {
                        if (connected) {
                            listener.onPeerConnected(changed);
                        } else {
                            listener.onPeerDisconnected(changed);
                        }
                    }
                }
            });
        }
        deliverConnectedNodes(host, peer);
        if (connected && peerConnected) {
            deliverConnectedNodes(host, node);
        }
        for (final CapabilityRegistration registration : capabilityListeners) {
            // Capabilities come from this APK's own android_wear_capabilities array, since both
            // apps share one resource set, not from what the other device advertises.
            final CapabilityInfo info = capability(host, context, peer, registration.capability,
                    CapabilityApi.FILTER_REACHABLE);
            post(new Runnable() {
                @Override
                public void run() {
                    registration.listener.onCapabilityChanged(info);
                }
            });
        }
    }

    private static void deliverConnectedNodes(final Host host, final String node) {
        final List<Node> nodes;
        List<WearableListenerService> services;
        synchronized (DataLayer.class) {
            nodes = connectedNodes(host, node);
            services = new ArrayList<>(host.services(node));
        }
        for (final WearableListenerService service : services) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isLive(host, node, service)) {
                        service.onConnectedNodes(nodes);
                    }
                }
            });
        }
    }

    /** A service gets events only while it is registered; other listeners always. */
    private static synchronized boolean isLive(Host host, String node, Object listener) {
        return !(listener instanceof WearableListenerService) || host.services(node).contains(listener);
    }

    static synchronized void addNodeListener(Context context, NodeApi.NodeListener listener) {
        host(context).nodeListeners(nodeOf(context)).add(listener);
    }

    // ---- nodes and capabilities

    static synchronized List<Node> connectedNodes(Context context) {
        return connectedNodes(host(context), nodeOf(context));
    }

    private static List<Node> connectedNodes(Host host, String node) {
        String peer = peerOf(node);
        List<Node> nodes = new ArrayList<>();
        if (host.isConnected(peer)) {
            nodes.add(newNode(peer, true));
        }
        return nodes;
    }

    static synchronized CapabilityInfo capability(Context context, String name, int nodeFilter) {
        return capability(host(context), context, peerOf(nodeOf(context)), name, nodeFilter);
    }

    /** The capability as seen from the side opposite to peer: peer has it if declared. */
    private static CapabilityInfo capability(Host host, Context context, String peer, String name, int nodeFilter) {
        Set<Node> nodes = new HashSet<>();
        boolean connected;
        synchronized (DataLayer.class) {
            connected = host.isConnected(peer);
        }
        if (declares(context, name) && (connected || nodeFilter == CapabilityApi.FILTER_ALL)) {
            nodes.add(newNode(peer, connected));
        }
        return new CapabilityInfoImpl(name, nodes);
    }

    private static boolean declares(Context context, String capability) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("android_wear_capabilities", "array", context.getPackageName());
        return id != 0 && Arrays.asList(resources.getStringArray(id)).contains(capability);
    }

    static synchronized void addCapabilityListener(Context context, CapabilityApi.CapabilityListener listener,
                                                   String capability) {
        host(context).capabilityListeners(nodeOf(context)).add(new CapabilityRegistration(listener, capability));
    }

    static synchronized void removeCapabilityListener(Context context, CapabilityApi.CapabilityListener listener,
                                                      String capability) {
        Iterator<CapabilityRegistration> it = host(context).capabilityListeners(nodeOf(context)).iterator();
        while (it.hasNext()) {
            CapabilityRegistration registration = it.next();
            if (registration.listener == listener && registration.capability.equals(capability)) {
                it.remove();
            }
        }
    }

    // ---- data items

    /**
     * Stores the item under wear://<this node><path>. A put that changes the stored bytes is
     * delivered to the other node's services, or kept until that node connects.
     */
    static DataItem putDataItem(Context context, PutDataRequest request) {
        String node = nodeOf(context);
        String peer = peerOf(node);
        Uri uri = new Uri.Builder().scheme("wear").authority(node).path(request.getUri().getPath()).build();
        byte[] data = request.getData() == null ? new byte[0] : request.getData().clone();
        DataItem item = new DataItemImpl(uri, data);
        DataEvent event = new DataEventImpl(DataEvent.TYPE_CHANGED, item);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The item travels behind the channel bytes the node sent before it.
            WearChannel.awaitRead(node, 10000);
        }
        Host host;
        synchronized (DataLayer.class) {
            host = host(context);
            byte[] old = host.items.put(uri.toString(), data);
            if (Arrays.equals(old, data)) {
                return item;
            }
            if (!host.isConnected(peer)) {
                List<DataEvent> pending = host.pending.get(peer);
                if (pending == null) {
                    pending = new ArrayList<>();
                    host.pending.put(peer, pending);
                }
                Iterator<DataEvent> it = pending.iterator();
                while (it.hasNext()) {
                    if (it.next().getDataItem().getUri().equals(uri)) {
                        it.remove();
                    }
                }
                pending.add(event);
                return item;
            }
        }
        deliverData(host, peer, Collections.singletonList(event));
        return item;
    }

    private static void deliverData(final Host host, final String node, final List<DataEvent> events) {
        List<WearableListenerService> services;
        synchronized (DataLayer.class) {
            services = new ArrayList<>(host.services(node));
        }
        for (final WearableListenerService service : services) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isLive(host, node, service)) {
                        // Each service gets its own buffer over the same event list, released
                        // right after its callback returns.
                        DataEventBuffer buffer = new DataEventBuffer(events);
                        service.onDataChanged(buffer);
                        buffer.release();
                    }
                }
            });
        }
    }

    // ---- messages

    /** Delivers to the other node's services; the request id, or UNKNOWN_REQUEST_ID if not connected. */
    static int sendMessage(Context context, String nodeId, String path, byte[] data) {
        final String node = nodeOf(context);
        final String peer = peerOf(node);
        final Host host;
        final MessageEvent event;
        List<WearableListenerService> services;
        synchronized (DataLayer.class) {
            host = host(context);
            // A message to any id other than the peer's fixed id fails the same way as one to an
            // unconnected node.
            if (!peer.equals(nodeId) || !host.isConnected(peer)) {
                return MessageApi.UNKNOWN_REQUEST_ID;
            }
            // Request ids count up from 1 within each application.
            event = new MessageEventImpl(host.nextRequestId++, path, data, node);
            services = new ArrayList<>(host.services(peer));
        }
        for (final WearableListenerService service : services) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isLive(host, peer, service)) {
                        service.onMessageReceived(event);
                    }
                }
            });
        }
        return event.getRequestId();
    }

    // ---- channels

    /** Opens a channel to the other node; its services get onChannelOpened. Null if not connected. */
    static WearChannel openChannel(Context context, String nodeId, String path) {
        final String node = nodeOf(context);
        final String peer = peerOf(node);
        Host host;
        synchronized (DataLayer.class) {
            host = host(context);
            if (!peer.equals(nodeId) || !host.isConnected(peer)) {
                return null;
            }
        }
        // Both channel ends are created locally. The caller keeps ends[0], and the peer's services
        // are told of ends[1].
        WearChannel[] ends = WearChannel.open(context, node, peer, path);
        deliverChannelEvent(ends[1], WearChannel.OPENED, 0, 0);
        return ends[0];
    }

    /** Gives a channel event to the services of the node that holds this end. */
    static void deliverChannelEvent(final WearChannel end, final int kind, final int closeReason,
                                    final int errorCode) {
        final Host host;
        List<WearableListenerService> services;
        synchronized (DataLayer.class) {
            host = host(end.context);
            services = new ArrayList<>(host.services(end.localNodeId));
        }
        for (final WearableListenerService service : services) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!isLive(host, end.localNodeId, service)) {
                        return;
                    }
                    if (kind == WearChannel.OPENED) {
                        service.onChannelOpened(end);
                    } else if (kind == WearChannel.INPUT_CLOSED) {
                        service.onInputClosed(end, closeReason, errorCode);
                    } else {
                        service.onChannelClosed(end, closeReason, errorCode);
                    }
                }
            });
        }
    }

    // ---- event objects

    private static final class NodeImpl implements Node {
        private final String id;
        private final boolean nearby;

        NodeImpl(String id, boolean nearby) {
            this.id = id;
            this.nearby = nearby;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            // The display name is the node id, not a device name as in Play services.
            return id;
        }

        @Override
        public boolean isNearby() {
            return nearby;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Node && id.equals(((Node) o).getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "Node{" + id + ", nearby=" + nearby + "}";
        }
    }

    private static final class CapabilityInfoImpl implements CapabilityInfo {
        private final String name;
        private final Set<Node> nodes;

        CapabilityInfoImpl(String name, Set<Node> nodes) {
            this.name = name;
            this.nodes = nodes;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<Node> getNodes() {
            return nodes;
        }
    }

    private static final class DataItemImpl implements DataItem {
        private final Uri uri;
        private final byte[] data;

        DataItemImpl(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data.clone();
        }

        /**
         * freeze returns the same object rather than a copy, as the item is immutable here.
         */
        @Override
        public DataItem freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }

        @Override
        public String toString() {
            return "DataItem{" + uri + ", size=" + data.length + "}";
        }
    }

    private static final class DataEventImpl implements DataEvent {
        private final int type;
        private final DataItem item;

        DataEventImpl(int type, DataItem item) {
            this.type = type;
            this.item = item;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }

        @Override
        public DataEvent freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            // Events stay valid after their buffer is released, unlike Play services events, which
            // must be frozen first to be kept.
            return true;
        }

        @Override
        public String toString() {
            return "DataEvent{type=" + (type == TYPE_CHANGED ? "changed" : "deleted") + ", " + item + "}";
        }
    }

    private static final class MessageEventImpl implements MessageEvent {
        private final int requestId;
        private final String path;
        private final byte[] data;
        private final String sourceNodeId;

        MessageEventImpl(int requestId, String path, byte[] data, String sourceNodeId) {
            this.requestId = requestId;
            this.path = path;
            this.data = data;
            this.sourceNodeId = sourceNodeId;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return sourceNodeId;
        }

        @Override
        public String toString() {
            return "MessageEvent{requestId=" + requestId + ", path=" + path + ", size="
                    + (data == null ? 0 : data.length) + ", sourceNodeId=" + sourceNodeId + "}";
        }
    }
}
