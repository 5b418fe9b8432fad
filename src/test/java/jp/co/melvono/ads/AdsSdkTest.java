/*
 * Exercises AdsSdk's static calls against a fresh AdServer per test. Each test makes a call, then
 * reads back what the server received and, for calls that take a DataSenderListener, the answer
 * that reached the Answers queue. TestServer.start points the app's ads_api_url metadata at the
 * new server's port, so startServer must run before any SDK call; stopServer frees the port
 * afterwards. The helper sent checks the fields every request carries. The tests also cover where
 * the member code is stored, the pending banner, the location fields and the error path.
 */
package jp.co.melvono.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import adserver.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One queue serves a whole test: each next() takes the oldest answer, waiting up to 10 s, and
     * gives null on a timeout, so the assertEquals fails instead of hanging.
     */
    private final TestServer.Answers answers = new TestServer.Answers();
    private AdServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits until at least index + 1 requests have arrived, then takes the one at index, oldest
     * first, and parses everything after the first space as the JSON body.
     */
    private JSONObject sent(int index, String path) throws Exception {
        String request = TestServer.await(server, index + 1).get(index);
        // The path ends at the first space because the server keeps each request as the path, a
        // space, then the raw body.
        assertEquals(path, request.substring(0, request.indexOf(' ')));
        JSONObject body = new JSONObject(request.substring(request.indexOf(' ') + 1));
        // Every request, whatever its path, is expected to carry these same four identity fields.
        assertEquals("garmerex", body.getString("app_id"));
        assertEquals("garmerex-key", body.getString("app_key"));
        assertEquals("Garmerex", body.getString("app_name"));
        assertEquals("melvono", body.getString("company_id"));
        return body;
    }

    @Test
    public void memberCodeIsKeptInThePackagePreferences() {
        // A member code that was never saved reads as an empty string, not null.
        assertEquals("", AdsSdk.getMemberCode(app));
        AdsSdk.saveMemberCode(app, "M-1001");
        // Pins where the code lives: the preference file named after the package, under the key
        // memberCode; renaming either breaks this test and the getUserAds one.
        assertEquals("M-1001", app.getSharedPreferences("com.garmerex", Context.MODE_PRIVATE).getString("memberCode", null));
        assertEquals("M-1001", AdsSdk.getMemberCode(app));
    }

    @Test
    public void registDeviceTokenSendsMemberCodeAndToken() throws Exception {
        AdsSdk.registDeviceToken(app, "M-1001", "token-1");
        JSONObject body = sent(0, "/app/registDeviceToken");
        assertEquals("M-1001", body.getString("device_code"));
        assertEquals("token-1", body.getString("token"));
    }

    @Test
    public void collectDeviceInfoWithGpsSendsTheValuesAndTheLocation() throws Exception {
        // The fix is simulated before the call so the GPS branch has a location to send; its
        // coordinates must come back as lat and long.
        TestServer.fix(35.68, 139.76);
        AdsSdk.collectDeviceInfo(app, true, "device-1", "1.2.0", "store-9", "a", "", "c", "d", answers);
        assertEquals("{\"status\":true}", answers.next());
        JSONObject body = sent(0, "/app/postDeviceInfo");
        assertEquals("device-1", body.getString("device_id"));
        assertEquals("1.2.0", body.getString("version_name"));
        assertEquals("store-9", body.getString("store_id"));
        assertEquals("a", body.getString("extend1"));
        // An empty extra such as extend2 is left out of the body, while the non-empty ones are
        // sent; extend3 goes unchecked.
        assertFalse(body.has("extend2"));
        assertEquals("d", body.getString("extend4"));
        assertEquals(35.68, body.getDouble("lat"), 1e-9);
        assertEquals(139.76, body.getDouble("long"), 1e-9);
    }

    @Test
    public void collectDeviceInfoWithoutGpsCarriesNoLocation() throws Exception {
        TestServer.fix(35.68, 139.76);
        // Goes through the DeviceInfo overload with null extras; because gps is false, no lat or
        // long is sent even though a fix exists.
        AdsSdk.collectDeviceInfo(app, false, new DeviceInfo("device-1", "1.2.0", "store-9", null, null, null, null), answers);
        assertEquals("{\"status\":true}", answers.next());
        JSONObject body = sent(0, "/app/postDeviceInfo");
        assertEquals("device-1", body.getString("device_id"));
        assertFalse(body.has("lat"));
        assertFalse(body.has("long"));
    }

    @Test
    public void getUserAdsAnswersTheMembersBannerAndKeepsIt() throws Exception {
        AdsSdk.saveMemberCode(app, "M-1001");
        assertFalse(AdsSdk.hasPendingAd(app));
        AdsSdk.getUserAds(app, answers);
        JSONObject banner = new JSONObject(answers.next()).getJSONObject("banner");
        assertEquals("AD-7", banner.getString("ads_id"));
        // The server chooses the banner by the member code in the body, so the saved code has to
        // be sent for the ads_id to match.
        assertEquals("M-1001", sent(0, "/app/api/banner/getUserBanner").getString("member_code"));
        assertTrue(AdsSdk.hasPendingAd(app));
        SharedPreferences kept = app.getSharedPreferences("com.garmerex", Context.MODE_PRIVATE);
        // getUserAds keeps the banner's height and url in the same preference file as the member
        // code; hasPendingAd turns true along with them.
        assertEquals(50, kept.getInt("height", 0));
        assertEquals("https://shop.example.com/sale", kept.getString("url", null));
    }

    @Test
    public void bannerEventsReachTheServer() throws Exception {
        AdsSdk.saveMemberCode(app, "M-1001");
        AdsSdk.clickAds(app, "AD-7");
        AdsSdk.removeAds(app, "AD-7");
        AdsSdk.markDisplayedAds(app, "AD-7");
        String[] paths = {"/app/api/banner/onclick", "/app/api/banner/onremove", "/app/api/banner/markDisplayed"};
        // The three calls must reach the server in call order, so request i is checked against
        // paths[i].
        for (int i = 0; i < paths.length; i++) {
            JSONObject body = sent(i, paths[i]);
            assertEquals("AD-7", body.getString("ads_id"));
            assertEquals("M-1001", body.getString("member_code"));
        }
    }

    @Test
    public void collectAroundLocationsSendsTheLocationAndAnswersTheShops() throws Exception {
        TestServer.fix(35.67, 139.76);
        AdsSdk.collectAroundLocations(app, answers);
        JSONObject shops = new JSONObject(answers.next());
        // The distance and the shop list come back exactly as the server's locations data holds
        // them.
        assertEquals(1000, shops.getInt("get_store_distance"));
        assertEquals("S-1", shops.getJSONArray("listLocations").getJSONObject(0).getString("shop_id"));
        assertEquals(35.67, sent(0, "/app/collectAroundLocations").getDouble("lat"), 1e-9);
    }

    @Test
    public void postGeoFenceTransitionTriggerSendsShopRadiusAndType() throws Exception {
        AdsSdk.postGeoFenceTransitionTrigger(app, "S-1", 200, 1);
        JSONObject body = sent(0, "/app/postGeoFenceTransitionTrigger");
        assertEquals("S-1", body.getString("shop_id"));
        assertEquals(200, body.getInt("radius"));
        assertEquals(1, body.getInt("type"));
    }

    @Test
    public void initAppKeepsEarlierValuesWhenMetaDataIsMissing() {
        AdsSdk.initApp(app);
        // Clearing the metadata after the first initApp makes the second call see none. The fields
        // are then read by reflection, so renaming appId or companyId breaks this test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        AdsSdk.initApp(app);
        assertEquals("garmerex", ReflectionHelpers.getStaticField(AdsSdk.class, "appId"));
        assertEquals("melvono", ReflectionHelpers.getStaticField(AdsSdk.class, "companyId"));
    }

    @Test
    public void anErrorAnswerReachesOnFailed() throws Exception {
        // Putting a path prefix on the base URL makes the request path unknown to the server,
        // which answers 404.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("ads_api_url", "http://localhost:" + server.getPort() + "/missing");
        AdsSdk.getUserAds(app, answers);
        // onFailed receives the ErrorCode's ordinal, and Answers queues it after "failed ".
        assertEquals("failed " + ErrorCode.NETWORK_UNRETRIABLE.ordinal(), answers.next());
        assertFalse(AdsSdk.hasPendingAd(app));
    }
}
