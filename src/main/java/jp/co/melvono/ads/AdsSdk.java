/*
 * Static entry point that turns app calls into background server requests and local banner
 * broadcasts. Each network method checks for a null context, reloads the credentials from manifest
 * meta-data with initApp, then queues a task on one shared worker thread that builds an ApiRequest
 * for a fixed path. The task holds only a weak reference to the application context and drops the
 * request when that reference is cleared or the request throws. The loadAd overloads turn either
 * saved preferences or a JSON object into a string map and send it as a local broadcast built by
 * AdsBannerView. locationUpdateBackgroundMode starts or stops background location work as a plain
 * service or a scheduled job, depending on the API level.
 */
package jp.co.melvono.ads;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jp.co.melvono.ads.banner.AdsBannerView;

import org.json.JSONObject;

/**
 * 広告メイン再生クラス
 */

@SuppressWarnings("unused")
public class AdsSdk {

    /**
     * Shared by every request and set only by initApp. A missing meta-data key makes the field
     * null, while a failed lookup leaves the previous value in place.
     */
    private static String appId = null, appName = null, companyId = null, appKey = null;
    /**
     * A single thread runs queued requests one at a time, in the order they were submitted. A slow
     * request therefore delays every request queued after it.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * The same id is used to schedule and to cancel. Scheduling again with this id replaces the
     * pending job rather than adding a second one.
     */
    private static int jobId = 10001;

    /**
     * get member code
     *
     * @param context context
     */
    public static String getMemberCode(Context context) {

        // Reads the preferences file named after the package, the same file saveMemberCode writes.
        // Returns an empty string if no code was ever saved.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return preferences.getString("memberCode", "");
    }

    /**
     * 周辺ロケーションを取得
     *
     * @param context     context
     * @param dataSenderListener dataSenderListener
     */
    public static void collectAroundLocations(Context context, final DataSenderListener dataSenderListener) {

        // A null context means nothing is queued and the listener is never called.
        if (context == null) return;

        // Runs on the caller's thread before queuing, so the task reads whatever credentials the
        // static fields hold when it actually runs.
        initApp(context);
        // The task keeps the application context rather than the caller's context, so a queued
        // request does not keep an Activity alive.
        final Reference<Context> contextRef = new WeakReference<>(context.getApplicationContext());

        executor.execute(new Runnable() {

            @Override
            public void run() {

                // Re-checks the context on the worker thread because the weak reference may have
                // been cleared while the task waited in the queue.
                Context c = contextRef.get();
                if (c == null)
                    return;

                try {
                    // The listener is handed to ApiRequest. Exceptions are swallowed here, so the
                    // listener gets no failure signal from this method.
                    ApiRequest apiRequest = new ApiRequest(c, appId, appKey, appName, companyId, "/app/collectAroundLocations", dataSenderListener);
                    apiRequest.requestLocation();
                } catch (Exception e) {
                    // request failures are ignored
                }
            }
        });
    }

    /**
     *
     * 広告クリック用
     *
     * @param context context
     * @param adsId   ads id
     */
    @SuppressWarnings("unused")
    public static void clickAds(Context context, final String adsId) {

        if (context == null) return;

        initApp(context);
        final Reference<Context> contextRef = new WeakReference<>(context.getApplicationContext());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                Context c = contextRef.get();
                if (c == null)
                    return;

                try {
                    ApiRequest apiRequest = new ApiRequest(c, appId, appKey, appName, companyId, "/app/api/banner/onclick", null);
                    apiRequest.clickBanner(adsId, getMemberCode(c));
                } catch (Exception e) {
                    // request failures are ignored
                }
            }
        });
    }

    /**
     * デバイス情報をサーバへ送信
     *
     * @param context      context
     * @param allowSendGps allowSendGps
     * @param deviceId     deviceId
     * @param versionName  versionName
     * @param storeId      storeId
     * @param extend1      extend1
     * @param extend2      extend2
     * @param extend3      extend3
     * @param extend4      extend4
     * @param dataSenderListener dataSenderListener
     */
    public static void collectDeviceInfo(Context context, boolean allowSendGps, String deviceId, String versionName, String storeId, String extend1, String extend2, String extend3, String extend4, final DataSenderListener dataSenderListener) {
        // Packs the seven loose values into a DeviceInfo, in this order, and delegates to the
        // overload below.
        collectDeviceInfo(context, allowSendGps, new DeviceInfo(deviceId, versionName, storeId, extend1, extend2, extend3, extend4), dataSenderListener);
    }

    /**
     * デバイス情報をサーバへ送信
     *
     * @param context      context
     * @param allowSendGps allowSendGps
     * @param deviceInfo   deviceInfo
     * @param dataSenderListener dataSenderListener
     */
    public static void collectDeviceInfo(Context context, final boolean allowSendGps, final DeviceInfo deviceInfo, final DataSenderListener dataSenderListener) {

        if (context == null) return;

        initApp(context);
        final Reference<Context> contextRef = new WeakReference<>(context.getApplicationContext());

        executor.execute(new Runnable() {

            @Override
            public void run() {

                Context c = contextRef.get();
                if (c == null)
                    return;

                try {
                    ApiRequest apiRequest = new ApiRequest(c, appId, appKey, appName, companyId, deviceInfo, "/app/postDeviceInfo", dataSenderListener);
                    // The body is built first with the GPS flag and then sent. sendRequest
                    // receives only what buildRequestBody returned.
                    JSONObject body = apiRequest.buildRequestBody(allowSendGps);
                    apiRequest.sendRequest(body);
                } catch (Exception e) {
                    // request failures are ignored
                }
            }
        });
    }

    /**
     * ユーザに対する広告を広告サーバからを取得する
     *
     * @param context context
     * @param dataSenderListener dataSenderListener
     */
    public static void getUserAds(Context context, final DataSenderListener dataSenderListener) {

        if (context == null) return;

        initApp(context);
        final Reference<Context> contextRef = new WeakReference<>(context.getApplicationContext());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                Context c = contextRef.get();
                if (c == null)
                    return;

                try {
                    ApiRequest apiRequest = new ApiRequest(c, appId, appKey, appName, companyId, "/app/api/banner/getUserBanner", dataSenderListener);
                    apiRequest.getUserBanner(getMemberCode(c));
                } catch (Exception e) {
                    // request failures are ignored
                }
            }
        });
    }

    /**
     * True when a value is stored under the key "content" in the package-named preferences file,
     * which is the same test loadAd(Context) uses before broadcasting.
     */
    public static boolean hasPendingAd(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.contains("content");
    }

    /**
     * アプリの初期化する
     *
     * @param context context
     */
    public static void initApp(Context context) {

        // Reads the four values from the application element's meta-data in the manifest.
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // If the manifest has no meta-data at all, metaData is null and this line throws the
            // NullPointerException caught below.
            appId = bundle.getString("ads_app_id");
            appKey = bundle.getString("ads_app_key");
            appName = bundle.getString("ads_app_name");
            companyId = bundle.getString("ads_company_id");
        } catch (PackageManager.NameNotFoundException e) {
            // meta-data could not be loaded; values stay as they were
        } catch (NullPointerException e) {
            // meta-data missing; values stay as they were
        }
    }

    /**
     * Rebuilds a banner map from preferences, only when "content" exists. Otherwise nothing is
     * broadcast.
     */
    public static void loadAd(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (sharedPref.contains("content")) {
            Map<String, String> data = new HashMap<>();
            data.put("content", sharedPref.getString("content", ""));
            // Numeric values are stored as ints and turned into strings. A stored width of 320
            // becomes "320", and a missing width becomes "0".
            data.put("width", "" + sharedPref.getInt("width", 0));
            data.put("height", "" +  sharedPref.getInt("height", 0));
            data.put("type", "" + sharedPref.getInt("type", 0));
            data.put("url", sharedPref.getString("url", ""));
            data.put("ads_id", sharedPref.getString("ads_id", ""));
            // Uses the caller's context for the broadcast, not the application context.
            loadAd(context, data);
        }
    }

    /**
     * Shared final step for both map sources. AdsBannerView builds the intent, and the broadcast
     * goes only to receivers in this process.
     */
    public static void loadAd(Context context, Map<String, String> data) {
        Intent intent = AdsBannerView.createIntent(data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Expects all six keys to be present. The first one that is missing or of the wrong type
     * throws a JSONException, and then nothing is broadcast.
     */
    public static void loadAd(Context context, JSONObject jsonObject) {
        try {
            Map<String, String> data = new HashMap<>();
            data.put("content", jsonObject.getString("content"));
            // getInt also accepts a numeric string, so the value "250" is sent on as "250".
            data.put("width", "" + jsonObject.getInt("width"));
            data.put("height", "" +  jsonObject.getInt("height"));
            data.put("type", "" + jsonObject.getInt("type"));
            data.put("url", jsonObject.getString("url"));
            data.put("ads_id", jsonObject.getString("ads_id"));

            loadAd(context, data);
        } catch (Exception e) {
            // Errors are only printed, so the caller cannot tell whether the broadcast happened.
            e.printStackTrace();
        }
    }

    /**
     * 広告サービスを開始停止
     *
     * @param context          context
     * @param backgroundUpdate true, update位置情報
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void locationUpdateBackgroundMode(Context context, boolean backgroundUpdate) {

        // Below API 21 the plain AdsSdkService is started or stopped directly. From API 21 on, the
        // work runs as a job in AdsSdkJobService, which starts its GeofenceTracker in onStartJob.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // For SDK versions lower than lollipop ( 20 ... )
            if (backgroundUpdate)
                context.startService(new Intent(context, AdsSdkService.class));
            else
                context.stopService(new Intent(context, AdsSdkService.class));
        } else {
            // For lollipop and above ( API level 21 ... )
            if (backgroundUpdate) {
                // The job has no periodic setting, so each call schedules a single run.
                ComponentName componentName = new ComponentName(context, AdsSdkJobService.class);
                JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
                // These values are minimum, JobScheduler can run later, but not more frequent
                builder.setMinimumLatency(1000); // milliseconds
                // With a 1000 ms minimum latency and a 3000 ms deadline, the job runs about one to
                // three seconds after it is scheduled, even if other constraints are not met.
                builder.setOverrideDeadline(3000); // milliseconds
                // If the system returns no scheduler, the request is silently skipped.
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null)
                    jobScheduler.schedule(builder.build());
            } else {
                // Cancelling by jobId stops a pending or running job. AdsSdkJobService.onStopJob
                // then stops its tracker.
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null)
                    jobScheduler.cancel(jobId);
            }
        }
    }

    /**
     * 広告を表示済みにする
     *
     * @param context context
     * @param adsId   bannerId
     */
    @SuppressWarnings("unused")
    public static void markDisplayedAds(Context context, final String adsId) {

        // Same queued pattern as clickAds, but with a different path and ApiRequest method. The
        // member code is read on the worker thread when the task runs.
        if (context == null) return;

        initApp(context);
        final Reference<Context> contextRef = new WeakReference<>(context.getApplicationContext());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                Context c = contextRef.get();
                if (c == null)
                    return;

                try {
                    ApiRequest apiRequest = new ApiRequest(c, appId, appKey, appName, companyId, "/app/api/banner/markDisplayed", null);
                    apiRequest.markBannerDisplayed(adsId, getMemberCode(c));
                } catch (Exception e) {
                    // request failures are ignored
                }
            }
        });
    }

    /**
     * Reports a geofence transition for one shop. radius and type are passed through unchanged and
     * no listener is involved.
     */
    public static void postGeoFenceTransitionTrigger(Context context, final String shopId, final int radius, final int type) {

        if (context == null) return;

        initApp(context);
        final Reference<Context> contextRef = new WeakReference<>(context.getApplicationContext());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                Context c = contextRef.get();
                if (c == null)
                    return;

                try {
                    // No member code is sent on this path, unlike the banner calls.
                    ApiRequest apiRequest = new ApiRequest(c, appId, appKey, appName, companyId, "/app/postGeoFenceTransitionTrigger", null);
                    apiRequest.postGeoFenceTransitionTrigger(shopId, radius, type);
                } catch (Exception e) {
                    // request failures are ignored
                }
            }
        });
    }

    /**
     * デバイストークン と メンバーコードを 登録します
     * device_code	指定したデバイストークン/プッシュトークンに対応するデバイスコード
     * token	デバイストークン/プッシュトークン
     *
     * @param context    context
     * @param memberCode memberCode
     * @param deviceToken      deviceToken
     */
    @SuppressWarnings("unused")
    public static void registDeviceToken(Context context, final String memberCode, final String deviceToken) {

        // The member code given here is sent to the server only. It is not saved locally, so
        // getMemberCode does not see it unless saveMemberCode is also called.
        if (context == null) return;

        initApp(context);
        final Reference<Context> contextRef = new WeakReference<>(context.getApplicationContext());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                Context c = contextRef.get();
                if (c == null)
                    return;

                try {
                    // memberCode and deviceToken are captured when this method is called, not
                    // re-read when the task runs.
                    ApiRequest apiRequest = new ApiRequest(c, appId, appKey, appName, companyId, "/app/registDeviceToken", null);
                    apiRequest.registerDeviceToken(memberCode, deviceToken);
                } catch (Exception e) {
                    // request failures are ignored
                }
            }
        });
    }

    /**
     *
     * 広告削除用
     *
     * @param context context
     * @param adsId   ads id
     */
    @SuppressWarnings("unused")
    public static void removeAds(Context context, final String adsId) {

        // Same queued pattern as clickAds, but it posts to the banner removal path.
        if (context == null) return;

        initApp(context);
        final Reference<Context> contextRef = new WeakReference<>(context.getApplicationContext());

        executor.execute(new Runnable() {
            @Override
            public void run() {

                Context c = contextRef.get();
                if (c == null)
                    return;

                try {
                    ApiRequest apiRequest = new ApiRequest(c, appId, appKey, appName, companyId, "/app/api/banner/onremove", null);
                    apiRequest.removeBanner(adsId, getMemberCode(c));
                } catch (Exception e) {
                    // request failures are ignored
                }
            }
        });
    }

    /**
     * Writes the code read by getMemberCode, which the click, display, removal and user-banner
     * requests send with each call.
     */
    public static void saveMemberCode(Context context, String memberCode) {
        SharedPreferences.Editor sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        sharedPref.putString("memberCode", memberCode);
        // commit writes to storage synchronously before returning. A code saved here is therefore
        // already visible to any request queued afterwards.
        sharedPref.commit();
    }
}
