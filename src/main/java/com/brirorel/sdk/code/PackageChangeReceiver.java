/*
 * Reacts, off the main thread, to package install and removal broadcasts for apps tracked in the
 * download store. An install updates the stored record, notifies download listeners, launches the
 * app, reports how long the install took and updates the record again. A removal drops the record
 * unless it is already done.
 */
package com.brirorel.sdk.code;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Set;

public class PackageChangeReceiver extends BroadcastReceiver {

    private void handlePackageEvent(String packageName, String action, Context context) {
        // Packages that were never tracked for download are ignored.
        if (!DownloadKeyValueProvider.getInstance().hasKey(packageName)) {
            return;
        }
        String storedInfo = DownloadKeyValueProvider.getInstance().getValueAs(packageName, String.class);
        if (TextUtils.isEmpty(storedInfo)) {
            // An empty record is deleted rather than parsed.
            DownloadKeyValueProvider.getInstance().removeValue(packageName);
            return;
        }
        storedInfo = Uri.decode(storedInfo);
        DownloadInfo info = new DownloadInfo(storedInfo);
        if (TextUtils.equals(action, Intent.ACTION_PACKAGE_ADDED)) {
            info.setStatus(DownloadStatus.statusOf(4));
            info.setReported(false);
            DownloadKeyValueProvider.getInstance().putValue(info.getAppId(), info.toEncodedString());
            Set<DownloadListener> listeners = DownloadTasks.getListeners();
            if (listeners != null && !listeners.isEmpty()) {
                for (DownloadListener listener : listeners) {
                    if (listener != null) {
                        listener.onDownloadInstalled(info);
                    }
                }
            }
            Intent launchIntent = AppUtils.getLaunchIntent(context, info.getAppId());
            // With no launch intent, the record stays at status 4 and no install report is sent.
            if (launchIntent == null) {
                return;
            }
            context.startActivity(launchIntent);
            // Counts seconds since the download started; for example, a start 120,000 ms ago gives
            // 120.
            int installDuration = (int) ((System.currentTimeMillis() - info.getDownloadStart()) / 1000L);
            ApiClient.reportInstall(info.getAppId(), installDuration, info.getIcon());
            info.setStatus(DownloadStatus.statusOf(5));
            DownloadKeyValueProvider.getInstance().putValue(info.getAppId(), info.toEncodedString());
        } else if (TextUtils.equals(action, Intent.ACTION_PACKAGE_REMOVED)) {
            // A finished record is kept after uninstall, while an unfinished one is removed.
            if (info.isDone()) {
                return;
            }
            DownloadKeyValueProvider.getInstance().removeValue(packageName);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // The data URI's scheme-specific part is the package name, for example "com.example" in
        // "package:com.example".
        final String packageName = intent.getData().getSchemeSpecificPart();
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // Storage work and the activity launch run on the SDK executor instead of the broadcast
        // thread.
        SpinEnvironment.Singleton.getExecutor().execute(() -> handlePackageEvent(packageName, action, context));
    }
}
