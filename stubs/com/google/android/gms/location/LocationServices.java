/*
 * Stand-in for Google Play services' LocationServices, which only talks to Play services on a
 * device. Its APIs hand on to Android's LocationManager: fixes come from the GPS provider.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
