package com.brirorel.sdk.code;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import com.brirorel.sdk.utils.Error;
import com.brirorel.sdk.web.WebSessionManager;

import java.net.HttpURLConnection;

/**
 * The init flow: asks the server for the app's config, keeps it, reports the result and starts
 * what depends on it.
 */
public class BriroRelInitializer {

    /**
     * The server did not answer, or answered with an HTTP error.
     */
    public static final int INIT_REQUEST_FAILED = 101;
    /**
     * The server's config could not be parsed.
     */
    public static final int INIT_CONFIG_ERROR = 102;

    public static class InstanceHolder {
        public static final BriroRelInitializer instance = new BriroRelInitializer();
    }

    public void initWithAppKey(String appKey) {
        SpinEnvironment.Singleton.appKey = appKey;
        SpinEnvironment.Singleton.getExecutor().execute(() -> requestConfig(appKey));
    }

    private void requestConfig(String appKey) {
        SpinEnvironment environment = SpinEnvironment.Singleton;
        HttpResponse response = null;
        try {
            String url = environment.getServerUrl() + "/v1/spin/init?appk=" + Uri.encode(appKey);
            response = ApiClient.get(url, ApiClient.appHeaders(), true);
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
            AdListenerDispatcher.reportInitFailed(new Error(INIT_REQUEST_FAILED, "Init request failed: " + e.getMessage()));
            return;
        }
        if (response.getCode() != HttpURLConnection.HTTP_OK || response.getBody() == null) {
            AdListenerDispatcher.reportInitFailed(new Error(INIT_REQUEST_FAILED,
                    "Init request failed: HTTP " + response.getCode() + " " + response.getMessage()), response);
            return;
        }
        AdConfigBuilder config;
        try {
            config = JsonHelper.parseInitConfig(new String(response.getBody(), SpinEnvironment.utf8Charset));
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
            AdListenerDispatcher.reportInitFailed(new Error(INIT_CONFIG_ERROR, "Init config error: " + e.getMessage()), response);
            return;
        }
        environment.adConfig = config;
        environment.isInit = true;
        startServices(environment.getApplication(), config);
        AdListenerDispatcher.reportInitSuccess();
    }

    private void startServices(Application application, AdConfigBuilder config) {
        InstallReferrerTracker.checkInstallReferrer(application);
        registerReceiver(application, new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        registerReceiver(application, new PackageChangeReceiver(), packageFilter);
        DownloadTasks.recoverTasks();
        DownloadTasks.restartDownloads();
        WebSessionManager.getInstance().start(config);
        for (String placementId : config.getPlacements().keySet()) {
            PlacementLoader.getInstance().load(placementId, false);
        }
    }

    private static void registerReceiver(Application application, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter);
        }
    }
}
