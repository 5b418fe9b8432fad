/*
 * Stand-in for Google Play services' LocationRequest. The interval and the smallest displacement
 * go to Android's LocationManager; after numUpdates fixes the updates are removed.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_LOW_POWER = 104;

    long interval = 0;
    float smallestDisplacement = 0;
    int numUpdates = Integer.MAX_VALUE;

    /**
     * This and setFastestInterval drop their argument, which the real LocationRequest keeps.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }
}
