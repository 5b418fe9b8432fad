/*
 * Obtains one device location through Google Play Services' fused location API, blocking the
 * calling thread. getLocation connects the client and checks that location settings can satisfy a
 * one-shot high-accuracy request. It then hands a background looper to fetchLocation, which
 * registers a listener and polls for either a last-known location or a delivered fix. Every
 * failure is turned into a LocationException carrying a timeout, disabled or failed code. The
 * client is always disconnected after a successful connect, and the listener thread is always
 * stopped before returning.
 */
package jp.co.melvono.ads;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class FusedLocationProvider implements LocationProvider {
    /**
     * Bounds blockingConnect; a connection slower than one second surfaces as LOCATION_TIMEOUT.
     */
    private final long connectTimeoutMs = 1000L;
    /**
     * Total polling budget for fetchLocation, spent in 100 ms slices.
     */
    private final long locationTimeoutMs = 5000L;
    /**
     * Bounds the settings check; on expiry await returns a failed status, which is reported as
     * LOCATION_DISABLED rather than as a timeout.
     */
    private final long settingsTimeoutMs = 1000L;
    /**
     * Built once and reused; each getLocation connects and disconnects it, so calls on one
     * instance share its connection state.
     */
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;

    FusedLocationProvider(Context context) {
        this.apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();
        // Asks for exactly one fix; setNumUpdates(1) stops delivery after the first update, and
        // the 16 ms intervals leave no throttling before it.
        this.locationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setSmallestDisplacement(0.0f)
                .setInterval(16L)
                .setFastestInterval(16L)
                .setNumUpdates(1);
    }

    @Override
    public Location getLocation() throws LocationException {
        // Owns the Looper on which listener callbacks run, because the caller's thread is blocked
        // waiting and cannot receive them.
        HandlerThread handlerThread = new HandlerThread("ListenerThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            try {
                // Started before anything else so getLooper further down has a running looper to
                // return.
                handlerThread.start();
                ConnectionResult connectionResult = this.apiClient.blockingConnect(connectTimeoutMs, TimeUnit.MILLISECONDS);
                if (!connectionResult.isSuccess()) {
                    // Timeouts are told apart from other connection errors so callers can treat
                    // slowness differently from failure.
                    if (connectionResult.getErrorCode() == ConnectionResult.TIMEOUT) {
                        throw new LocationException(
                            ErrorCode.LOCATION_TIMEOUT, "Google Play Services connection timeout."
                        );
                    }
                    throw new LocationException(
                        ErrorCode.LOCATION_FAILED, "Google Play Services connection error. Status code:"
                                + connectionResult.getErrorCode()
                    );
                }
                try {
                    LocationSettingsResult locationSettingsResult = LocationServices.SettingsApi.checkLocationSettings(
                        this.apiClient,
                        new LocationSettingsRequest.Builder().addLocationRequest(this.locationRequest).build()
                    ).await(settingsTimeoutMs, TimeUnit.MILLISECONDS);

                    if (!locationSettingsResult.getStatus().isSuccess()) {
                        throw new LocationException(
                            ErrorCode.LOCATION_DISABLED, "Location Settings are not satisfied. Status Code:" + locationSettingsResult.getStatus().getStatusCode()
                        );
                    }

                    // A null here means neither polling nor the listener produced a fix within the
                    // budget.
                    Location location = fetchLocation(handlerThread.getLooper());
                    if (location != null) {
                        return location;
                    }

                    throw new LocationException(
                        ErrorCode.LOCATION_TIMEOUT, "Location update request timeout."
                    );
                } finally {
                    // Runs after success and after every throw that follows a successful connect;
                    // disconnect errors are swallowed so they cannot replace the real result or
                    // exception.
                    if (this.apiClient.isConnected() || this.apiClient.isConnecting()) {
                        try {
                            this.apiClient.disconnect();
                        } catch (Exception e) {}
                    }
                }
            } catch (LocationException e) {
                // Rethrown unchanged so its specific code survives; the next catch would otherwise
                // rewrap it as LOCATION_FAILED.
                throw e;
            } catch (Exception e) {
                // Anything else, including InterruptedException from fetchLocation, becomes
                // LOCATION_FAILED with the cause attached.
                throw new LocationException(ErrorCode.LOCATION_FAILED, e);
            }
        } finally {
            // quitSafely, available from API 18, lets messages that are already due finish; older
            // releases only offer quit, which drops pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        }
    }

    /**
     * Returns the first of three results: a cached last location once availability reports true, a
     * fix delivered to the listener, or after the budget the last location, which may be null. The
     * latch and reference pass the listener's fix from the looper thread to this waiting thread.
     */
    private Location fetchLocation(Looper looper) throws InterruptedException {
        // A count of one matches the single update the request allows.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final AtomicReference<Location> atomicReference = new AtomicReference<>();

        LocationListener locationListener = new LocationListener() {
            @Override
            public final void onLocationChanged(Location location) {
                atomicReference.set(location);
                countDownLatch.countDown();
            }
        };

        // Registered before polling starts so an update can arrive during the loop; callbacks are
        // posted to the given looper.
        LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, locationListener, looper);

        try {
            // Poll every 100 ms until the timeout elapses
            long update_check_count = this.locationTimeoutMs / 100;
            for (int i = 0; i < update_check_count; i++) {
                LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(this.apiClient);
                // A null availability counts as unavailable; when it is available, a cached
                // location ends the wait without needing a fresh fix.
                if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                    Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
                    if (lastLocation != null) {
                        return lastLocation;
                    }
                }
                // Returns true only after countDown ran, so the listener's set is visible to the
                // get that follows.
                if (countDownLatch.await(100L, TimeUnit.MILLISECONDS)) {
                    return atomicReference.get();
                }
            }
        } catch (InterruptedException e) {
            throw e;
        } finally {
            // Removes the listener on every exit path, including early returns, so no callback
            // lands on a looper that is about to quit.
            LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, locationListener);
        }

        // A final attempt after all 50 passes; a null result here becomes LOCATION_TIMEOUT in
        // getLocation.
        return LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
    }
}
