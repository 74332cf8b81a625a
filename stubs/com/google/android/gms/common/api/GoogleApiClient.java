// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Play services base). The real
// client binds to the Play services app; here the stand-in host is always present, so connecting
// always succeeds: connect() reports onConnected on the main looper, blockingConnect() connects
// at once. The context it was built with tells the Wearable stand-in which device it speaks for.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<Scope> scopes = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * Scopes are stored but never used, so no sign-in happens here; in the library, a missing
         * account for a requested scope leads to SIGN_IN_REQUIRED.
         */
        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    // Connecting never fails here, so OnConnectionFailedListeners are kept by the Builder only.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.callbacks = new ArrayList<>(builder.callbacks);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        synchronized (this) {
            if (connected || connecting) {
                return;
            }
            connecting = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    // A disconnect() before this ran cancels the attempt.
                    if (!connecting) {
                        return;
                    }
                }
                if (finishConnect()) {
                    notifyConnected();
                }
            }
        });
    }

    /**
     * The library's blockingConnect must not run on the main thread and waits for the service.
     * Here there is no thread check and no wait, so it connects at once on any thread.
     */
    public ConnectionResult blockingConnect() {
        if (finishConnect()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyConnected();
                }
            });
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    /**
     * The timeout is ignored, so this never returns TIMEOUT as the library's can.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return blockingConnect();
    }

    public synchronized void disconnect() {
        connected = false;
        connecting = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    /** True when this call made the client connected. */
    private synchronized boolean finishConnect() {
        connecting = false;
        if (connected) {
            return false;
        }
        connected = true;
        return true;
    }

    private void notifyConnected() {
        if (!isConnected()) {
            return;
        }
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(null);
        }
    }
}
