/*
 * Exposes methods that JavaScript in an offer page's WebView can call: querying installed apps,
 * placement data, download records, permissions and stored config, and triggering activities,
 * installs, events and UI callbacks. Most methods read process-wide singletons
 * (SpinEnvironment.Singleton and the key-value providers) or the WebController given at
 * construction. UI-facing callbacks go to an optional BundleListener that setListener installs and
 * cleanListeners removes. JavaScript interface methods run on a WebView background thread, so slow
 * work such as saving tasks and sending events goes to the SpinEnvironment executor, and WebView
 * calls are posted to the main thread. The page is expected to call jsLoaded once ready so the
 * controller flushes events queued before that point.
 */
package com.brirorel.sdk.code;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.brirorel.sdk.activity.WebActivity;
import com.brirorel.sdk.service.SpinService;
import com.brirorel.sdk.web.BaseJsInterface;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferJsInterface extends BaseJsInterface {

    /**
     * Per-page state consulted by most bridge methods: placement id, offline flag, load flags,
     * close visibility and the WebView itself.
     */
    private final WebController controller;
    /**
     * Null until setListener is called and again after cleanListeners; every callback checks it,
     * so calls made with no listener are silently dropped.
     */
    private BundleListener listener;

    public OfferJsInterface(WebView webView, WebController controller) {
        super(webView);
        this.controller = controller;
    }

    /**
     * Takes a JSON array of package names, or an empty string to mean every third-party package,
     * and returns an object keyed by package name. Example: ["a.b","","c.d"] skips the empty entry
     * and yields {"a.b":{...},"c.d":{...}}. An exception partway returns whatever was collected so
     * far, so malformed args give "{}".
     */
    @JavascriptInterface
    public String getInstalledApp(String args) {
        BriroRelLog.logInfo("JsBridge, getInstalledApp: " + args);
        JSONObject apps = new JSONObject();
        try {
            ArrayList<String> arrays = new ArrayList<>();
            if (TextUtils.isEmpty(args)) {
                JSONArray array = AppUtils.getThirdPartyPackages();
                final int count = array.length();
                if (count > 0) {
                    for (int index = 0; index < count; index++) {
                        arrays.add(array.optString(index));
                    }
                }
            } else {
                JSONArray params = new JSONArray(args);
                final int count = params.length();
                for (int index = 0; index < count; index++) {
                    arrays.add(params.optString(index));
                }
            }
            if (!arrays.isEmpty()) {
                PackageManager manager = SpinEnvironment.Singleton.getApplication().getPackageManager();
                for (String packageName : arrays) {
                    if (TextUtils.isEmpty(packageName)) {
                        continue;
                    }
                    DownloadRecord info = AppUtils.getAppInfo(manager, packageName);
                    // The record serializes to a URL-encoded string, so it is decoded before being
                    // parsed as JSON.
                    JSONObject pkg = new JSONObject(Uri.decode(info.toEncodedString()));
                    apps.put(packageName, pkg);
                }
            }
            String result = apps.toString();
            return result;
        } catch (Exception error) {
            return apps.toString();
        }
    }

    /**
     * Ignores an empty payload and does nothing without a controller that has a placement id,
     * since the saved task is tagged with that id.
     */
    @JavascriptInterface
    public void onOwTaskCreated(String taskJson) {
        BriroRelLog.logInfo("JsBridge, onOwTaskCreated: " + taskJson);
        if (TextUtils.isEmpty(taskJson)) {
            return;
        }
        if (controller == null || TextUtils.isEmpty(controller.getPlacementId())) {
            return;
        }
        // Saving touches storage and starts a service, so it runs on the executor instead of the
        // bridge thread.
        SpinEnvironment.Singleton.getExecutor().execute(() -> saveOfferTask(taskJson));
    }

    /**
     * Reports an icon click only when the controller is online, then opens WebActivity for the
     * same placement.
     */
    @JavascriptInterface
    public void openInteractive() {
        BriroRelLog.logInfo("JsBridge, openInteractive");
        if (!controller.isOffline()) {
            AdListenerDispatcher.postIconClick(controller.getPlacementId());
        }
        String pid = controller.getPlacementId();
        Context ctx = SpinEnvironment.Singleton.getApplication();
        Intent intent = new Intent(ctx, WebActivity.class);
        // Required because the activity is started from the application context, not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PlacementId", pid);
        ctx.startActivity(intent);
    }

    /**
     * Opens a second WebActivity that loads the given link; the "newWv" extra marks it as a new
     * WebView. The click is reported after the activity is started.
     */
    @JavascriptInterface
    public void openWebview(String link) {
        BriroRelLog.logInfo("JsBridge, openWebview: " + link);
        String pid = controller.getPlacementId();
        Context ctx = SpinEnvironment.Singleton.getApplication();
        Intent intent = new Intent(ctx, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("newWv", true);
        intent.putExtra("Url", link);
        intent.putExtra("PlacementId", pid);
        ctx.startActivity(intent);
        if (!controller.isOffline()) {
            AdListenerDispatcher.postIconClick(controller.getPlacementId());
        }
    }

    @JavascriptInterface
    public void pushEvent(String event) {
        BriroRelLog.logInfo("JsBridge, pushEvent: " + event);
        // The network send happens in recordEvent on the executor, so this returns to JavaScript
        // immediately.
        SpinEnvironment.Singleton.getExecutor().execute(() -> recordEvent(event));
    }

    @JavascriptInterface
    public void openBrowser(String link) {
        BriroRelLog.logInfo("JsBridge, openBrowser: " + link);
        IntentUtil.openUrl(link);
    }

    @JavascriptInterface
    public void close() {
        BriroRelLog.logInfo("JsBridge, close");
        if (listener != null) {
            listener.onClose();
        }
    }

    @JavascriptInterface
    public void grantPermission(String permission) {
        BriroRelLog.logInfo("JsBridge, grantPermission: " + permission);
        if (listener != null) {
            listener.onGrantPermission(permission);
        }
    }

    /**
     * Lets the page ask whether its host screen is in the foreground, as tracked by the
     * controller.
     */
    @JavascriptInterface
    public boolean isResumed() {
        boolean result = controller.isResumed();
        BriroRelLog.logInfo("JsBridge, isResumed: " + result);
        return result;
    }

    /**
     * Does nothing for an empty name or when no launch intent exists for the package; a failed
     * start is logged, not thrown back to JavaScript.
     */
    @JavascriptInterface
    public void openApp(String pkgName) {
        BriroRelLog.logInfo("JsBridge, openApp: " + pkgName);
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        SpinEnvironment se = SpinEnvironment.Singleton;
        Intent intent = AppUtils.getLaunchIntent(se.getApplication(), pkgName);
        if (intent == null) {
            return;
        }
        try {
            se.getApplication().startActivity(intent);
        } catch (Throwable error) {
            BriroRelLog.logError("JsBridge openApp startActivity error: " + error.getMessage());
        }
    }

    /**
     * Tries a vendor-specific permission manager screen according to the device checks, otherwise
     * the standard app settings. If starting a vendor component throws, for example because that
     * activity is absent on the device, it falls back to the standard app settings screen.
     */
    @JavascriptInterface
    public void openPermissionSettings() {
        Context ctx = SpinEnvironment.Singleton.getApplication();
        try {
            if (DeviceVersionChecks.isHuawei()) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", ctx.getPackageName());
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
                ctx.startActivity(intent);
            } else if (DeviceVersionChecks.isColorOs()) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", ctx.getPackageName());
                intent.setComponent(new ComponentName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity"));
                ctx.startActivity(intent);
            } else if (DeviceVersionChecks.isMiui()) {
                PermissionSettingsOpener.openSettings(ctx);
            } else {
                AppUtils.openAppSettings(ctx);
            }
        } catch (Exception error) {
            AppUtils.openAppSettings(ctx);
        }
    }

    @JavascriptInterface
    public void onUserInteraction(String path) {
        BriroRelLog.logInfo("JsBridge, onUserInteraction: " + path);
        if (listener != null) {
            listener.onUserInteraction(path);
        }
    }

    @JavascriptInterface
    public String getPlacement() {
        BriroRelLog.logInfo("JsBridge, getPlacement");
        try {
            String json = controller.getPlacementName();
            if (TextUtils.isEmpty(json)) {
                return "{}";
            }
            JSONObject parent = new JSONObject(json);
            String tml = parent.optString("tml");
            if (!TextUtils.isEmpty(tml)) {
                File tmlPath = BundleUtils.getBundleFile(tml);
                if (tmlPath.exists()) {
                    parent.put("tml", Uri.fromFile(tmlPath).toString());
                }
            }
            // Each entry of "crs" may carry an "img" object of name-to-path pairs; entries that
            // are not objects or have no "img" are left untouched.
            JSONArray crsArray = parent.optJSONArray("crs");
            if (crsArray != null) {
                for (int crsIndex = 0; crsIndex < crsArray.length(); crsIndex++) {
                    JSONObject crs = crsArray.optJSONObject(crsIndex);
                    if (crs == null) {
                        continue;
                    }
                    final JSONObject imgs = crs.optJSONObject("img");
                    if (imgs == null) {
                        continue;
                    }
                    // Builds a new map with every key kept; values without a local bundle file
                    // pass through unchanged.
                    JSONObject imgResult = new JSONObject();
                    Iterator<String> keys = imgs.keys();
                    while (keys.hasNext()) {
                        String current = keys.next();
                        String imgLocation = imgs.optString(current);
                        File imgPath = BundleUtils.getBundleFile(imgLocation);
                        if (imgPath.exists()) {
                            imgLocation = Uri.fromFile(imgPath).toString();
                        }
                        imgResult.put(current, imgLocation);
                    }
                    crs.put("img", imgResult);
                }
            }
            String result = parent.toString();
            return result;
        } catch (Exception error) {
            BriroRelLog.logException("getPlacement error", error);
            ErrorLogger.getInstance().report(error);
            return "{}";
        }
    }

    /**
     * Unlike the other getters this returns null on failure, so the page receives null rather than
     * an empty object.
     */
    @JavascriptInterface
    public String getMowBasicFields() {
        BriroRelLog.logInfo("JsBridge, getMowBasicFields");
        try {
            JSONObject fields = ApiClient.mowBasicFields();
            String result = fields.toString();
            return result;
        } catch (Exception error) {
            ErrorLogger.getInstance().report(error);
            return null;
        }
    }

    /**
     * Same contract as getMowBasicFields: field JSON on success, null after reporting an error.
     */
    @JavascriptInterface
    public String getBasicFields() {
        BriroRelLog.logInfo("JsBridge, getBasicFields");
        try {
            JSONObject fields = ApiClient.basicFields();
            String result = fields.toString();
            return result;
        } catch (Exception error) {
            ErrorLogger.getInstance().report(error);
            return null;
        }
    }

    /**
     * Order matters: the load flags are set before pending events are flushed so the controller
     * treats the page as ready, then history is cleared, then the listener is told.
     */
    @JavascriptInterface
    public void jsLoaded() {
        BriroRelLog.logInfo("JsBridge, jsLoaded: " + controller.getPlacementId());
        controller.setPageLoaded(true);
        controller.setWebLoaded(false);
        controller.flushPendingEvents();
        // WebView methods must run on the main thread, and this method is called on the bridge
        // thread.
        SpinEnvironment.Singleton.postOnMainThread(() -> clearWebHistory());
        if (listener != null) {
            listener.onJsLoaded();
        }
    }

    @JavascriptInterface
    public String getHostApp() {
        BriroRelLog.logInfo("JsBridge, getHostApp");
        String info = AppUtils.getHostAppInfo(SpinEnvironment.Singleton.getApplication());
        return info;
    }

    /**
     * Returns the placement name of the configured offer wall, or an empty string when there is no
     * ad config or no offer wall placement.
     */
    @JavascriptInterface
    public String getOfferWallPid() {
        BriroRelLog.logInfo("JsBridge, getOfferWallPid");
        AdConfigBuilder adConfig = SpinEnvironment.Singleton.adConfig;
        if (adConfig == null) {
            return "";
        }
        PlacementConfig offerWall = adConfig.getOfferWallPlacement();
        if (offerWall != null) {
            String offerPid = offerWall.getPlacementName();
            return offerPid;
        }
        return "";
    }

    /**
     * Sets the load flags to the inverse of jsLoaded. The listener is notified only when the
     * controller reports that reports are disabled.
     */
    @JavascriptInterface
    public void pageError(String message) {
        BriroRelLog.logInfo("JsBridge, pageError: " + message);
        controller.setWebLoaded(true);
        controller.setPageLoaded(false);
        if (controller.isReportsDisabled() && listener != null) {
            listener.onPageError(message);
        }
    }

    /**
     * Stores the new state on the controller first so the listener reads the updated value in
     * onCloseVisibleChanged.
     */
    @JavascriptInterface
    public void setCloseVisible(boolean visibility) {
        BriroRelLog.logInfo("JsBridge, setCloseVisible: " + visibility);
        controller.setCloseVisible(visibility);
        if (listener != null) {
            listener.onCloseVisibleChanged();
        }
    }

    /**
     * Returns foreground time in seconds for the package over the last seven days. Returns 0 for
     * an empty name, below API 21 where usage stats do not exist, or on any error. Example:
     * 5,400,500 ms of use gives 5400, since integer division drops the remainder.
     */
    @JavascriptInterface
    public long getAppUsage(String packageName) {
        BriroRelLog.logInfo("JsBridge, getAppUsage: " + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return 0;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }
        try {
            long endTime = System.currentTimeMillis();
            long startTime = endTime - DateUtils.WEEK_IN_MILLIS;
            UsageQueryUtil.UsageResult usage = UsageQueryUtil.queryForegroundTime(SpinEnvironment.Singleton.getApplication(), startTime, endTime, packageName);
            long result = usage.totalMillis / 1000;
            return result;
        } catch (Throwable error) {
            BriroRelLog.logError("JsBridge, getAppUsage error: " + error.getMessage());
            return 0;
        }
    }

    /**
     * Args is a JSON object with optional "fields" (which properties to return) and "status"
     * (which states to include). With no stored download keys it returns "[]" without parsing
     * args; malformed args also give "[]".
     */
    @JavascriptInterface
    public String getDownloadApps(String args) {
        try {
            BriroRelLog.logInfo("JsBridge, getDownloadApps: " + args);
            List<String> keys = DownloadKeyValueProvider.getInstance().getKeys();
            if (keys.isEmpty()) {
                return "[]";
            }
            JSONObject params = new JSONObject(args);
            JSONArray fields = params.optJSONArray("fields");
            JSONArray status = params.optJSONArray("status");
            String result = filterDownloadItems(keys, fields, status);
            return result;
        } catch (Exception error) {
            return "[]";
        }
    }

    /**
     * Looks up the stored download record for the app id and installs its APK only when the file
     * is still on disk; empty ids or missing records do nothing.
     */
    @JavascriptInterface
    public void installApp(String appId) {
        BriroRelLog.logInfo("JsBridge, installApp: " + appId);
        try {
            if (TextUtils.isEmpty(appId)) {
                return;
            }
            String json = DownloadKeyValueProvider.getInstance().getValueAs(appId, String.class);
            if (TextUtils.isEmpty(json)) {
                return;
            }
            // Stored records are URL-encoded and must be decoded before DownloadInfo parses them.
            DownloadInfo info = new DownloadInfo(Uri.decode(json));
            File file = new File(info.getFilePath());
            if (file.exists()) {
                ApkInstaller.install(file);
            }
        } catch (Exception error) {
            ErrorLogger.getInstance().report(error);
        }
    }

    @JavascriptInterface
    public void reDownload(String appId) {
        BriroRelLog.logInfo("JsBridge, reDownload: " + appId);
        DownloadTasks.resetTask(appId);
    }

    /**
     * Returns "{}" until the SDK is initialized and has an ad config, or when building the config
     * yields null.
     */
    @JavascriptInterface
    public String getMowConfiguration() {
        BriroRelLog.logInfo("JsBridge, getMowConfiguration");
        JSONObject config = new JSONObject();
        SpinEnvironment se = SpinEnvironment.Singleton;
        if (se.isInit) {
            AdConfigBuilder adConfig = se.adConfig;
            if (adConfig != null) {
                config = adConfig.build();
            }
        }
        if (config == null) {
            config = new JSONObject();
        }
        String result = config.toString();
        return result;
    }

    /**
     * Stores each top-level key with its value as a string via optString, so nested objects or
     * numbers are kept as their text form. Malformed JSON stores nothing, and errors are swallowed
     * so JavaScript never sees an exception.
     */
    @JavascriptInterface
    public void setConfigs(String configs) {
        try {
            BriroRelLog.logInfo("JsBridge, setConfigs: " + configs);
            if (TextUtils.isEmpty(configs)) {
                return;
            }
            JSONObject json = new JSONObject(configs);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = json.optString(key);
                SpinKeyValueProvider.getInstance().putValue(key, value);
            }
        } catch (Exception error) {
            // ignore
        }
    }

    /**
     * Takes a JSON array of keys and returns an object holding only keys with non-empty stored
     * values. Example: ["a","b"] where only "a" holds "1" gives {"a":"1"}.
     */
    @JavascriptInterface
    public String getConfigs(String keys) {
        BriroRelLog.logInfo("JsBridge, getConfigs: " + keys);
        JSONObject result = new JSONObject();
        try {
            if (TextUtils.isEmpty(keys)) {
                return result.toString();
            }
            JSONArray keyList = new JSONArray(keys);
            final int count = keyList.length();
            for (int index = 0; index < count; index++) {
                String key = keyList.optString(index);
                String value = SpinKeyValueProvider.getInstance().getValueAs(key, String.class);
                if (!TextUtils.isEmpty(value)) {
                    result.put(key, value);
                }
            }
            return result.toString();
        } catch (Exception error) {
            return result.toString();
        }
    }

    /**
     * Returns the subset of requested permissions that are not granted. Usage-stats access is an
     * app-op toggled in system settings rather than a runtime permission, so it is checked
     * separately. Example: camera granted and usage access off for [CAMERA, PACKAGE_USAGE_STATS]
     * gives ["android.permission.PACKAGE_USAGE_STATS"].
     */
    @JavascriptInterface
    public String checkPermissions(String permissions) {
        BriroRelLog.logInfo("JsBridge, checkPermissions: " + permissions);
        JSONArray result = new JSONArray();
        try {
            if (TextUtils.isEmpty(permissions)) {
                return result.toString();
            }
            JSONArray requested = new JSONArray(permissions);
            final int count = requested.length();
            for (int index = 0; index < count; index++) {
                String permission = requested.optString(index);
                boolean granted;
                if (TextUtils.equals(permission, "android.permission.PACKAGE_USAGE_STATS")) {
                    granted = PermissionChecker.hasUsageStatsPermission(SpinEnvironment.Singleton.getApplication());
                } else {
                    granted = PermissionChecker.isPermissionGranted(SpinEnvironment.Singleton.getApplication(), permission);
                }
                if (!granted) {
                    result.put(permission);
                }
            }
            return result.toString();
        } catch (Exception error) {
            return result.toString();
        }
    }

    /**
     * Drops the listener so later bridge callbacks become no-ops.
     */
    @Override
    public void cleanListeners() {
        if (listener != null) {
            listener = null;
        }
    }

    @Override
    public void setListener(BundleListener listener) {
        this.listener = listener;
    }

    /**
     * Passes a permission result from the host side on to the listener, if one is set.
     */
    @Override
    public void forwardPermission(String permission) {
        if (listener != null) {
            listener.onForwardPermission(permission);
        }
    }

    /**
     * Adds the placement id as "pid", parses the task, and when parsing yields a task stores the
     * URL-encoded JSON under appId + "_task_config", caches the parsed object, and adds the app id
     * to the task list. The service is started only after all three succeed. Parse or storage
     * failures are logged and leave success false.
     */
    private void saveOfferTask(String taskJson) {
        boolean success = false;
        final String pid = controller.getPlacementId();
        try {
            JSONObject taskJsonObject = new JSONObject(taskJson);
            taskJsonObject.put("pid", pid);
            OfferTask task = OfferTask.parse(taskJsonObject);
            if (task != null) {
                taskJson = URLEncoder.encode(taskJsonObject.toString(), "UTF-8");
                SpinKeyValueProvider.getInstance().putValue(task.getAppId() + "_task_config", taskJson);
                SpinKeyValueProvider.getInstance().cacheValue(task.getAppId() + "_task_config_object", task);
                OfferTaskManager.saveTaskToList(task.getAppId());
                success = true;
            }
        } catch (Exception error) {
            String message = "OfferTaskManager, save OfferTask error: ";
            SdkLogger.logError(StringBuilderUtil.builderOf(message).append(error.getMessage()).toString());
        }
        if (success) {
            SpinService.startService(SpinEnvironment.Singleton.getApplication());
        }
    }

    /**
     * Decodes each stored download record and returns a JSON array of partial records restricted
     * to resultFields. Records without a URL are removed from storage here as a side effect. With
     * no status filter every valid record is included; otherwise a record is included when its
     * status equals a filter entry. Example: filter [2,3] includes a record whose status is 3.
     */
    private String filterDownloadItems(List<String> keys, JSONArray resultFields, JSONArray statusFilter) {
        JSONArray result = new JSONArray();
        final int size = keys.size();
        for (int index = 0; index < size; index++) {
            String key = keys.get(index);
            String value = DownloadKeyValueProvider.getInstance().getValueAs(key, String.class);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            DownloadInfo info = new DownloadInfo(Uri.decode(value));
            if (TextUtils.isEmpty(info.getUrl())) {
                DownloadKeyValueProvider.getInstance().removeValue(key);
                continue;
            }
            if (statusFilter == null || statusFilter.length() == 0) {
                result.put(info.toPartialJson(resultFields));
            } else {
                final int count = statusFilter.length();
                for (int statusIndex = 0; statusIndex < count; statusIndex++) {
                    int status = statusFilter.optInt(statusIndex);
                    if (status == info.getStatus()) {
                        result.put(info.toPartialJson(resultFields));
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * Runs on the executor; errors are reported instead of rethrown so a failed send does not
     * break the executor task.
     */
    private void recordEvent(String event) {
        try {
            ApiClient.sendEvent(controller.getPlacementId(), event);
        } catch (Exception error) {
            ErrorLogger.getInstance().report(error);
        }
    }

    /**
     * Only called through postOnMainThread from jsLoaded, because WebView methods need the main
     * thread.
     */
    private void clearWebHistory() {
        controller.getWebView().clearHistory();
    }
}
