/*
 * Gathers package information on the device and turns it into intents or JSON for the SDK. Package
 * data flows from PackageManager through getAppInfo into a DownloadRecord, then getPackageInfoJson
 * maps it to JSON, and loadInstalledApps repeats that for each installed package. The static
 * installedAppsCache holds the last loaded list: getInstalledApps fills it lazily,
 * refreshInstalledApps replaces it and clearCache empties it, with the first two locking on the
 * AppUtils class. The other helpers build launch, deep-link and settings intents, encode the host
 * app's label and icon, list third-party packages through the shell, and record a first-open
 * timestamp.
 */
package com.brirorel.sdk.code;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Shared list of per-package JSON objects; null means not loaded yet, so the next
     * getInstalledApps call loads it on the calling thread.
     */
    private static JSONArray installedAppsCache;

    /**
     * Returns a startable launch intent for packageName, or null when the package is unknown, has
     * no launcher activity or any step throws; failures are reported to ErrorLogger.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = null;
            // Below Android R the platform lookup is tried first; from R on the code always takes
            // the explicit launcher query below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                intent = pm.getLaunchIntentForPackage(packageName);
            }
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                Intent searcher = new Intent("android.intent.action.MAIN", null);
                searcher.addCategory("android.intent.category.LAUNCHER");
                searcher.setPackage(packageInfo.packageName);
                PackageManager pManager = context.getPackageManager();
                List<ResolveInfo> apps = pManager.queryIntentActivities(searcher, 0);
                // Takes the first matching activity; an empty result makes next() throw, which the
                // catch turns into a null return.
                ResolveInfo ri = apps.iterator().next();

                if (ri != null) {
                    intent = new Intent("android.intent.action.MAIN");
                    String className = ri.activityInfo.name;
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The explicit component pins the intent to the found launcher activity inside
                    // packageName.
                    ComponentName component = new ComponentName(packageName, className);
                    intent.setComponent(component);
                    return intent;
                }
            }
            return intent;
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
        }
        return null;
    }

    /**
     * Copies PackageInfo fields into a DownloadRecord with the mapping shown: label into icon,
     * versionName into name and title, the two install times, flags into status, version code into
     * start time, installer package into apk path and launch-intent presence into installed. An
     * unknown package throws NameNotFoundException; the later groups each have their own try, so a
     * failure there leaves only those fields unset.
     */
    public static DownloadRecord getAppInfo(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo pi = pm.getPackageInfo(packageName, 0);
        DownloadRecord item = new DownloadRecord();
        item.setAppId(packageName);
        item.setIcon(pi.applicationInfo.loadLabel(pm).toString());
        item.setName(pi.versionName);
        item.setFitTime(pi.firstInstallTime);
        item.setLastUpdateTime(pi.lastUpdateTime);
        try {
            item.setStatus(pi.applicationInfo.flags);
            // getLongVersionCode exists from P on; older releases fall back to the int
            // versionCode.
            item.setStartTime(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
            item.setTitle(pi.versionName);
        } catch (Exception ignore) {
        }
        try {
            item.setApkPath(pm.getInstallerPackageName(packageName));
            item.setInstalled(pm.getLaunchIntentForPackage(packageName) != null);
        } catch (Exception ignore) {
        }
        return item;
    }


    /**
     * Builds a JSON string with the host app's label, its icon as unwrapped Base64 PNG and its
     * package name; returns an empty string on a null context, a null PackageManager or any
     * failure.
     */
    public static String getHostAppInfo(Context context) {
        if (context == null) return "";
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return "";
            }
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo applicationInfo = info.applicationInfo;
            String name = applicationInfo.loadLabel(packageManager).toString();
            Drawable drawable = applicationInfo.loadIcon(packageManager);
            JSONObject result = new JSONObject();
            result.put("name", name);
            String iconBase64 = null;
            if (drawable != null) {
                iconBase64 = Base64.encodeToString(drawableToPng(drawable), Base64.NO_WRAP);
            }
            // With a null icon, org.json's put removes the key, so the output then has no icon
            // field at all.
            result.put("icon", iconBase64);
            result.put("bundle", context.getPackageName());
            return result.toString();
        } catch (Exception e) {
            SdkLogger.logError("AppUtil getHostAppInfo error: " + e.getMessage());
        }
        return "";
    }

    /**
     * Never returns null: on any failure it returns what was filled so far, e.g. only packageName
     * when the package isn't installed.
     */
    public static JSONObject getPackageInfoJson(String packageName) {
        JSONObject result = new JSONObject();
        try {
            PackageManager packageManager = SpinEnvironment.Singleton.getApplication().getPackageManager();
            result.put("packageName", packageName);
            DownloadRecord appInfo = getAppInfo(packageManager, packageName);
            result.put("firstInstallTime", appInfo.getFitTime());
            result.put("lastUpdateTime", appInfo.getLastUpdateTime());
            result.put("flags", appInfo.getStatus());
            // versionCode and versionName are read back from the DownloadRecord fields that
            // getAppInfo stored them in.
            result.put("versionCode", appInfo.getStartTime());
            result.put("versionName", appInfo.getTitle());
            result.put("installer", appInfo.getApkPath());
            result.put("hasLaunchIntent", appInfo.isInstalled());
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * The list is rebuilt lazily, on the thread of the next getInstalledApps call.
     */
    public static void clearCache() {
        installedAppsCache = null;
    }

    /**
     * Starts a VIEW intent for deepLink, limited to packageName when that is non-empty; returns
     * false without starting anything when no activity resolves.
     */
    public static boolean openAppLink(Context context, String deepLink, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Renders the drawable at its intrinsic size into a bitmap and encodes it as PNG. Opaque
     * drawables use RGB_565, two bytes per pixel instead of four; a drawable with no intrinsic
     * size (-1) makes createBitmap throw, which getHostAppInfo catches.
     */
    private static byte[] drawableToPng(Drawable drawable) throws IOException {
        Bitmap bitmap;
        Bitmap.Config config =
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(20000);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, byteArrayOutputStream);
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Synchronized on AppUtils.class, the same monitor refreshInstalledApps takes, so a call made
     * while a refresh is loading waits for it and then returns the new list.
     */
    public synchronized static JSONArray getInstalledApps() {
        if (installedAppsCache == null) {
            installedAppsCache = loadInstalledApps();
        }
        return installedAppsCache;
    }

    private static void refreshInstalledApps() {
        synchronized (AppUtils.class) {
            installedAppsCache = loadInstalledApps();
        }
    }

    /**
     * Loads every installed package via getPackageInfoJson, skipping empty names; an exception
     * stops the loop and returns the entries gathered so far. Each entry costs a second
     * getPackageInfo lookup.
     */
    public static JSONArray loadInstalledApps() {
        JSONArray apps = new JSONArray();
        try {
            List<PackageInfo> packageInfoList = SpinEnvironment.Singleton.getApplication()
                    .getPackageManager()
                    .getInstalledPackages(0);
            for (PackageInfo item : packageInfoList) {
                String packageName = item.packageName;
                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }
                apps.put(getPackageInfoJson(packageName));
            }
        } catch (Exception e) {
        }
        return apps;
    }

    /**
     * Returns the stored first-open time, creating it from the current clock on the first call; 0
     * serves as the unset marker.
     */
    public static long getFirstOpenTime() {
        SharedPreferences prefs = SpinEnvironment.Singleton.getBriroRelPrefs();
        long firstOpenTime = prefs.getLong("FirstOpenTime", 0L);
        if (firstOpenTime == 0L) {
            firstOpenTime = System.currentTimeMillis();
            // apply() writes asynchronously, so the value is returned before it reaches disk.
            prefs.edit().putLong("FirstOpenTime", firstOpenTime).apply();
        }
        return firstOpenTime;
    }

    /**
     * Opens the system app-details screen for the host package; NEW_TASK lets a non-activity
     * context start it.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Reloads the list on the SDK's executor; until it finishes, getInstalledApps returns the
     * old cache.
     */
    public static void refreshInstalledAppsAsync() {
        SpinEnvironment.Singleton.getExecutor().execute(() -> refreshInstalledApps());
    }


    /**
     * Runs the shell command pm list packages -3 and keeps each output line's package name. A line
     * such as 'package:com.example.app' yields 'com.example.app'; lines no longer than the
     * 8-character prefix, and names under com.google. or com.facebook, are dropped. Any Throwable
     * ends the read and returns what was collected.
     */
    public static JSONArray getThirdPartyPackages() {
        JSONArray result = new JSONArray();
        try {
            Process sh = Runtime.getRuntime().exec("pm list packages -3");
            InputStreamReader ipsr = new InputStreamReader(sh.getInputStream(), SpinEnvironment.utf8Charset);
            BufferedReader reader = new BufferedReader(ipsr);
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 8 && line.substring(0, 8).equalsIgnoreCase("package:")) {
                    line = line.substring(8).trim();
                    if (!TextUtils.isEmpty(line) && !line.startsWith("com.google.") && !line.startsWith("com.facebook")) {
                        result.put(line);
                    }
                }
            }
            reader.close();
            sh.destroy();
        } catch (Throwable ignore) {
        }
        return result;
    }


}
