/*
 * Tracks app-usage offer tasks and claims rewards as the user's foreground time in each target app
 * crosses configured minute thresholds. Task app IDs are kept as a URL-encoded JSON array under
 * "offer_task_list", and each task's config and last rewarded step are kept under keys prefixed
 * with its app ID. The entry points push work onto the SDK executor: scheduleTaskUsageReport scans
 * every listed app over the last seven days, and reportTaskUsage checks one app with a duration
 * the caller supplies. Both paths compute the highest step reached and skip it unless it exceeds
 * the stored step. They then post a reward request and show a toast when the amount is positive.
 */
package com.brirorel.sdk.code;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferTaskManager {

    /**
     * Posts the claim for one step and, only on a response with code 0, records that step so it is
     * not claimed again. It returns null for any network failure, empty body or non-zero code.
     */
    private static JSONObject requestReward(OfferTask task, int rewardedStep) throws JSONException {
        String responseBody = null;
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-appk", SpinEnvironment.Singleton.appKey);

            JSONObject params = ApiClient.createJsonObject();
            params.put("pid", task.getPid());
            params.put("cid", task.getCid());
            params.put("step", rewardedStep);
            if (task.getData() != null) {
                params.put("data", task.getData());
            }
            // The JSON body is UTF-8 encoded, then gzip-compressed, then encrypted, in that order,
            // before it is sent.
            byte[] bytes = params.toString().getBytes(SpinEnvironment.utf8Charset);
            byte[] gzipBytes = GzipUtil.compress(bytes);
            byte[] encrypt = AesGcmUtil.encrypt(gzipBytes);

            HttpResponse result = ApiClient.post(SpinEnvironment.Singleton.getServerUrl().concat("/v1/spin/ow/reward?sdkv=").concat(ApiClient.SDK_VERSION), headers, encrypt);

            byte[] body = result.getBody();
            if (body != null && body.length != 0) {
                responseBody = new String(body);
            } else {
                SdkLogger.logError("Reward error: response is null");
            }
        } catch (Exception e) {
            // Request failures are reported and fall through with a null body, so the caller gets
            // null rather than an exception. A body that is not valid JSON still throws
            // JSONException from the parse below.
            ErrorLogger.getInstance().report(e);
        }

        if (TextUtils.isEmpty(responseBody)) {
            return null;
        }

        JSONObject jsonObject = new JSONObject(responseBody);
        // A missing code defaults to -1, so it counts as a failure.
        int code = jsonObject.optInt("code", -1);
        if (code != 0) {
            SdkLogger.logInfo("OfferTaskManager, request reward error, code: " + code);
            return null;
        }

        List<OfferTask.RewardStep> items = task.getItems();
        // Reaching or passing the last item's step ends the task: its config and its list entry
        // are deleted, so later scans stop checking this app. Example: with items for steps 1, 2
        // and 3, a rewardedStep of 3 removes the task.
        if (items != null && !items.isEmpty() && rewardedStep >= items.get(items.size() - 1).getStep()) {
            String appId = task.getAppId();
            try {
                SpinKeyValueProvider.getInstance().removeValue(appId + "_task_config_object");
                SpinKeyValueProvider.getInstance().removeValue(appId + "_task_config");
                List<String> taskList = getTaskList();
                if (taskList != null && !taskList.isEmpty()) {
                    // getTaskList builds a new ArrayList, so the entry can be removed from it and
                    // the list written back.
                    taskList.remove(appId);
                }
                saveTaskList(taskList);
            } catch (Exception e) {
                SdkLogger.logError("OfferTaskManager, deleteOfferTask error: " + e.getMessage());
            }
        }
        String appId = task.getAppId();
        // Stored even after the task is removed; getTaskStep compares against this value, so an
        // equal or lower step is skipped later.
        SpinKeyValueProvider.getInstance().putValue(appId + "_task_step", rewardedStep);
        return jsonObject;
    }

    /**
     * Calculates which reward step the user has reached based on total usage duration.
     *
     * @param usageTimeMillis total foreground time in milliseconds
     * @return the highest achieved reward step number, or -1 if none
     */
    private static int calculateRewardStep(OfferTask task, long usageTimeMillis) {
        // Zero or negative usage never earns a step.
        if (usageTimeMillis <= 0) {
            return -1;
        }
        List<OfferTask.RewardStep> items = task.getItems();
        if (items == null || items.isEmpty()) {
            return -1;
        }

        // Converts milliseconds to minutes, the unit the thresholds are compared in; for example,
        // 2,400,000 ms becomes 40.0.
        double usedTime = usageTimeMillis / 60000.0;
        SdkLogger.logInfo("OfferTaskManager, offerTask : " + task.getAppId() + ", used time: " + usageTimeMillis);

        OfferTask.RewardStep firstStep = items.get(0);
        // Below the first item's minimum nothing is earned; for example, 3 minutes against a first
        // minimum of 5 returns -1.
        if (usedTime < firstStep.getMin()) {
            return -1;
        }

        // Walk items in descending order to find the highest eligible step
        for (int i = items.size() - 1; i >= 0; i--) {
            OfferTask.RewardStep currentStep = items.get(i);
            // The first match from the end wins, and null items are skipped. With minimums of 5
            // and 30 for steps 1 and 2, 40 minutes returns 2 and 10 minutes returns 1.
            if (currentStep != null && usedTime >= currentStep.getMin()) {
                return currentStep.getStep();
            }
        }
        return -1;
    }

    /**
     * Gives the last step claimed for the app, or 0 when none is stored, so only positive steps
     * can pass the later comparison.
     */
    private static int getTaskStep(String appId) {
        Integer step = SpinKeyValueProvider.getInstance().getValueAs(appId + "_task_step", int.class);
        if (step == null) {
            return 0;
        } else {
            return step;
        }
    }

    /**
     * Returns the stored list of tracked app IDs.
     */
    public static List<String> getTaskList() {
        try {
            String data = SpinKeyValueProvider.getInstance().getValueAs("offer_task_list", String.class);
            if (TextUtils.isEmpty(data)) {
                // Null, not an empty list, signals that nothing is stored or that the value could
                // not be read, and callers check for both.
                return null;
            }
            data = URLDecoder.decode(data, "UTF-8");
            JSONArray jsonArray = new JSONArray(data);
            ArrayList<String> result = new ArrayList<>();
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // Entries are read with optString, so a single odd entry does not abort reading
                // the whole list.
                result.add(jsonArray.optString(i));
            }
            return result;
        } catch (Exception e) {
            SdkLogger.logError("OfferTaskManager, getTaskList error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Iterates over all tracked tasks and reports usage to the server if a new reward step was reached.
     */
    private static void reportTaskUsageList(Context context) {
        // Without usage-stats access no foreground times can be queried, so the scan stops here.
        if (!PermissionChecker.hasUsageStatsPermission(context)) {
            SdkLogger.logInfo("OfferTaskManager, reportTaskUsageList return, no usage permission");
            return;
        }
        List<String> appIds = getTaskList();
        if (appIds == null || appIds.isEmpty()) {
            SdkLogger.logInfo("OfferTaskManagergetTaskUsageList: task list is empty");
            return;
        }
        long endTime = System.currentTimeMillis();
        // Usage is summed over a rolling seven-day window that ends now.
        long startTime = endTime - DateUtils.DAY_IN_MILLIS * 7;
        for (String appId : appIds) {
            try {
                OfferTask offerTask = getOfferTask(appId);
                if (offerTask == null) {
                    continue;
                }
                SdkLogger.logInfo("OfferTaskManager, getTaskUsageList OfferTask : " + offerTask.getAppId());
                UsageQueryUtil.UsageResult ur = UsageQueryUtil.queryForegroundTime(context, startTime, endTime, appId);
                int rewardedStep = calculateRewardStep(offerTask, ur.totalMillis);
                SdkLogger.logInfo("OfferTaskManager, OfferTask: " + offerTask.getAppId() + ", rewardedStep: " + rewardedStep);
                // The same two checks run again in doReportTaskUsage, which reloads the task; here
                // they skip apps with no new step before that call.
                if (rewardedStep <= 0) {
                    continue;
                }
                int taskStep = getTaskStep(appId);
                if (rewardedStep <= taskStep) {
                    continue;
                }
                // Runs inline because this method already executes on the executor thread.
                doReportTaskUsage(appId, ur.totalMillis, context);
            } catch (Throwable e) {
                // Errors are caught per app, so one failing app does not stop the rest of the
                // loop.
                SdkLogger.logError("OfferTaskManager reportTaskUsageList error: " + e.getMessage());
            }
        }
    }

    /**
     * Schedules a usage report for a single task on the background executor.
     */
    public static void reportTaskUsage(Context context, String appId, long usageTimeMillis) {
        // Non-positive durations are dropped before any work is scheduled.
        if (usageTimeMillis <= 0) {
            return;
        }
        Runnable job = () -> doReportTaskUsage(appId, usageTimeMillis, context);
        SpinEnvironment.Singleton.getExecutor().execute(job);
    }

    /**
     * Rechecks whether the step is eligible, claims the reward, and shows a toast only when the
     * response's data field holds a positive amount. Any error is logged and swallowed.
     */
    private static void doReportTaskUsage(String appId, long usageTimeMillis, Context context) {
        try {
            OfferTask offerTask = getOfferTask(appId);
            if (offerTask == null) {
                return;
            }
            SdkLogger.logInfo("OfferTaskManager, reportUsage OfferTask : " + offerTask.getAppId());
            int rewardedStep = calculateRewardStep(offerTask, usageTimeMillis);
            SdkLogger.logInfo("OfferTaskManager, OfferTask : " + offerTask.getAppId() + ", rewardedStep : " + rewardedStep);
            if (rewardedStep <= 0) {
                return;
            }
            int taskStep = getTaskStep(appId);
            if (rewardedStep <= taskStep) {
                return;
            }
            JSONObject response = requestReward(offerTask, rewardedStep);
            if (response == null) {
                return;
            }
            // optInt gives 0 for a missing or non-numeric field, which suppresses the toast.
            int rewardAmount = response.optInt("data");
            if (rewardAmount > 0) {
                String content = response.optString("content");
                NotificationUtil.showRewardToast(context, appId, rewardAmount, offerTask.getCurrency(), content);
            }
        } catch (Throwable e) {
            SdkLogger.logError("OfferTaskManager, reportUsage error: " + e.getMessage());
        }
    }

    /**
     * Persists the list of app IDs to storage.
     */
    public static void saveTaskList(List<String> appIds) {
        try {
            // Writes the same URL-encoded JSON array format that getTaskList and saveTaskToList
            // read, replacing the whole stored list.
            String data = new JSONArray(appIds).toString();
            data = URLEncoder.encode(data, "UTF-8");
            SpinKeyValueProvider.getInstance().putValue("offer_task_list", data);
        } catch (Exception e) {
            SdkLogger.logError("OfferTaskManager, saveTaskList error: " + e.getMessage());
        }
    }

    /**
     * Adds the given app ID to the task tracking list if not already present.
     */
    public static synchronized void saveTaskToList(String appId) {
        // Synchronized on the class, so two concurrent adds through this method cannot both read
        // the old list and lose one of the entries.
        try {
            String data = SpinKeyValueProvider.getInstance().getValueAs("offer_task_list", String.class);
            // When nothing is stored yet, a one-element array is written and the method ends.
            if (TextUtils.isEmpty(data)) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(appId);
                String encoded = URLEncoder.encode(jsonArray.toString(), "UTF-8");
                SpinKeyValueProvider.getInstance().putValue("offer_task_list", encoded);
                return;
            }
            data = URLDecoder.decode(data, "UTF-8");
            JSONArray existingArray = new JSONArray(data);
            int length = existingArray.length();
            for (int i = 0; i < length; i++) {
                if (TextUtils.equals(appId, existingArray.optString(i))) {
                    // A duplicate app ID leaves storage untouched.
                    return;
                }
            }
            existingArray.put(appId);
            String encoded = URLEncoder.encode(existingArray.toString(), "UTF-8");
            SpinKeyValueProvider.getInstance().putValue("offer_task_list", encoded);
        } catch (Exception e) {
            SdkLogger.logError("OfferTaskManager, saveTaskToList appId: " + appId);
            SdkLogger.logError("OfferTaskManager, saveTaskToList error: " + e.getMessage());
        }
    }

    /**
     * Retrieves an OfferTask from storage by app ID.
     * Checks the stored object first, then falls back to the JSON string.
     */
    public static OfferTask getOfferTask(String appId) {
        try {
            // The stored object takes priority, and the URL-encoded JSON config is parsed only
            // when no object is present. A parse failure yields null, the same as a missing task.
            OfferTask offerTask = (OfferTask) SpinKeyValueProvider.getInstance().getValue(appId + "_task_config_object");
            if (offerTask == null) {
                String data = SpinKeyValueProvider.getInstance().getValueAs(appId + "_task_config", String.class);
                if (TextUtils.isEmpty(data)) {
                    return null;
                }
                data = URLDecoder.decode(data, "UTF-8");
                JSONObject jsonObject = new JSONObject(data);
                offerTask = OfferTask.parse(jsonObject);
            }
            return offerTask;
        } catch (Exception e) {
            SdkLogger.logError("OfferTaskManager, getOfferTask error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Public entry-point that schedules a usage report for all tracked tasks on the background executor.
     */
    public static void scheduleTaskUsageReport(Context context) {
        Runnable task = () -> {
            reportTaskUsageList(context);
        };
        // The scan needs usage-stats queries and network calls, so it runs on the executor rather
        // than on the caller's thread.
        SpinEnvironment.Singleton.getExecutor().execute(task);
    }
}
