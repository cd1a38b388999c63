// Stand-in for Google Play services' GoogleApiClient (play-services-base): the real client binds to
// the Google Play services app on a device, which no machine here has. This one has nothing to
// bind to: connect() marks it connected at once (isConnected() is true from then on) and reports
// onConnected(null) to every ConnectionCallbacks on the main looper, as the real one does once its
// connection is up. disconnect() marks it disconnected; location updates requested through it stop
// then (see LocationServices.FusedLocationApi), and a pending onConnected is not delivered.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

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
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("Null context is not permitted.");
            }
            this.context = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions> api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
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
            return new GoogleApiClient(context, apis, connectionCallbacks, failedListeners);
        }
    }

    private final Context context;
    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    /** Counts connect() calls, so a disconnect followed by a new connect() drops the old report. */
    private int connection;

    GoogleApiClient(Context context, List<Api<?>> apis, List<ConnectionCallbacks> connectionCallbacks,
                    List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.apis = new ArrayList<>(apis);
        this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
        this.failedListeners = new ArrayList<>(failedListeners);
    }

    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        final int thisConnection = ++connection;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected || connection != thisConnection) {
                    return;
                }
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    public Looper getLooper() {
        return Looper.getMainLooper();
    }
}
