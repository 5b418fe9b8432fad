/*
 * Holds one geofence around a shop: its id, position, radius and entry state, built either
 * directly or from JSON. fromJson reads only shopID, lat, lng and radius, so name, address, active
 * and entered keep their defaults.
 */
package jp.co.melvono.ads;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeofenceItem {
    String shopID;
    private String name;
    private String address;
    LatLng latLng;
    int radius;
    private boolean active;
    /**
     * The full constructor copies active into this field, so an active item starts out entered;
     * the no-argument constructor and fromJson leave it false.
     */
    boolean entered;

    public GeofenceItem() {
    }

    public GeofenceItem(String shopID, String name, String address, LatLng latLng, int radius, boolean active) {
        this.shopID = shopID;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.radius = radius;
        this.active = active;
        this.entered = active;
    }

    @Override
    public String toString() {
        return "GeofenceItem{shopID='" + this.shopID + "', name='" + this.name + "', address='" + this.address + "', latLng=" + this.latLng + ", radius=" + this.radius + '}';
    }

    /**
     * Returns null instead of throwing when the text is not JSON or any of the four keys is
     * missing or unconvertible, so callers must check for null; for example, an object lacking
     * radius yields null.
     */
    public static GeofenceItem fromJson(String json) {
        GeofenceItem item = new GeofenceItem();
        try {
            JSONObject jsonObject = new JSONObject(json);
            item.shopID = jsonObject.getString("shopID");
            item.latLng = new LatLng(jsonObject.getDouble("lat"), jsonObject.getDouble("lng"));
            item.radius = jsonObject.getInt("radius");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return item;
    }
}
