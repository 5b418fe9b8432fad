/*
 * Runs one GeofenceTracker for the life of a started service. Each new start command calls start
 * again, which builds only the client or thread that is still missing, and destruction stops the
 * tracker.
 */
package jp.co.melvono.ads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The started-service form of AdsSdkJobService, used below API 21: from startService until
 * stopService it keeps the same location listener running and posts the same geofence transitions.
 */
public class AdsSdkService extends Service {

    final GeofenceTracker tracker = new GeofenceTracker(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        tracker.start();
        // Restarted by the system if it is killed while still switched on.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        tracker.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is only ever started and stopped.
        return null;
    }
}
