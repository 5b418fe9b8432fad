/*
 * Drives the location side of the SDK: AdsSdkJobService reporting geofence crossings fix by fix,
 * GeofenceItem parsing, job scheduling through locationUpdateBackgroundMode, and
 * FusedLocationProvider.getLocation with its fix and its failures. Fixes arrive through
 * TestServer.fix, which advances the clock by a second and simulates a GPS location. events turns
 * the server's requests into short strings, so a whole sequence can be compared as one list.
 */
package jp.co.melvono.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adserver.AdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /** Shop S-1 of the stand-in's data; a degree of latitude is about 111.2 km. */
    private static final double SHOP_LAT = 35.6717, SHOP_LONG = 139.7650, METRE = 1 / 111195.0;

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the server got: "fetch" for a shop list, "shop radius type" for a transition. */
    private static List<String> events(AdServer server, int count) throws Exception {
        List<String> events = new ArrayList<>();
        // A transition body with shop S-1, radius 500 and type 1 becomes "S-1 500 1". A request on
        // any other path with no shop_id makes getString throw JSONException.
        for (String request : TestServer.await(server, count)) {
            JSONObject body = new JSONObject(request.substring(request.indexOf(' ') + 1));
            events.add(request.startsWith("/app/collectAroundLocations") ? "fetch"
                    : body.getString("shop_id") + " " + body.getInt("radius") + " " + body.getInt("type"));
        }
        return events;
    }

    @Test
    public void jobServicePostsTheGeofencesCrossedOnEachFix() throws Exception {
        AdServer server = TestServer.start();
        AdsSdkJobService service = Robolectric.setupService(AdsSdkJobService.class);
        // A null JobParameters is accepted here. Idling the main looper runs the work the start
        // posted before the first fix arrives.
        assertTrue(service.onStartJob(null));
        shadowOf(Looper.getMainLooper()).idle();

        // 150 m from S-1: inside its 500 m and 200 m circles, outside both visit circles.
        TestServer.fix(SHOP_LAT + 150 * METRE, SHOP_LONG);
        // After one fetch, the transitions follow the shop list's order. Type 1 marks circles
        // entered, type 0 the circles reported as outside; each assertEquals compares the whole
        // history, so order matters.
        List<String> expected = new ArrayList<>(Arrays.asList("fetch", "S-1 500 1", "S-1 200 1", "S-1 50 0", "S-2 30 0"));
        assertEquals(expected, events(server, 5));
        // At the shop, from the kept list.
        TestServer.fix(SHOP_LAT, SHOP_LONG);
        // Only S-1's 50 m circle changes here: the larger circles were already entered, and the
        // kept list is used without a fetch.
        expected.add("S-1 50 1");
        assertEquals(expected, events(server, 6));
        // 700 m away, still within 1000 m of the fetch point: all of S-1's circles are left.
        TestServer.fix(SHOP_LAT + 700 * METRE, SHOP_LONG);
        // At 700 m, S-1's three circles are all reported with type 0, in list order.
        expected.addAll(Arrays.asList("S-1 500 0", "S-1 200 0", "S-1 50 0"));
        assertEquals(expected, events(server, 9));
        // 1050 m from the fetch point: the list is fetched again, its visit circles start entered.
        TestServer.fix(SHOP_LAT + 1200 * METRE, SHOP_LONG);
        // After the second fetch only the visit circles are reported, each with type 0.
        expected.addAll(Arrays.asList("fetch", "S-1 50 0", "S-2 30 0"));
        assertEquals(expected, events(server, 12));

        // Once onStopJob has returned true, a later fix must add no request. await returns at once
        // because 12 are already there, so the 500 ms sleep is what gives a late request time to
        // show up.
        assertTrue(service.onStopJob(null));
        TestServer.fix(SHOP_LAT, SHOP_LONG);
        Thread.sleep(500);
        assertEquals(expected, events(server, 12));
        server.stop();
    }

    @Test
    public void geofenceItemIsReadFromJson() {
        // Reads the keys shopID, lat, lng and radius; lat and lng end up together in latLng.
        GeofenceItem item = GeofenceItem.fromJson("{\"shopID\":\"S-1\",\"lat\":35.6717,\"lng\":139.765,\"radius\":200}");
        assertEquals("S-1", item.shopID);
        assertEquals(SHOP_LAT, item.latLng.latitude, 1e-9);
        assertEquals(SHOP_LONG, item.latLng.longitude, 1e-9);
        assertEquals(200, item.radius);
    }

    @Test
    public void backgroundModeSchedulesAndCancelsTheJob() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE);
        AdsSdk.locationUpdateBackgroundMode(app, true);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        // The job id and the service class are fixed; switching background mode off must leave no
        // pending job at all.
        assertEquals(10001, job.getId());
        assertEquals(AdsSdkJobService.class.getName(), job.getService().getClassName());
        AdsSdk.locationUpdateBackgroundMode(app, false);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void getLocationGivesTheDevicesFix() throws Exception {
        TestServer.fix(SHOP_LAT, SHOP_LONG);
        // getLocation returns the simulated fix as it was given, with no offset or rounding.
        Location location = new FusedLocationProvider(app).getLocation();
        assertEquals(SHOP_LAT, location.getLatitude(), 1e-9);
        assertEquals(SHOP_LONG, location.getLongitude(), 1e-9);
    }

    @Test
    public void getLocationFailsWhileTheProviderIsOffOrNoFixComes() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // With the GPS provider switched off, getLocation fails at once with LOCATION_DISABLED.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(ErrorCode.LOCATION_DISABLED, locationError());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the provider on but no fix simulated, getLocation must wait at least 5000 ms of
        // real time before failing with LOCATION_TIMEOUT.
        long start = System.currentTimeMillis();
        assertEquals(ErrorCode.LOCATION_TIMEOUT, locationError());
        assertTrue(System.currentTimeMillis() - start >= 5000);
    }

    /** The reason that getLocation gives. */
    private ErrorCode locationError() {
        // fail throws AssertionError, so the return null is only there to satisfy the compiler.
        try {
            new FusedLocationProvider(app).getLocation();
            fail("no LocationException");
            return null;
        } catch (LocationException e) {
            return e.errorCode;
        }
    }
}
