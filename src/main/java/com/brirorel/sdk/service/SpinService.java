package com.brirorel.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brirorel.sdk.code.AppTrackManager;
import com.brirorel.sdk.code.ErrorLogger;
import com.brirorel.sdk.code.OfferTaskManager;

/**
 * Runs the offer tasks' usage tracking and reports the tracked tasks' usage.
 */
public class SpinService extends Service {

    public static void startService(Context context) {
        try {
            context.startService(new Intent(context, SpinService.class));
        } catch (Exception e) {
            // Android refuses to start a service while the app is in the background.
            ErrorLogger.getInstance().report(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppTrackManager.getInstance().startAppActivityTracking(this);
        OfferTaskManager.scheduleTaskUsageReport(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AppTrackManager.getInstance().stopAppActivityTracking();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
