package com.brirorel.sdk.code;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installs the apk of a finished system download that DownloadTasks started.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    private static final DownloadCompleteReceiver instance = new DownloadCompleteReceiver();

    private final Map<Long, File> downloadFiles = new ConcurrentHashMap<>();

    public static DownloadCompleteReceiver getInstance() {
        return instance;
    }

    public void putDownloadFile(long id, File apk) {
        downloadFiles.put(id, apk);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        File apk = downloadFiles.remove(id);
        if (apk != null && apk.exists()) {
            ApkInstaller.install(apk);
        }
    }
}
