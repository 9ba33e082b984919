/*
 * Holds five long values and serializes them as a JSON object. The fields are read and written
 * only through the accessors; nothing here resets, increments or checks them, so callers own the
 * update rules.
 */
package com.brirorel.sdk.code;

import org.json.JSONObject;

public class ShowRecord {

    private long unitTimeShowNumber;

    private long nowDayShowNumber;

    private long lastLoadTime;

    private long unitFirstShowTime;

    private long nowDay;

    @Override
    public String toString() {
        JSONObject recordObject = new JSONObject();
        try {
            recordObject.put("NowDay", nowDay);
            recordObject.put("NowDayShowNumber", nowDayShowNumber);
            recordObject.put("UnitFirstShowTime", unitFirstShowTime);
            recordObject.put("UnitTimeShowNumber", unitTimeShowNumber);
            recordObject.put("LastLoadTime", lastLoadTime);
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
        }
        return recordObject.toString();
    }

    public long getLastLoadTime() {
        return lastLoadTime;
    }

    public void setLastLoadTime(long lastLoadTime) {
        this.lastLoadTime = lastLoadTime;
    }

    public long getNowDayShowNumber() {
        return nowDayShowNumber;
    }

    public void setNowDayShowNumber(long nowDayShowNumber) {
        this.nowDayShowNumber = nowDayShowNumber;
    }

    public long getUnitTimeShowNumber() {
        return unitTimeShowNumber;
    }

    public void setUnitTimeShowNumber(long unitTimeShowNumber) {
        this.unitTimeShowNumber = unitTimeShowNumber;
    }

    public long getNowDay() {
        return nowDay;
    }

    public void setNowDay(long nowDay) {
        this.nowDay = nowDay;
    }

    public long getUnitFirstShowTime() {
        return unitFirstShowTime;
    }

    public void setUnitFirstShowTime(long unitFirstShowTime) {
        this.unitFirstShowTime = unitFirstShowTime;
    }
}
