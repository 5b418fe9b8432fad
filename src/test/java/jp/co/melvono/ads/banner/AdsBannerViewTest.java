/*
 * Checks AdsBannerView through AdsSdk.loadAd inside a real Activity. A banner passed as a
 * JSONObject or a Map, or replayed from a getUserAds fetch, must show in the view's popupWindow at
 * the vertical place its type selects. Its content must load into the popup's web view, and a
 * markDisplayed, onclick or onremove request must reach the server. The setup creates the server,
 * the activity and the receiver in that order, and the teardown undoes them in reverse. shown
 * idles the main looper because display happens in posted work; sentPath reads the server's
 * requests by index.
 */
package jp.co.melvono.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adserver.AdServer;
import jp.co.melvono.ads.AdsSdk;
import jp.co.melvono.ads.R;
import jp.co.melvono.ads.TestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsBannerViewTest {
    private static final String SALE = "<p>Sale</p>";
    private AdServer server;
    private ActivityController<Activity> activityController;
    private Activity activity;
    private AdsBannerView bannerView;
    /** The banner broadcasts, as the view receives them. */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Registered with LocalBroadcastManager only, so it sees just the view's local broadcasts
     * under RECEIVED_MESSAGE.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void placeTheViewInAnActivity() throws Exception {
        server = TestServer.start();
        activityController = Robolectric.buildActivity(Activity.class).setup();
        activity = activityController.get();
        bannerView = new AdsBannerView(activity);
        activity.setContentView(bannerView);
        // Lets the view finish attaching to the window before any banner is loaded.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(AdsBannerView.RECEIVED_MESSAGE));
    }

    @After
    public void closeTheActivity() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        activityController.destroy();
        server.stop();
    }

    private static JSONObject banner(int type) throws Exception {
        // Every test banner is 320 by 50 with the same content, url and ads_id; only the type
        // varies.
        return new JSONObject().put("content", SALE).put("width", 320).put("height", 50)
                .put("type", type).put("url", "https://shop.example.com/sale").put("ads_id", "AD-7");
    }

    /** The shown popup's web view, once the broadcast is handled; checks the popup's place. */
    private WebView shown(int verticalGravity, String content) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bannerView.popupWindow.isShowing());
        // The popup's root view carries WindowManager.LayoutParams. Masking with
        // VERTICAL_GRAVITY_MASK drops the horizontal bits, so BOTTOM | CENTER_HORIZONTAL still
        // compares as BOTTOM.
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) bannerView.popupWindow.getContentView().getRootView().getLayoutParams();
        assertEquals(verticalGravity, place.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        WebView webView = bannerView.popupWindow.getContentView().findViewById(R.id.webView);
        assertEquals(content, shadowOf(webView).getLastLoadData().data);
        return webView;
    }

    private String sentPath(int index) throws Exception {
        String request = TestServer.await(server, index + 1).get(index);
        // Matches ads_id exactly as it is serialized, with no spaces; passing the request as the
        // message shows it when the check fails.
        assertTrue(request, request.contains("\"ads_id\":\"AD-7\""));
        return request.substring(0, request.indexOf(' '));
    }

    @Test
    public void loadAdShowsTheBannerAtItsPlaceAndMarksItDisplayed() throws Exception {
        AdsSdk.loadAd(activity, banner(AdsBannerView.ADS_TYPE_BOTTOM));
        shown(Gravity.BOTTOM, SALE);
        // The view's first broadcast carries the banner's height as an int extra.
        assertEquals(50, broadcasts.get(0).getIntExtra("height", -1));
        assertEquals("/app/api/banner/markDisplayed", sentPath(0));

        Map<String, String> data = new HashMap<>();
        // The Map form holds every value as a string, type included; for example width becomes
        // "320".
        for (String key : new String[]{"content", "width", "height", "url", "ads_id"}) {
            data.put(key, banner(0).get(key).toString());
        }
        data.put("type", "" + AdsBannerView.ADS_TYPE_CENTER);
        AdsSdk.loadAd(activity, data);
        shown(Gravity.CENTER_VERTICAL, SALE);
        assertEquals("/app/api/banner/markDisplayed", sentPath(1));

        AdsSdk.loadAd(activity, banner(AdsBannerView.ADS_TYPE_TOP));
        shown(Gravity.TOP, SALE);
        assertEquals("/app/api/banner/markDisplayed", sentPath(2));

        JSONObject withoutUrl = banner(0);
        withoutUrl.remove("url");
        // Nulling the field lets the final assertNull prove that a banner without a url creates no
        // popup.
        bannerView.popupWindow = null;
        AdsSdk.loadAd(activity, withoutUrl);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(bannerView.popupWindow);
    }

    @Test
    public void touchingTheBannerClicksItAndOpensItsUrl() throws Exception {
        AdsSdk.loadAd(activity, banner(AdsBannerView.ADS_TYPE_BOTTOM));
        WebView webView = shown(Gravity.BOTTOM, SALE);
        // A touch down at (10, 10) must close the popup, start ACTION_VIEW on the banner's url,
        // and send onclick as the second request, after markDisplayed.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(bannerView.popupWindow.isShowing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example.com/sale", opened.getDataString());
        assertEquals("/app/api/banner/onclick", sentPath(1));
    }

    @Test
    public void tappingCloseRemovesTheBanner() throws Exception {
        AdsSdk.loadAd(activity, banner(AdsBannerView.ADS_TYPE_CENTER));
        shown(Gravity.CENTER_VERTICAL, SALE);
        // Clicking the close image must hide the popup and send onremove after markDisplayed.
        bannerView.popupWindow.getContentView().findViewById(R.id.ivClose).performClick();
        assertFalse(bannerView.popupWindow.isShowing());
        assertEquals("/app/api/banner/onremove", sentPath(1));
    }

    @Test
    public void loadAdReplaysTheFetchedBannerWithItsSize() throws Exception {
        AdsSdk.saveMemberCode(activity, "M-1001");
        TestServer.Answers answers = new TestServer.Answers();
        AdsSdk.getUserAds(activity, answers);
        // Waiting for the answer ensures the fetched banner is kept before loadAd(activity)
        // replays it.
        answers.next();
        assertTrue(AdsSdk.hasPendingAd(activity));

        AdsSdk.loadAd(activity);
        // The content and size come from the server's data for this member code, not from
        // banner(); the replayed banner is placed at the bottom.
        shown(Gravity.BOTTOM, "<h1>Spring sale: 20% off</h1>");
        assertEquals(320, broadcasts.get(0).getIntExtra("width", -1));
        assertEquals(50, broadcasts.get(0).getIntExtra("height", -1));
        // Index 1 because the getUserBanner fetch was request 0.
        assertEquals("/app/api/banner/markDisplayed", sentPath(1));
    }
}
