/*
 * Builds and sends one JSON POST to the ad server, synchronously on the calling thread. The
 * constructor fixes the full URL from the ads_api_url meta-data plus a path, so each instance
 * talks to one endpoint. Each request method builds a body through buildRequestBody, adds its own
 * fields and hands it to sendRequest. sendRequest posts the body, stores a returned banner in
 * shared preferences when asked, then reports to the listener. Network errors and missing
 * locations reach onFailed as ErrorCode ordinals, while JSON errors are thrown to the caller.
 */
package jp.co.melvono.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the ad server. It POSTs JSON with the app's four values to the server's address,
 * the application meta-data ads_api_url, plus the path, and hands the answer to the listener
 * where there is one. A failure reaches the listener's onFailed with the ErrorCode's ordinal.
 */
final class ApiRequest {
    /**
     * Used for both the connect and the read timeout, so a slow server can hold one call for up to
     * about 10 s in each phase.
     */
    private static final int TIMEOUT_MS = 10000;

    private final Context context;
    private final String appId, appKey, appName, companyId;
    private final DeviceInfo deviceInfo;
    private final String url;
    /**
     * May be null, in which case every report is skipped and a failure is only seen by the caller
     * through a thrown exception.
     */
    private final DataSenderListener listener;
    /**
     * Set by getUserBanner: the banner in the answer is kept for hasPendingAd and loadAd.
     */
    private boolean keepsBanner = false;

    /**
     * Builds a request whose body carries only the four app values and no device fields.
     */
    ApiRequest(Context context, String appId, String appKey, String appName, String companyId, String path, DataSenderListener listener) throws PackageManager.NameNotFoundException {
        this(context, appId, appKey, appName, companyId, null, path, listener);
    }

    ApiRequest(Context context, String appId, String appKey, String appName, String companyId, DeviceInfo deviceInfo, String path, DataSenderListener listener) throws PackageManager.NameNotFoundException {
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
        this.appName = appName;
        this.companyId = companyId;
        this.deviceInfo = deviceInfo;
        this.listener = listener;
        // The server address is read once here, so every send from this instance goes to the same
        // URL.
        this.url = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("ads_api_url") + path;
    }

    /**
     * The app's values, the device info where there is one, and with allowSendGps the device's
     * location now. When no location can be had the listener is told and the exception thrown.
     */
    JSONObject buildRequestBody(boolean allowSendGps) throws JSONException, LocationException {
        JSONObject body = new JSONObject();
        body.put("app_id", appId);
        body.put("app_key", appKey);
        body.put("app_name", appName);
        body.put("company_id", companyId);
        // Without a DeviceInfo, only the four app values are sent.
        if (deviceInfo != null) {
            // Empty values are left out.
            body.putOpt("device_id", StringUtils.nullIfEmpty(deviceInfo.deviceId));
            body.putOpt("version_name", StringUtils.nullIfEmpty(deviceInfo.versionName));
            body.putOpt("store_id", StringUtils.nullIfEmpty(deviceInfo.storeId));
            body.putOpt("extend1", StringUtils.nullIfEmpty(deviceInfo.extend1));
            body.putOpt("extend2", StringUtils.nullIfEmpty(deviceInfo.extend2));
            body.putOpt("extend3", StringUtils.nullIfEmpty(deviceInfo.extend3));
            body.putOpt("extend4", StringUtils.nullIfEmpty(deviceInfo.extend4));
        }
        // Within this class only requestLocation passes true, so every other request carries no
        // coordinates.
        if (allowSendGps) {
            try {
                LocationProvider locationProvider = new FusedLocationProvider(context);
                Location location = locationProvider.getLocation();
                body.put("lat", location.getLatitude());
                body.put("long", location.getLongitude());
            } catch (LocationException e) {
                // Reported to the listener before being rethrown, so both the listener and the
                // caller learn that nothing was sent.
                fail(e.errorCode);
                throw e;
            }
        }
        return body;
    }

    /**
     * Blocks until the server answers or times out, so it has to run off the main thread. When a
     * banner is wanted, it is stored before onResponse runs, so it is already in preferences when
     * the listener is called. Network failures go to onFailed and are never thrown.
     */
    void sendRequest(JSONObject body) {
        SenderRequest request = new SenderRequest(body.toString());
        request.listener = listener;
        try {
            String response = post(request.content);
            if (keepsBanner) {
                keepBanner(response);
            }
            if (request.listener != null) {
                request.listener.onResponse(response);
            }
        } catch (NetworkException e) {
            fail(e.errorCode);
        }
    }

    void registerDeviceToken(String memberCode, String deviceToken) throws JSONException, LocationException {
        // No location is sent; the member code goes under device_code and the token under token.
        JSONObject body = buildRequestBody(false);
        body.put("device_code", memberCode);
        body.put("token", deviceToken);
        sendRequest(body);
    }

    void getUserBanner(String memberCode) throws JSONException, LocationException {
        JSONObject body = buildRequestBody(false);
        body.put("member_code", memberCode);
        // Set before sending so that sendRequest keeps the banner from this answer. Nothing clears
        // it, so it stays set for any later send on this same instance.
        keepsBanner = true;
        sendRequest(body);
    }

    /**
     * The body is the same for click, removal and display; the event is told apart only by the
     * path this instance was built with.
     */
    void clickBanner(String adsId, String memberCode) throws JSONException, LocationException {
        sendBannerEvent(adsId, memberCode);
    }

    void removeBanner(String adsId, String memberCode) throws JSONException, LocationException {
        sendBannerEvent(adsId, memberCode);
    }

    void markBannerDisplayed(String adsId, String memberCode) throws JSONException, LocationException {
        sendBannerEvent(adsId, memberCode);
    }

    /**
     * type is 1 for an enter and 0 for an exit, as GeofenceTracker sets it. radius is the
     * geofence's radius in metres, so one shop can post several transitions for its different
     * circles.
     */
    void postGeoFenceTransitionTrigger(String shopId, int radius, int type) throws JSONException, LocationException {
        JSONObject body = buildRequestBody(false);
        body.put("shop_id", shopId);
        body.put("radius", radius);
        body.put("type", type);
        sendRequest(body);
    }

    /**
     * Asks for the shops around the device's location now.
     */
    void requestLocation() throws JSONException, LocationException {
        // The only request that asks for the device location. A LocationException therefore means
        // the body was never built and nothing was sent.
        sendRequest(buildRequestBody(true));
    }

    private void sendBannerEvent(String adsId, String memberCode) throws JSONException, LocationException {
        JSONObject body = buildRequestBody(false);
        body.put("ads_id", adsId);
        body.put("member_code", memberCode);
        sendRequest(body);
    }

    /**
     * Keeps the answer's banner under the keys that AdsSdk.hasPendingAd and loadAd(Context) read.
     * An answer without a complete banner keeps nothing.
     */
    private void keepBanner(String response) {
        try {
            // An answer that is not JSON at all throws here and is caught below.
            JSONObject banner = new JSONObject(response).optJSONObject("banner");
            if (banner == null) {
                return;
            }
            // Every getter runs before commit, so a banner missing any field throws first and the
            // pending edits are dropped. No partial banner is written, and any earlier banner
            // stays in the file named after the package.
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            editor.putString("content", banner.getString("content"));
            editor.putInt("width", banner.getInt("width"));
            editor.putInt("height", banner.getInt("height"));
            editor.putInt("type", banner.getInt("type"));
            editor.putString("url", banner.getString("url"));
            editor.putString("ads_id", banner.getString("ads_id"));
            // commit writes synchronously on this sending thread and returns only after the file
            // is written.
            editor.commit();
        } catch (JSONException e) {
            // not a banner; nothing is kept
        }
    }

    /**
     * Listeners receive the enum's ordinal, not the enum itself, so reordering the ErrorCode
     * constants changes the numbers they see.
     */
    private void fail(ErrorCode errorCode) {
        if (listener != null) {
            listener.onFailed(errorCode.ordinal());
        }
    }

    /**
     * Returns the whole response body as UTF-8 text. The finally block disconnects the connection
     * on every path, including when a status check throws.
     */
    private String post(String content) throws NetworkException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The body is written before getResponseCode, which is the call that waits for the
                // server's answer.
                OutputStream out = connection.getOutputStream();
                out.write(content.getBytes("UTF-8"));
                out.close();
                int responseCode = connection.getResponseCode();
                // A server error may pass on a later try; any other answer but success will not.
                if (responseCode >= 500) {
                    throw new NetworkException(ErrorCode.NETWORK_RETRIABLE_ERROR);
                } else if (responseCode >= 300) {
                    throw new NetworkException(ErrorCode.NETWORK_UNRETRIABLE);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The body is read in 4 KB chunks until end of stream, so the whole answer is held
                // in memory before it is returned.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    response.write(buffer, 0, n);
                }
                in.close();
                return response.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (SocketTimeoutException e) {
            throw new NetworkException(ErrorCode.NETWORK_TIMEOUT, e);
        } catch (IOException e) {
            throw new NetworkException(ErrorCode.NETWORK_PROBLEM_ERROR, e);
        }
    }
}
