/*
 * Keeps per-placement show and load counters in the preferences returned by
 * SpinEnvironment.Singleton.getBriroRelPrefs(), under the key placementName + "CAP". The value is
 * a ShowRecord's string form, which loadCap reads back as JSON. Every public method reloads the
 * record, so all state lives in preferences and nothing is held in memory between calls.
 * recordShow and recordLoad write the counts and times. isShowCapped, isLoadCapped and
 * getDayShowNumber read them, and may reset an expired window or a past day.
 */
package com.brirorel.sdk.code;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.TimeZone;

import org.json.JSONObject;

public class CapController {


    /**
     * Counts one show in both the rolling window and the current day, then saves the record.
     */
    public static void recordShow(PlacementConfig placementConfig) {
        ShowRecord showRecord = loadCap(placementConfig.getPlacementName());
        // With both set, capWindowHours is the window length in hours and maxCount is the shows
        // allowed in it. A never-shown record has start time 0, so the first show always opens a new
        // window.
        if (placementConfig.getMaxCount() != 0 && placementConfig.getCapWindowHours() != 0) {
            long startTime = showRecord.getUnitFirstShowTime();
            // Integer division truncates, so 90 minutes since the window start counts as 1 hour.
            long hour = (System.currentTimeMillis() - startTime) / (1000 * 60 * 60);
            if (hour >= placementConfig.getCapWindowHours()) {
                showRecord.setUnitFirstShowTime(System.currentTimeMillis());
                // Set to 0 here so that the increment below makes this show the first in the new
                // window.
                showRecord.setUnitTimeShowNumber(0);
            }
        }
        showRecord.setUnitTimeShowNumber(showRecord.getUnitTimeShowNumber() + 1);

        // On a new day the count restarts at 1 for this show; otherwise it keeps adding to today's
        // total.
        if (showRecord.getNowDay() == 0 || showRecord.getNowDay() != CapController.getToday()) {
            showRecord.setNowDay(CapController.getToday());
            showRecord.setNowDayShowNumber(1);
        } else {
            showRecord.setNowDayShowNumber(showRecord.getNowDayShowNumber() + 1);
        }
        SdkLogger.logError(StringBuilderUtil.builderOf("show").append(showRecord.toString()).toString());
        CapController.saveCap(placementConfig.getPlacementName(), showRecord);
    }

    /**
     * A missing or empty entry gives a freshly constructed ShowRecord. Absent JSON fields read as
     * 0, so a start or load time of 0 means "never". If parsing fails, the error is reported and
     * the record keeps only the fields set before the failure.
     */
    private static ShowRecord loadCap(String placementName) {
        SharedPreferences preferences = SpinEnvironment.Singleton.getBriroRelPrefs();
        String capJson = preferences.getString(placementName + "CAP", null);
        ShowRecord showRecord = new ShowRecord();
        if (!TextUtils.isEmpty(capJson)) {
            try {
                JSONObject jsonObject = new JSONObject(capJson);
                showRecord.setNowDay(jsonObject.optLong("NowDay", 0));
                showRecord.setNowDayShowNumber(jsonObject.optLong("NowDayShowNumber", 0));
                showRecord.setUnitFirstShowTime(jsonObject.optLong("UnitFirstShowTime", 0));
                showRecord.setUnitTimeShowNumber(jsonObject.optLong("UnitTimeShowNumber", 0));
                showRecord.setLastLoadTime(jsonObject.optLong("LastLoadTime", 0));
            } catch (Exception e) {
                ErrorLogger.getInstance().report(e);
            }
        }
        return showRecord;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private static void saveCap(String placementName, ShowRecord showRecord) {
        SpinEnvironment.Singleton.getBriroRelPrefs().edit().putString(placementName+"CAP", showRecord.toString()).apply();
    }


    /**
     * Returns true when capped. Example: capWindowHours 2, maxCount 3, three shows 1 h into the
     * window give true. An expired window is reset and saved.
     */
    public static boolean isShowCapped(PlacementConfig placementConfig) {
        ShowRecord showRecord = loadCap(placementConfig.getPlacementName());
        boolean isCapping = false;
        // If either maxCount or capWindowHours is 0, the window cap is off and the result stays
        // false.
        if (placementConfig.getMaxCount() != 0 && placementConfig.getCapWindowHours() != 0) {
            long startTime = showRecord.getUnitFirstShowTime();
            long hour = (System.currentTimeMillis() - startTime) / (1000 * 60 * 60);
            if (hour < placementConfig.getCapWindowHours()) {
                isCapping = showRecord.getUnitTimeShowNumber() >= placementConfig.getMaxCount();

            } else {
                isCapping = false;
                // The start time is reset to 0 rather than now, so the next recordShow sees an
                // elapsed window and starts a new one at that show.
                showRecord.setUnitFirstShowTime(0);
                showRecord.setUnitTimeShowNumber(0);
                CapController.saveCap(placementConfig.getPlacementName(), showRecord);
            }
        }


        SdkLogger.logError(StringBuilderUtil.builderOf("isShowCAP").append(showRecord.toString()).toString());


        return isCapping;
    }

    /**
     * Capped while fewer than delay seconds have passed since the last recordLoad. Example: delay
     * 30 with the last load 10 s ago gives true. With no recorded load the time is 0, so the gap
     * is huge and the result is false.
     */
    public static boolean isLoadCapped(PlacementConfig placementConfig) {
        ShowRecord showRecord = loadCap(placementConfig.getPlacementName());

        boolean isCapping = false;
        if (placementConfig.getDelay() != 0) {
            long lastLoadTime = showRecord.getLastLoadTime();
            long localTime = System.currentTimeMillis();
            long secondNum = (localTime - lastLoadTime) / 1000;
            isCapping = secondNum < placementConfig.getDelay();
        }
        SdkLogger.logError(StringBuilderUtil.builderOf("isLoadCAP").append(showRecord.toString()).toString());

        return isCapping;
    }

    // Day number since the epoch, shifted by the default zone's raw offset
    private static long getToday() {
        long timestamp = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;
        // Removing the remainder and then dividing by 86400 below gives the same result as integer
        // division. The raw offset ignores daylight saving.
        long todayStartUTC = timestamp - timestamp % (60 * 60 * 24);

        return todayStartUTC / (60 * 60 * 24);
    }

    /**
     * Only the last load time changes; the show counters are written back as they were loaded.
     */
    public static void recordLoad(String placementName) {
        ShowRecord showRecord = loadCap(placementName);
        showRecord.setLastLoadTime(System.currentTimeMillis());
        SdkLogger.logError(StringBuilderUtil.builderOf("load").append(showRecord.toString()).toString());

        saveCap(placementName, showRecord);
    }

    /**
     * When the stored day is not today, the day and a count of 0 are saved first, so a previous
     * day's total is never returned.
     */
    public static long getDayShowNumber(String placementName) {
        ShowRecord showRecord = loadCap(placementName);
        if (showRecord.getNowDay() == 0 || showRecord.getNowDay() != CapController.getToday()) {
            showRecord.setNowDay(CapController.getToday());
            showRecord.setNowDayShowNumber(0);
            saveCap(placementName, showRecord);
        }
        long num = showRecord.getNowDayShowNumber();
        SdkLogger.logError(StringBuilderUtil.builderOf("getNowDayShowNumber").append(showRecord.getNowDayShowNumber()).toString());

        return num;
    }


}
