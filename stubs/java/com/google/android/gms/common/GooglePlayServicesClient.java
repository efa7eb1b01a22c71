// Stand-in for Play services' com.google.android.gms.common.GooglePlayServicesClient (the connection that its clients share).
package com.google.android.gms.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * connect() completes later on the main thread, as the service's answer would; disconnect() tells
 * the callbacks at once. Connecting cannot fail here, so the failure listener is never called.
 */
public abstract class GooglePlayServicesClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    protected final Context context;
    private final ConnectionCallbacks callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting, connected;

    protected GooglePlayServicesClient(Context context, ConnectionCallbacks callbacks,
                                       OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public void connect() {
        if (connecting || connected) return;
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect() in the meantime cancels the pending connection.
                if (!connecting) return;
                connecting = false;
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        if (!connecting && !connected) return;
        connecting = connected = false;
        callbacks.onDisconnected();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
