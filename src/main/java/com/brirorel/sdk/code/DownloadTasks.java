/*
 * Tracks app downloads keyed by appId. Records persist as URI-encoded JSON in
 * DownloadKeyValueProvider, running FileDownloader tasks sit in a static map, and listeners sit in
 * a static set. startDownload either hands a plain URI to the system DownloadManager or, when the
 * URI fragment holds app JSON, uses the stored record's status to relaunch, reinstall, skip or
 * start a fresh FileDownloader. recoverTasks prunes stored records against what the package
 * manager reports as installed. restartDownloads and resetTask start new FileDownloaders from
 * stored records.
 */
package com.brirorel.sdk.code;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class DownloadTasks {

    /**
     * key: appId
     */
    private static ConcurrentHashMap tasks = new ConcurrentHashMap();
    /**
     * Holds the registered DownloadListeners, exposed through getListeners. Being a set, adding
     * the same listener twice keeps one entry.
     */
    private static Set listeners = new HashSet();

    /**
     * A record is kept if its app is installed (status 3 or 4 is then moved to 5) or if its app is
     * not installed and its status is neither 4 nor 5. Empty values, records without an appId, and
     * uninstalled apps at status 4 or 5 are removed.
     */
    public static void recoverTasks() {
        ArrayList<String> keys = DownloadKeyValueProvider.getInstance().getKeys();
        if (!keys.isEmpty()) {
            for (String key : keys) {
                String encode = DownloadKeyValueProvider.getInstance().getValueAs(key, String.class);
                if (!TextUtils.isEmpty(encode)) {
                    DownloadInfo record = new DownloadInfo(Uri.decode(encode));
                    if (!TextUtils.isEmpty(record.getAppId())) {
                        boolean exist = false;
                        Context context = SpinEnvironment.Singleton.getApplication();
                        try {
                            // The store key is used as the package name, matching startDownload,
                            // which reads and writes records by appId. getPackageInfo throws when
                            // the package is absent, and the catch turns that into exist = false.
                            if (context.getPackageManager().getPackageInfo(key, PackageManager.GET_GIDS) != null) {
                                exist = true;
                            }
                        } catch (Exception e) {
                            exist = false;
                        }
                        if (exist) {
                            // Example: an installed app whose record is at status 3 is stored
                            // again at status 5 and kept.
                            if (record.getStatus() == DownloadStatus.statusOf(3)
                                    || record.getStatus() == DownloadStatus.statusOf(4)) {
                                record.setStatus(DownloadStatus.statusOf(5));
                                DownloadKeyValueProvider.getInstance().putValue(key, record.toEncodedString());
                            }
                            continue;
                        } else if (record.getStatus() != DownloadStatus.statusOf(4)
                                && record.getStatus() != DownloadStatus.statusOf(5)) {
                            continue;
                        }
                    }
                }
                DownloadKeyValueProvider.getInstance().removeValue(key);
            }
        }
    }

    /**
     * Starts a new FileDownloader for every record at status 7 or 2, replacing any task already
     * mapped to that appId. Other valid records are left alone; empty or appId-less entries are
     * deleted.
     */
    public static void restartDownloads() {
        ArrayList<String> keys = DownloadKeyValueProvider.getInstance().getKeys();
        if (!keys.isEmpty()) {
            for (String key : keys) {
                String encode = DownloadKeyValueProvider.getInstance().getValueAs(key, String.class);
                if (!TextUtils.isEmpty(encode)) {
                    DownloadInfo info = new DownloadInfo(Uri.decode(encode));
                    if (!TextUtils.isEmpty(info.getAppId())) {
                        if (info.getStatus() != DownloadStatus.statusOf(7)
                                && info.getStatus() != DownloadStatus.statusOf(2)) {
                            continue;
                        }
                        SdkLogger.logInfo("restart download : " + info.getAppId());
                        FileDownloader task = new FileDownloader(info);
                        task.start();
                        // The new task replaces any mapped task for this appId; the stored record
                        // is not rewritten here.
                        tasks.put(info.getAppId(), task);
                        continue;
                    }
                }
                DownloadKeyValueProvider.getInstance().removeValue(key);
            }
        }
    }

    /**
     * With no URI fragment, the URI is queued as a plain APK download through DownloadManager.
     * Otherwise the fragment must be a JSON object carrying appId and optional name, title and
     * icon, and any stored record's status picks the action.
     */
    public static void startDownload(Uri uri) {
        String fragment = uri.getFragment();
        boolean isSystemDownload = TextUtils.isEmpty(fragment);
        if (isSystemDownload) {
            Context context = SpinEnvironment.Singleton.getApplication();
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                return;
            }
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setMimeType("application/vnd.android.package-archive");
            request.setTitle(uri.getLastPathSegment());
            // Naming the file by the current millis gives each request its own target file in the
            // app's external downloads directory.
            File apkFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), System.currentTimeMillis() + ".apk");
            request.setDestinationUri(Uri.fromFile(apkFile));
            long id = manager.enqueue(request);
            SdkLogger.logInfo("Download Start:" + id);
            // The shared receiver listens for DownloadManager completions, and the next line gives
            // it the mapping from this enqueue id to apkFile.
            context.registerReceiver(DownloadCompleteReceiver.getInstance(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            DownloadCompleteReceiver.getInstance().putDownloadFile(id, apkFile);
            return;
        }

        try {
            // A fragment that is not a JSON object throws here; the catch below reports it through
            // ErrorLogger and nothing starts.
            JSONObject appJson = new JSONObject(fragment);
            String appId = appJson.optString("appId");
            boolean alreadyInstalled = false;
            if (DownloadKeyValueProvider.getInstance().hasKey(appId)) {
                String encode = DownloadKeyValueProvider.getInstance().getValueAs(appId, String.class);
                if (!TextUtils.isEmpty(encode)) {
                    DownloadInfo record = new DownloadInfo(Uri.decode(encode));
                    int status = record.getStatus();
                    // Status 1 or 7 drops the old record and falls through to a fresh download.
                    // Status 2 returns without starting anything.
                    if (status == DownloadStatus.statusOf(1) || status == DownloadStatus.statusOf(7)) {
                        DownloadKeyValueProvider.getInstance().removeValue(appId);
                    } else if (status == DownloadStatus.statusOf(2)) {
                        return;
                    } else if (status == DownloadStatus.statusOf(3)) {
                        // Status 3 reinstalls from the saved file if it still exists. Otherwise
                        // the record is dropped and the code falls through to download again.
                        File packageFile = new File(record.getFilePath());
                        if (packageFile.exists()) {
                            ApkInstaller.install(packageFile);
                            return;
                        } else {
                            DownloadKeyValueProvider.getInstance().removeValue(appId);
                        }
                    } else if (status == DownloadStatus.statusOf(4) || status == DownloadStatus.statusOf(5)) {
                        SpinEnvironment app = SpinEnvironment.Singleton;
                        // Status 4 or 5 launches the app when it has a launch intent.
                        // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an
                        // activity, starts it.
                        Intent intent = app.getApplication().getPackageManager().getLaunchIntentForPackage(appId);
                        if (intent != null) {
                            app.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        if (status == DownloadStatus.statusOf(4)) {
                            long now = System.currentTimeMillis();
                            // Whole seconds since the download started: a start of 1,000,000 ms
                            // and a now of 1,045,500 ms give 45. Saving status 5 afterwards means
                            // a later call only launches the app and does not report again.
                            long installDuration = (now - record.getDownloadStart()) / 1000;
                            ApiClient.reportInstall(record.getAppId(), (int) installDuration, record.getIcon());
                            record.setStatus(DownloadStatus.statusOf(5));
                            DownloadKeyValueProvider.getInstance().putValue(record.getAppId(), record.toEncodedString());
                        }
                        return;
                    }
                } else {
                    // An empty stored value is removed and a fresh download follows.
                    DownloadKeyValueProvider.getInstance().removeValue(appId);
                }
            } else {
                // Installation is checked only when no record was stored; after a record is
                // removed above, alreadyInstalled stays false.
                Context context = SpinEnvironment.Singleton.getApplication();
                try {
                    alreadyInstalled = false;
                    if (context.getPackageManager().getPackageInfo(appId, PackageManager.GET_GIDS) != null) {
                        alreadyInstalled = true;
                    }
                } catch (Exception e) {
                    alreadyInstalled = false;
                }
            }
            // A fresh record is built for every path that falls through the checks above.
            DownloadInfo record = new DownloadInfo();
            record.setName(appJson.optString("name"));
            record.setTitle(appJson.optString("title"));
            record.setAppId(appId);
            record.setIcon(appJson.optString("icon"));
            // An appId containing a slash or the platform separator is rejected, because it
            // becomes part of the file name below.
            if (appId.indexOf('/') >= 0 || appId.indexOf(File.separatorChar) >= 0) {
                SdkLogger.logWarning("invalid appId : " + appId);
                return;
            }
            // Example: download path /p/ and appId com.x give /p/com.x.apk. concat adds no
            // separator, so any separator has to come from getDownloadFilePath.
            String filename = SpinEnvironment.Singleton.getDownloadFilePath().concat(appId).concat(".apk");
            record.setFilePath(filename);
            record.setUrl(uri.toString());
            record.setUpdate(alreadyInstalled);
            // Every new task starts at status 1.
            record.setStatus(DownloadStatus.statusOf(1));
            FileDownloader task = new FileDownloader(record);
            task.start();
            tasks.put(appId, task);
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
        }
    }

    /**
     * Restarts a download from the stored record reset to status 1 and replaces the mapped task.
     * It does nothing when there is no record or the stored value is empty.
     */
    public static void resetTask(String appId) {
        if (DownloadKeyValueProvider.getInstance().hasKey(appId)) {
            String encode = DownloadKeyValueProvider.getInstance().getValueAs(appId, String.class);
            if (!TextUtils.isEmpty(encode)) {
                DownloadInfo record = new DownloadInfo(Uri.decode(encode));
                record.setStatus(DownloadStatus.statusOf(1));
                FileDownloader task = new FileDownloader(record);
                task.start();
                tasks.put(appId, task);
            }
        }
    }

    public static void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the live map itself, so callers see and can change the same entries.
     */
    public static ConcurrentHashMap getTasks() {
        return tasks;
    }

    /**
     * Returns the live set itself, so changes made through it affect registration directly.
     */
    public static Set getListeners() {
        return listeners;
    }

}
