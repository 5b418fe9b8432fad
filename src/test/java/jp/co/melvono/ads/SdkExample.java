/*
 * Runs the SDK's calls in the order an app would, against a server that is already running at the
 * address in the manifest metadata, and prints each answer. It starts no server of its own.
 * Instead it counts the requests already kept via GET /received and uses that count as an offset,
 * so requests from earlier runs are skipped in the final listing. After the banner and shop calls
 * it turns on background mode, starts the job service and feeds it three fixes. Each time it waits
 * for the number of requests that fix should cause.
 */
package jp.co.melvono.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import jp.co.melvono.ads.banner.AdsBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app drives it, under Robolectric, against the running ad server stand-in at the
 * manifest's ads_api_url (start it first). Not a test: the README's example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private static final double METRE = 1 / 111195.0;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestServer.Answers answers = new TestServer.Answers();
    private String server;

    /** What the server was sent so far, once it holds at least count requests (or after 10 s). */
    private List<String> received(int count) throws Exception {
        // Polls GET /received every 50 ms, up to 200 times, until it has count lines. It then
        // returns whatever it last read, even if that is fewer, so a timeout is not reported.
        List<String> lines = Arrays.asList();
        for (int i = 0; i < 200 && lines.size() < count; i++) {
            Thread.sleep(50);
            try (InputStream in = new URL(server + "/received").openStream()) {
                String text = new String(in.readAllBytes(), "UTF-8");
                // An empty body means no requests; splitting "" would give one empty element, so
                // it is treated as an empty list.
                lines = text.isEmpty() ? Arrays.<String>asList() : Arrays.asList(text.split("\n"));
            }
        }
        return lines;
    }

    @Test
    public void run() throws Exception {
        server = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("ads_api_url");
        int before = received(0).size();
        System.out.println("Ad server: " + server + " (" + before + " requests kept before)");
        // The fix comes first so the GPS variant of collectDeviceInfo has a location to send.
        TestServer.fix(35.6730, 139.7650);

        AdsSdk.saveMemberCode(app, "M-1001");
        System.out.println("member code: " + AdsSdk.getMemberCode(app));
        AdsSdk.registDeviceToken(app, AdsSdk.getMemberCode(app), "push-token-123");
        AdsSdk.collectDeviceInfo(app, true, "device-42", "1.0.0", "store-1", "plan-a", "", "", "", answers);
        System.out.println("collectDeviceInfo with GPS -> " + answers.next());
        AdsSdk.collectDeviceInfo(app, false, new DeviceInfo("device-42", "1.0.0", "store-1", null, null, null, null), answers);
        System.out.println("collectDeviceInfo without GPS -> " + answers.next());
        AdsSdk.getUserAds(app, answers);
        System.out.println("getUserAds -> " + answers.next());
        System.out.println("hasPendingAd: " + AdsSdk.hasPendingAd(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new AdsBannerView(activity));
        // Idling runs what the main looper has queued: here the attach work, and after loadAd the
        // popup display, so the popup exists by the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
        AdsSdk.loadAd(activity);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        WebView webView = popup.getContentView().findViewById(R.id.webView);
        System.out.println("banner popup " + (popup.isShowing() ? "showing: " : "not showing: ") + shadowOf(webView).getLastLoadData().data);
        AdsSdk.clickAds(app, "AD-7");
        AdsSdk.removeAds(app, "AD-7");
        AdsSdk.markDisplayedAds(app, "AD-7");
        AdsSdk.collectAroundLocations(app, answers);
        System.out.println("collectAroundLocations -> " + answers.next());

        AdsSdk.locationUpdateBackgroundMode(app, true);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE);
        System.out.println("scheduled job: " + scheduler.getAllPendingJobs().get(0).getId());
        AdsSdkJobService service = Robolectric.setupService(AdsSdkJobService.class);
        service.onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Nine requests come before the job: the token, two device infos, the banner fetch,
        // loadAd's markDisplayed, click, remove, markDisplayed and the shop fetch.
        int sent = received(before + 9).size();
        // 150 m from shop S-1, then at the shop, then 700 m away
        double[] fixes = {35.6717 + 150 * METRE, 35.6717, 35.6717 + 700 * METRE};
        // The same counts that LocationTest checks: a fetch plus four transitions, then one, then
        // three.
        int[] expected = {5, 1, 3};
        for (int i = 0; i < fixes.length; i++) {
            TestServer.fix(fixes[i], 139.7650);
            // Each wait adds to the count actually received, so a short count carries forward
            // instead of stopping the run.
            sent = received(sent + expected[i]).size();
        }
        service.onStopJob(null);
        AdsSdk.locationUpdateBackgroundMode(app, false);

        System.out.println("The server received:");
        // subList drops the requests that were kept before this run started.
        for (String request : received(sent).subList(before, sent)) {
            System.out.println("  " + request);
        }
    }
}
