package com.brirorel.sdk.code;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brirorel.sdk.BriroRel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's one environment: the host Application, the worker, the parsed init config, the app's
 * listener and the flags the app sets through BriroRel.
 */
public enum SpinEnvironment {

    Singleton;

    public static final Charset utf8Charset = StandardCharsets.UTF_8;

    /**
     * Manifest meta-data of the host app that holds the server's base address.
     */
    static final String SERVER_URL_KEY = "com.brirorel.sdk.SERVER_URL";

    /**
     * The parsed init config; null until init succeeds.
     */
    public volatile AdConfigBuilder adConfig;
    public volatile BriroRel.SpinListener spinListener;
    /**
     * The app key given to initSDK.
     */
    public volatile String appKey;
    public volatile boolean isInit;

    private volatile boolean forced;
    private volatile boolean foregroundEnable;
    private volatile String userId;
    private final TaskExecutor executor = new TaskExecutor();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private Application trackedApplication;

    /**
     * The host's Application, taken from the process's ActivityThread, since initSDK is given no
     * Context.
     */
    public Application getApplication() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            trackActivities(application);
            return application;
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
            return null;
        }
    }

    private synchronized void trackActivities(Application application) {
        if (application == null || application == trackedApplication) {
            return;
        }
        trackedApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (currentActivity.get() == activity) {
                    currentActivity = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The resumed activity of the host app, or null while none is resumed.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void postOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public TaskExecutor getExecutor() {
        return executor;
    }

    /**
     * The server's base address, a setting of the host app (manifest meta-data SERVER_URL_KEY).
     */
    public String getServerUrl() {
        try {
            Application application = getApplication();
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.getString(SERVER_URL_KEY, "");
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
        }
        return "";
    }

    public SharedPreferences getBriroRelPrefs() {
        return getApplication().getSharedPreferences("brirorel", Context.MODE_PRIVATE);
    }

    /**
     * Where placement resources are kept; BundleUtils.getBundleFile names files below it.
     */
    public String getFilesPath() {
        return getSpinPath(getApplication());
    }

    public static String getSpinPath(Context context) {
        File dir = new File(context.getFilesDir(), "brirorel");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Partial apk downloads; ends with a separator.
     */
    public String getTempDownloadPath() {
        return new File(getApplication().getCacheDir(), "brirorel_download").getAbsolutePath() + File.separator;
    }

    /**
     * Finished apk downloads; ends with a separator.
     */
    public String getDownloadFilePath() {
        return new File(getFilesPath(), "download").getAbsolutePath() + File.separator;
    }

    /**
     * May the SDK log: forced by BriroRel.debug(true) or by the debug system property.
     */
    public boolean isAllowed() {
        return forced || BriroRelLog.isDebugEnabled();
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setForegroundEnable(boolean foregroundEnable) {
        this.foregroundEnable = foregroundEnable;
    }

    public boolean isForegroundEnable() {
        return foregroundEnable;
    }
}
