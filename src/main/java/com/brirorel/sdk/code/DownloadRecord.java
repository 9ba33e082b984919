/*
 * Plain holder for one app download's state: status, identity, timestamps, APK path and install
 * flag. toEncodedString flattens part of it into a URI-encoded JSON string. Only five fields are
 * written into that string; status, title, apkPath, installed and startTime are left out of it.
 */
package com.brirorel.sdk.code;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRecord {

    private int status;
    private String appId;
    private String name;
    private long fitTime;
    private long lastUpdateTime;
    private String icon;
    private String apkPath;
    private String title;
    private boolean installed;
    private long startTime;

    public long getFitTime() {
        return fitTime;
    }

    public void setFitTime(long fitTime) {
        this.fitTime = fitTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String toEncodedString() {
        String jsonString;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", this.icon);
            jsonObject.put("appId", this.appId);
            jsonObject.put("version", this.name);
            jsonObject.put("fit", this.fitTime);
            jsonObject.put("lut", this.lastUpdateTime);

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            jsonString = ""; // avoid nullable
        }

        // Uri.encode escapes the JSON's quotes, braces and colons, so the result travels as one
        // token. After a JSONException, an empty string is encoded instead.
        return Uri.encode(jsonString);
    }

}
