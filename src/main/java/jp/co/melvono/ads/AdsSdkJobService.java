package jp.co.melvono.ads;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

/**
 * Keeps a fused location listener running while the job is active. It checks each fix against a
 * shop geofence list fetched from the server and posts enter and exit transitions.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AdsSdkJobService extends JobService {

    /**
     * The location listener and the geofence list, shared with AdsSdkService, which does the same
     * work as a started service below API 21.
     */
    final GeofenceTracker tracker = new GeofenceTracker(this);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        tracker.start();
        // True tells the system work continues after this returns. This class never calls
        // jobFinished, so the job runs until the system stops it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        tracker.stop();
        // True asks the system to reschedule the job after it is stopped.
        return true;
    }
}
