/*
 * Holds seven device strings, set once by the constructor and read by ApiRequest.buildRequestBody,
 * which sends each under its own key.
 */
package jp.co.melvono.ads;

/**
 * The device values that collectDeviceInfo sends to the ad server.
 */
public class DeviceInfo {
    final String deviceId;
    final String versionName;
    final String storeId;
    final String extend1;
    final String extend2;
    final String extend3;
    final String extend4;

    /**
     * Any value may be empty; it is then left out of the request body.
     */
    public DeviceInfo(String deviceId, String versionName, String storeId, String extend1, String extend2, String extend3, String extend4) {
        this.deviceId = deviceId;
        this.versionName = versionName;
        this.storeId = storeId;
        this.extend1 = extend1;
        this.extend2 = extend2;
        this.extend3 = extend3;
        this.extend4 = extend4;
    }
}
