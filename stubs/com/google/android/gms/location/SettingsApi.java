/*
 * Stand-in for Google Play services' location settings API: the settings are satisfied while
 * Android's GPS provider is enabled.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        boolean enabled = client.locationManager.isProviderEnabled(FusedLocationProviderApi.PROVIDER);
        // Every request gets the same GPS-only answer, and this Status carries no resolution to
        // start, unlike the real one.
        return new PendingResult<>(new LocationSettingsResult(new Status(enabled ? Status.SUCCESS : Status.RESOLUTION_REQUIRED)));
    }
}
