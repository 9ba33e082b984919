package com.brirorel.sdk.code;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

public class PackageResolver {

    /**
     * The package of the last activity resumed in the past hour, from the usage events; null when
     * there is none or no usage access.
     */
    public static String getTopPackageName(Context context) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null) {
            return null;
        }
        long end = System.currentTimeMillis();
        UsageEvents events = manager.queryEvents(end - 60 * 60 * 1000L, end);
        String top = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                top = event.getPackageName();
            }
        }
        return top;
    }
}
