/*
 * Turns fused location fixes into shop geofence enter and exit posts. start builds a Google API
 * client and a background HandlerThread, and once connected a listener gets fixes on that thread's
 * looper. The first fix, and any fix at least storeDistance from lastLocation, fetches the shop
 * list through AdsSdk.collectAroundLocations and rebuilds geoFences; other fixes are checked
 * against the cached list. Each check compares a distance with each geofence's radius and entered
 * flag and posts transitions through AdsSdk.postGeoFenceTransitionTrigger. The fields are shared,
 * unsynchronised, between the listener thread and the threads that deliver server responses.
 */
package jp.co.melvono.ads;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a fused location listener running while a service drives it: AdsSdkJobService from API
 * 21, AdsSdkService below. It checks each fix against a shop geofence list fetched from the server
 * and posts enter and exit transitions.
 */
final class GeofenceTracker {

    /**
     * Used to build the client, and through getApplicationContext when posting transitions.
     */
    private final Context context;
    /**
     * Null while stopped. start builds a client only while this is null, so calling start twice
     * keeps a single client.
     */
    GoogleApiClient googleApiClient = null;
    /**
     * The listener currently registered with the client, kept so that a new connection or stop can
     * remove it.
     */
    LocationListener locationListener = null;
    /**
     * Rebuilt wholly on each successful fetch. Each shop gives one entry per push radius plus one
     * for its visit radius, and the list is sorted by radius, largest first.
     */
    ArrayList<GeofenceItem> geoFences = new ArrayList<>();
    /**
     * Supplies the looper on which location updates arrive. It is created in start after the
     * client and quit in stop.
     */
    HandlerThread listenerThread = null;
    /**
     * The fix at which the shop list was last requested. It is null until the first fix arrives.
     */
    Location lastLocation = null;
    /**
     * Distance in metres a device must move before the shop list is fetched again. It stays -1
     * until a response succeeds, and while it is 0 or less movement never triggers a refetch.
     */
    int storeDistance = -1;

    GeofenceTracker(Context context) {
        this.context = context;
    }

    /**
     * Repeated calls while running create nothing new, because both the client and the thread are
     * built only when their field is null.
     */
    void start() {
        // One client per service instance, reused across onStartJob calls until onStopJob clears
        // it.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .build();
            // Location updates are requested only inside onConnected, so no fix arrives until the
            // connection completes.
            googleApiClient.connect();
            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    try {
                        // Updates arrive only after the device moves at least 3 metres. Low-power
                        // priority lets the provider deliver less often than the requested 16 ms
                        // interval.
                        LocationRequest locationRequest = new LocationRequest()
                                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                                .setSmallestDisplacement(3)
                                .setInterval(16);
                        // replace any listener registered by an earlier connection
                        if (locationListener != null) {
                            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
                        }
                        locationListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // First fix: remember it as the fetch point and request the shops
                                // around it.
                                if (lastLocation == null) {
                                    lastLocation = location;

                                    // The response may arrive after several more fixes. Those
                                    // fixes take the else branch, where storeDistance is still -1,
                                    // so they only check the cached list, which is empty before
                                    // the first successful fetch.
                                    AdsSdk.collectAroundLocations(context, new DataSenderListener() {

                                        @Override
                                        public void onFailed(int errorCode) {
                                            // On failure the same request is queued again with
                                            // this same listener.
                                            AdsSdk.collectAroundLocations(context, this);
                                        }

                                        // A missing key throws JSONException, which is only
                                        // printed. Because geoFences was cleared first, a failed
                                        // parse can leave it part-filled, and storeDistance may
                                        // already hold the new value.
                                        @Override
                                        public void onResponse(String response) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                // A false status changes nothing: geoFences,
                                                // storeDistance and every entered flag stay as they
                                                // were.
                                                if (jsonObject.getBoolean("status")) {
                                                    // The list is rebuilt from scratch, so every
                                                    // geofence loses its entered state on each
                                                    // successful fetch.
                                                    geoFences.clear();
                                                    // Stored in metres and compared later against the
                                                    // distance moved from lastLocation.
                                                    storeDistance = jsonObject.getInt("get_store_distance");
                                                    // Example: push radii [500, 100] and a visit radius
                                                    // of 30 give three entries for that shop. The
                                                    // entries at 500 and 100 start not entered, and the
                                                    // one at 30 starts entered.
                                                    JSONArray locationsJsonArray = jsonObject.getJSONArray("listLocations");
                                                    for (int i = 0; i < locationsJsonArray.length(); i++) {
                                                        JSONObject shopJsonObject = locationsJsonArray.getJSONObject(i);
                                                        String shopId = shopJsonObject.getString("shop_id");
                                                        String shopName = shopJsonObject.getString("name");
                                                        String address = shopJsonObject.getString("address");
                                                        JSONObject locationJsonObject = shopJsonObject.getJSONObject("location");
                                                        // Each push radius becomes its own geofence that
                                                        // starts outside (entered false), so its first check
                                                        // can only report an enter.
                                                        JSONArray pushRadiusJsonArray = shopJsonObject.getJSONArray("push_noti_radius");
                                                        for (int j = 0; j < pushRadiusJsonArray.length(); j++) {
                                                            int radius = pushRadiusJsonArray.getInt(j);
                                                            // A shop with an empty push_noti_radius array gets
                                                            // only its visit geofence.
                                                            GeofenceItem g = new GeofenceItem(
                                                                    shopId,
                                                                    shopName,
                                                                    address,
                                                                    new LatLng(locationJsonObject.getDouble("lat"), locationJsonObject.getDouble("long")),
                                                                    radius,
                                                                    false
                                                            );
                                                            geoFences.add(g);
                                                        }

                                                        // The visit radius geofence starts as entered, so
                                                        // its first check can only report an exit (type 0),
                                                        // never an enter.
                                                        int radius = shopJsonObject.getInt("visit_store_radius");
                                                        GeofenceItem g = new GeofenceItem(
                                                                shopId,
                                                                shopName,
                                                                address,
                                                                new LatLng(locationJsonObject.getDouble("lat"), locationJsonObject.getDouble("long")),
                                                                radius,
                                                                true
                                                        );
                                                        geoFences.add(g);
                                                    }
                                                    // Larger radii come first, so when one fix crosses
                                                    // several circles of a shop, the outer transitions
                                                    // are posted before the inner ones.
                                                    Collections.sort(geoFences, new Comparator<GeofenceItem>() {
                                                        @Override
                                                        public int compare(GeofenceItem g1, GeofenceItem g2) {
                                                            return g1.radius > g2.radius ? -1 : 1;
                                                        }
                                                    });

                                                    // Every new geofence is checked right after the
                                                    // fetch, so a device already inside a push circle
                                                    // has its enter posted at once.
                                                    for (GeofenceItem geo : geoFences) {
                                                        Location l = new Location("");
                                                        l.setLatitude(geo.latLng.latitude);
                                                        l.setLongitude(geo.latLng.longitude);
                                                        // Measured from the fix that caused the fetch, not
                                                        // from whatever fix is newest when the response
                                                        // arrives.
                                                        float distance = lastLocation.distanceTo(l);
                                                        // check enter 正在从外向内介入
                                                        int type = -1;
                                                        // Example: radius 100 m, not entered, distance 80 m
                                                        // gives type 1 and entered becomes true. A later fix
                                                        // at 120 m gives type 0 and entered becomes false. A
                                                        // fix at 90 m while entered posts nothing.
                                                        if (!geo.entered && distance <= geo.radius) {// device is entering the geofence
                                                            type = 1;
                                                        } else if (geo.entered && distance > geo.radius) {//device is exiting the geofence
                                                            type = 0;
                                                        } else {
                                                            continue;
                                                        }
                                                        // entered becomes true for an enter and false for an
                                                        // exit, so one circle never posts the same
                                                        // transition twice in a row.
                                                        geo.entered = type != 0;
                                                        // Each transition is queued as its own request on
                                                        // the SDK's single worker thread.
                                                        AdsSdk.postGeoFenceTransitionTrigger(context.getApplicationContext(), geo.shopID, geo.radius, type);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                // A parse error is only printed; unlike onFailed, no
                                                // retry is made.
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    // Refetch only after moving at least storeDistance from the
                                    // fetch point. With 500 m, a fix 499 m away uses the cached
                                    // list and a fix 500 m away fetches again. lastLocation moves
                                    // before the response arrives, so later fixes are measured
                                    // from the new point.
                                    if (storeDistance > 0 && lastLocation.distanceTo(location) >= storeDistance) {
                                        lastLocation = location;

                                        // Same failure retry and same parsing as in the
                                        // first-fetch branch; any change to one has to be mirrored
                                        // in the other.
                                        AdsSdk.collectAroundLocations(context, new DataSenderListener() {
                                            @Override
                                            public void onFailed(int errorCode) {
                                                AdsSdk.collectAroundLocations(context, this);
                                            }

                                            @Override
                                            public void onResponse(String response) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(response);
                                                    // The rebuild drops every earlier entered flag. A
                                                    // visit circle the device is still inside starts
                                                    // entered and posts nothing, while a push circle it
                                                    // is still inside posts a fresh enter.
                                                    if (jsonObject.getBoolean("status")) {
                                                        geoFences.clear();
                                                        // The threshold can change with each answer, so the
                                                        // next refetch distance is whatever this server
                                                        // answer gives.
                                                        storeDistance = jsonObject.getInt("get_store_distance");
                                                        JSONArray locationsJsonArray = jsonObject.getJSONArray("listLocations");
                                                        for (int i = 0; i < locationsJsonArray.length(); i++) {
                                                            JSONObject shopJsonObject = locationsJsonArray.getJSONObject(i);
                                                            String shopId = shopJsonObject.getString("shop_id");
                                                            String shopName = shopJsonObject.getString("name");
                                                            String address = shopJsonObject.getString("address");
                                                            JSONObject locationJsonObject = shopJsonObject.getJSONObject("location");
                                                            JSONArray pushRadiusJsonArray = shopJsonObject.getJSONArray("push_noti_radius");
                                                            for (int j = 0; j < pushRadiusJsonArray.length(); j++) {
                                                                int radius = pushRadiusJsonArray.getInt(j);
                                                                GeofenceItem g = new GeofenceItem(
                                                                        shopId,
                                                                        shopName,
                                                                        address,
                                                                        new LatLng(locationJsonObject.getDouble("lat"), locationJsonObject.getDouble("long")),
                                                                        radius,
                                                                        false
                                                                );
                                                                geoFences.add(g);
                                                            }

                                                            int radius = shopJsonObject.getInt("visit_store_radius");
                                                            GeofenceItem g = new GeofenceItem(
                                                                    shopId,
                                                                    shopName,
                                                                    address,
                                                                    new LatLng(locationJsonObject.getDouble("lat"), locationJsonObject.getDouble("long")),
                                                                    radius,
                                                                    true
                                                            );
                                                            geoFences.add(g);
                                                        }
                                                        Collections.sort(geoFences, new Comparator<GeofenceItem>() {
                                                            @Override
                                                            public int compare(GeofenceItem g1, GeofenceItem g2) {
                                                                return g1.radius > g2.radius ? -1 : 1;
                                                            }
                                                        });

                                                        for (GeofenceItem geo : geoFences) {
                                                            Location l = new Location("");
                                                            l.setLatitude(geo.latLng.latitude);
                                                            l.setLongitude(geo.latLng.longitude);
                                                            // lastLocation was set just before this fetch to the
                                                            // fix that passed the threshold, so distances are
                                                            // measured from that fix.
                                                            float distance = lastLocation.distanceTo(l);
                                                            // check enter 正在从外向内介入
                                                            int type = -1;
                                                            if (!geo.entered && distance <= geo.radius) {// device is entering the geofence
                                                                type = 1;
                                                            } else if (geo.entered && distance > geo.radius) {//device is exiting the geofence
                                                                type = 0;
                                                            } else {
                                                                continue;
                                                            }
                                                            geo.entered = type != 0;
                                                            AdsSdk.postGeoFenceTransitionTrigger(context.getApplicationContext(), geo.shopID, geo.radius, type);
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    // As in the first branch, a parse error is only
                                                    // printed and no retry is made.
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } else {
                                        // With no refetch, the cached geofences are checked
                                        // against this new fix, and their entered flags carry over
                                        // between fixes.
                                        for (GeofenceItem geo : geoFences) {
                                            Location l = new Location("");
                                            l.setLatitude(geo.latLng.latitude);
                                            l.setLongitude(geo.latLng.longitude);
                                            // Here the new fix itself is measured, not
                                            // lastLocation.
                                            float distance = location.distanceTo(l);
                                            // check enter 正在从外向内介入
                                            int type = -1;
                                            if (!geo.entered && distance <= geo.radius) {// device is entering the geofence
                                                type = 1;
                                            } else if (geo.entered && distance > geo.radius) {//device is exiting the geofence
                                                type = 0;
                                            } else {
                                                continue;
                                            }
                                            geo.entered = type != 0;
                                            // Example: a 30 m visit circle at 25 m stays quiet
                                            // while entered. A next fix at 40 m posts type 0 and
                                            // clears entered, and a later fix back at 20 m posts
                                            // type 1.
                                            AdsSdk.postGeoFenceTransitionTrigger(context.getApplicationContext(), geo.shopID, geo.radius, type);
                                        }
                                    }
                                }
                            }
                        };
                        // Location callbacks are delivered on listenerThread's looper, not on the
                        // main thread.
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener, listenerThread.getLooper());
                    } catch (Exception e) {
                        // Any failure while setting up the request, such as a missing location
                        // permission, is only printed. The client then stays connected but
                        // delivers no fixes.
                        e.printStackTrace();
                    }
                }

                // Left empty. If the client connects again, onConnected runs again and replaces
                // the old listener.
                @Override
                public void onConnectionSuspended(int cause) {

                }
            });
        }
        // One background thread per service instance, kept until onStopJob.
        if (listenerThread == null) {
            // Background priority keeps location handling from competing with the app's UI thread.
            listenerThread = new HandlerThread("ListenerThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            listenerThread.start();
        }
    }

    /**
     * Nulls every handle so that a following start builds a new client, listener and thread.
     * geoFences, lastLocation and storeDistance are kept, so after a restart the first fix is
     * measured against the old fetch point instead of forcing a fetch.
     */
    void stop() {
        if (googleApiClient != null) {
            // Updates are removed while the client still exists, because removal needs that
            // client.
            if (locationListener != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
                locationListener = null;
            }
            // disconnect is tried only while a connection exists or is still being made.
            if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
                try {
                    // Errors while disconnecting are ignored so that cleanup still continues.
                    googleApiClient.disconnect();
                } catch (Exception e) {
                }
            }
            googleApiClient = null;
        }
        if (listenerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely lets messages already queued finish, while quit drops them.
                listenerThread.quitSafely();
            } else {
                listenerThread.quit();
            }
            // Cleared so that a following start creates and starts a fresh thread.
            listenerThread = null;
        }
    }
}
