/*
 * Stand-in for Google Play services' fused location API. Fixes are Android's LocationManager's,
 * from the GPS provider, delivered on the given Looper.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FusedLocationProviderApi {
    static final String PROVIDER = LocationManager.GPS_PROVIDER;

    /** The LocationManager listener that carries each fused listener's updates. */
    private final Map<LocationListener, android.location.LocationListener> updates = new ConcurrentHashMap<>();

    public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request, final LocationListener listener, Looper looper) {
        android.location.LocationListener update = new android.location.LocationListener() {
            private int updatesLeft = request.numUpdates;

            @Override
            public void onLocationChanged(Location location) {
                if (--updatesLeft == 0) {
                    removeLocationUpdates(client, listener);
                }
                listener.onLocationChanged(location);
            }
        };
        // A second request for the same listener replaces its map entry but leaves the earlier
        // LocationManager listener registered, so both go on delivering; the real API replaces the
        // earlier request.
        updates.put(listener, update);
        client.locationManager.requestLocationUpdates(PROVIDER, request.interval, request.smallestDisplacement, update, looper);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener update = updates.remove(listener);
        if (update != null) {
            client.locationManager.removeUpdates(update);
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        return client.locationManager.getLastKnownLocation(PROVIDER);
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        return new LocationAvailability(client.locationManager.isProviderEnabled(PROVIDER) && getLastLocation(client) != null);
    }
}
