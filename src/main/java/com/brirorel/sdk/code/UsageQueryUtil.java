/*
 * Sums how long one package was in the foreground between two times, using the system usage event
 * log. queryForegroundTime walks the events, pairs each resume of the package with the next pause,
 * adds the gaps and feeds every accepted event into a UsageState. UsageState.computeDuration then
 * adds the open stretch up to the end time when the last accepted event is a resume. Every failure
 * or missing precondition yields a UsageResult of 0.
 */
package com.brirorel.sdk.code;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

public class UsageQueryUtil {

    public static UsageResult queryForegroundTime(Context context, long beginTime, long endTime, String targetPackage) {
        UsageResult result = new UsageResult();
        try {
            if (!PermissionChecker.hasUsageStatsPermission(context)) {
                return result;
            }
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // From API 30 on, 0 is returned while the user is still locked.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !userManager.isUserUnlocked()) {
                return result;
            }
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            UsageEvents usageEvents = usageStatsManager.queryEvents(beginTime, endTime);
            if (!usageEvents.hasNextEvent()) {
                return result;
            }
            long totalMillis = 0L; //记录所有的应用切换的时间差。
            int lastUsageType = 0;
            // Starting at beginTime means a pause seen before any resume counts from the window
            // start, e.g. begin 0 and a first pause at 500 adds 500.
            long firstTimestamp = beginTime;
            UsageEvents.Event usageEvent = new UsageEvents.Event();
            UsageState usageState = new UsageState();
            while (usageEvents.getNextEvent(usageEvent)) {
                long newestTimestamp = usageEvent.getTimeStamp();
                int usageType = usageEvent.getEventType();
                // Events of other packages are skipped without touching lastUsageType, so pairing
                // is per package.
                if (!targetPackage.equals(usageEvent.getPackageName())) {
                    continue;
                }
                switch (usageType) {
                    case UsageEvents.Event.ACTIVITY_RESUMED:
                        // 如果前一个事件没有停止 则跳过
                        if (lastUsageType == usageType) {
                            // A repeated resume is dropped, so the stretch still counts from the
                            // first one; a repeated pause is dropped the same way below, and
                            // neither updates lastUsageType.
                            continue;
                        }
                        usageState.recordEvent(newestTimestamp, usageType);
                        // 记下新的应用打开点
                        firstTimestamp = newestTimestamp;
                        break;
                    case UsageEvents.Event.ACTIVITY_PAUSED:
                        // 如果前一个事件已经停止了 则跳过
                        if (lastUsageType == usageType) {
                            continue;
                        }
                        // 记下前一个应用打开事件到本次关闭事件的时间间隔
                        totalMillis += newestTimestamp - firstTimestamp;
                        usageState.recordEvent(newestTimestamp, usageType);
                        break;
                    default:
                        // Other event types are ignored and leave lastUsageType unchanged.
                        continue;
                }
                lastUsageType = usageType;
            }
            // Worked example: begin 0, end 1500, resume at 100, pause at 400 and resume at 1000
            // give totalMillis 300, and the open stretch 1500-1000 makes 800.
            long duration = usageState.computeDuration(endTime, totalMillis);
            SdkLogger.logInfo("QueryTimeUtils, packageName : " + targetPackage + ": " + duration);
            result.totalMillis = duration;
        } catch (Exception e) {
            // Any exception leaves totalMillis at 0, because it is assigned only after the loop.
            e.getMessage();
        }
        return result;
    }

    /**
     * Records which event kinds were accepted and the type and time of the last one;
     * queryForegroundTime is what feeds it.
     */
    public static class UsageState {
        private boolean eventTypeResumed = false; // eventType 1
        private boolean eventTypePause = false; // eventType 2
        private int lastType = 0;
        private long lastTime = 0;


        long computeDuration(long queryEndTime, long totalMillis) {
            long result = totalMillis;
            // With no accepted event totalMillis is already 0, so this branch only confirms it.
            if (!eventTypeResumed && !eventTypePause) {
                // 全部都没有
                result = 0;
                SdkLogger.logInfo("QueryTimeUtils, -------!eventTypeResumed && !eventTypePause-------");
            }
            if (!eventTypeResumed && eventTypePause) {
                // 开始事件没有查询到
                SdkLogger.logInfo("QueryTimeUtils, -------!eventTypeResumed && eventTypePause-------");
                result = totalMillis;
            }
            if (eventTypeResumed && !eventTypePause) {
                // 结束事件没有查询到
                result = queryEndTime - lastTime + totalMillis;
                SdkLogger.logInfo("QueryTimeUtils, -------eventTypeResumed && !eventTypePause-------");
            }
            if (eventTypeResumed && eventTypePause) {
                // 完全对应的事件
                SdkLogger.logInfo("QueryTimeUtils, -------eventTypeResumed && eventTypePause-------");
                result = totalMillis;
                // With both kinds seen, a final unmatched resume adds the time up to the query
                // end, as in the worked example above.
                if (lastType != UsageEvents.Event.ACTIVITY_PAUSED) {
                    SdkLogger.logInfo("QueryTimeUtils, -------lastType != UsageEvents.Event.ACTIVITY_PAUSED-------");
                    // 完全对应的事件,事件碰巧最后一次不是ACTIVITY_PAUSED
                    long timeSpace = queryEndTime - lastTime;
                    result += timeSpace;
                }
            }
            return result;
        }

        void recordEvent(long timeStamp, int eventType) {
            if (eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                eventTypePause = true;
            }
            if (eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                eventTypeResumed = true;
            }
            lastType = eventType;
            lastTime = timeStamp;
        }
    }

    public static class UsageResult {
        public long totalMillis;
    }
}
