/*
 * Stand-in for Google Play services' GoogleApiClient, which only talks to Play services on a
 * device. This one "connects" to Android's LocationManager, which the location stand-ins in
 * com.google.android.gms.location hand on to. connect() reports onConnected afterwards on the
 * main looper, as Play services does.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The api is ignored; the real Builder keeps it, and its build() throws when no API was
         * added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }

    public final LocationManager locationManager;
    private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean connecting = false;
    private volatile boolean connected = false;

    GoogleApiClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.add(callback);
    }

    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                blockingConnect(0, TimeUnit.MILLISECONDS);
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /**
     * The timeout is ignored and SUCCESS always comes back at once, while the real call blocks up
     * to the timeout, can fail, and throws on the main thread.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connecting = false;
        connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
