/*
 * Stand-in for Google Play services' GoogleApiClient: holds the APIs and their options for the
 * stand-in sign-in service. A client built with enableAutoManage connects at once (there is no
 * Play services process to reach), so it never fails to connect; connection callbacks registered
 * on a connected client hear onConnected(null) right away, as with the real client.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Map<Api<?>, Object> apiOptions;
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
    private boolean connected;

    private GoogleApiClient(Context context, Map<Api<?>, Object> apiOptions) {
        this.context = context;
        this.apiOptions = apiOptions;
    }

    public Context getContext() {
        return context;
    }

    /** The options the client was built with for the api, or null when it was not added. */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) apiOptions.get(api);
    }

    /**
     * Marks the client connected and runs every registered onConnected inside this call, on the
     * caller's thread, whereas the real connect() returns at once and connects in the background.
     */
    public void connect() {
        connected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
            callbacks.onConnected(null);
        }
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
        if (connected) {
            callbacks.onConnected(null);
        }
    }

    public static final class Builder {

        private final Context context;
        private final Map<Api<?>, Object> apiOptions = new HashMap<Api<?>, Object>();
        private boolean autoManage;

        public Builder(Context context) {
            this.context = context;
        }

        /** Connects the client as soon as it is built; the stand-in never calls the listener. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // The activity is ignored, whereas the real builder ties the client's connection to
            // that activity's lifecycle.
            autoManage = true;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apiOptions.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, apiOptions);
            if (autoManage) {
                client.connect();
            }
            return client;
        }
    }
}
