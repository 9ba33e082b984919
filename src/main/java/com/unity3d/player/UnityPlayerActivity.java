/*
 * Stand-in for the Unity engine's player activity: the app's launcher activity as the rest of the
 * app calls it. The Unity engine and its view are not rebuilt; a plain view takes their place.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class UnityPlayerActivity extends Activity {

    public static Application app;

    private static int startedActivities;

    private static final Application.ActivityLifecycleCallbacks activityCounter = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * True while none of the app's activities is started.
     */
    public static boolean isBackground(Application application) {
        return application == null || application != app || startedActivities <= 0;
    }

    /**
     * The app's analytics log line.
     */
    public static void BILog(String event, String key, String value) {
        Log.i("BILog", event + " " + key + "=" + value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (app != getApplication()) {
            app = getApplication();
            startedActivities = 0;
            app.registerActivityLifecycleCallbacks(activityCounter);
        }
        View gameView = new View(this);
        gameView.setBackgroundColor(Color.rgb(20, 60, 120));
        setContentView(gameView);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(AliveNotifyUtils.ACTION_NOTIFY, AliveNotifyUtils.INSTANCE.executeNotification(this));
    }
}
