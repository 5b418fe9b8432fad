/*
 * Source of a single device location that reports failure through LocationException.
 */
package jp.co.melvono.ads;

import android.location.Location;

interface LocationProvider {
    Location getLocation() throws LocationException;
}
