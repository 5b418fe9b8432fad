/*
 * Shared helpers for the tests. start makes an AdServer on a free port and points the app's
 * ads_api_url metadata at it. await polls the requests the server received, fix feeds a GPS
 * location to the shadowed LocationManager, and Answers queues what a listener got. start must run
 * before any SDK call so that the call resolves the new port.
 */
package jp.co.melvono.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The ad server stand-in on a free port, with the app's ads_api_url pointed at it.
 */
public final class TestServer {

    public static AdServer start() throws IOException {
        // Port 0 takes a free port; DATA_FILE is a relative path, so the tests must run from the
        // project root.
        AdServer server = new AdServer(0, AdServer.DATA_FILE);
        Application app = RuntimeEnvironment.getApplication();
        // Assumes the manifest declares a metadata bundle; a null one makes putString throw.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("ads_api_url", "http://localhost:" + server.getPort());
        return server;
    }

    /** Waits up to 10 s until the server has been sent count requests; returns all it was sent. */
    public static List<String> await(AdServer server, int count) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit. On a timeout it returns fewer than count
        // requests, so a caller's get(index) then throws IndexOutOfBoundsException.
        for (int i = 0; i < 200 && server.received().size() < count; i++) {
            Thread.sleep(50);
        }
        return server.received();
    }

    /** Gives the device a GPS fix, as the system would. */
    public static Location fix(double latitude, double longitude) {
        // a second after the last one, past any request's interval
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The wall time and the elapsed-realtime stamp both follow the clock advanced above, so
        // every fix is newer than the one before it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        return location;
    }

    /** Keeps what a request's listener got: the answer, or "failed " and the error code. */
    public static final class Answers implements DataSenderListener {
        private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

        @Override
        public void onResponse(String response) {
            // The listener may be called from another thread; LinkedBlockingQueue makes the add
            // and the polling in next safe to do concurrently.
            answers.add(response);
        }

        @Override
        public void onFailed(int errorCode) {
            answers.add("failed " + errorCode);
        }

        public String next() throws InterruptedException {
            // Gives null when no answer arrives within 10 s.
            return answers.poll(10, TimeUnit.SECONDS);
        }
    }
}
