/*
 * Holds the state of one app download and converts it to and from JSON. The string constructor
 * parses a JSON object and fills each field from its key, falling back to -1 or 0 for missing
 * numbers. toEncodedString writes twelve fields, everything except reported, and then URI-encodes
 * the JSON text. toPartialJson builds an unencoded object holding either a fixed set of seven
 * display fields or only the keys a caller asks for. The remaining members are plain accessors
 * with no checks.
 */
package com.brirorel.sdk.code;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInfo {

    private String name;
    private String title;
    private String icon;
    private String url;
    private String appId;
    private String filePath;
    /**
     * Starts at -1, the same fallback the string constructor uses when the status key is absent.
     */
    private int status = -1;
    private long size;
    private long received;
    private long downloadStart;
    private int downloadTimes;
    private boolean update;
    /**
     * Whether the install was reported; not stored.
     */
    private boolean reported;

    public DownloadInfo() {
    }

    /**
     * Expects raw JSON text, and any parse or read failure is swallowed. If the text is not a JSON
     * object, no field is set, so status stays -1 while size, received and downloadStart stay 0
     * instead of the -1 a missing key gives. Missing string keys yield optString's fallback, not
     * null.
     */
    public DownloadInfo(String encodedInfo) {
        try {
            JSONObject json = new JSONObject(encodedInfo);
            name = json.optString("name");
            title = json.optString("title");
            icon = json.optString("icon");
            url = json.optString("url");
            appId = json.optString("appId");
            filePath = json.optString("filePath");
            status = json.optInt("status", -1);
            size = json.optLong("size", -1);
            received = json.optLong("received", -1);
            downloadStart = json.optLong("downloadStart", -1);
            downloadTimes = json.optInt("downloadTimes", 0);
            // The JSON key is isUpdate, not update. toEncodedString writes the same key, so the
            // two must change together.
            update = json.optBoolean("isUpdate", false);
        } catch (Exception ignored) {
        }
    }

    public String getAppId() {
        return appId;
    }

    // Without keys, writes the default set of fields; otherwise only the requested ones.
    public JSONObject toPartialJson(JSONArray keys) {
        try {
            JSONObject json = new JSONObject();
            // A null array and an empty one both give the seven display fields. url, filePath,
            // downloadStart, downloadTimes and isUpdate are never written by this method. A null
            // string field is left out, because JSONObject.put with a null value removes the key.
            if (keys == null || keys.length() == 0) {
                json.put("name", name);
                json.put("title", title);
                json.put("icon", icon);
                json.put("appId", appId);
                json.put("status", status);
                json.put("size", size);
                json.put("received", received);
            } else {
                // Keys outside the seven known names are skipped without error, and a repeated key
                // just writes the same value again. For example, ["status","foo","status"] yields
                // an object holding only status.
                for (int i = 0, count = keys.length(); i < count; i++) {
                    String key = keys.optString(i);
                    switch (key) {
                        case "name":
                            json.put("name", name);
                            break;
                        case "title":
                            json.put("title", title);
                            break;
                        case "icon":
                            json.put("icon", icon);
                            break;
                        case "appId":
                            json.put("appId", appId);
                            break;
                        case "status":
                            json.put("status", status);
                            break;
                        case "size":
                            json.put("size", size);
                            break;
                        case "received":
                            json.put("received", received);
                            break;
                    }
                }
            }
            return json;
        } catch (JSONException e) {
            // Callers get null, not an empty object, when a put fails.
            return null;
        }
    }

    public void setDownloadTimes(int downloadTimes) {
        this.downloadTimes = downloadTimes;
    }

    public void setDownloadStart(long downloadStart) {
        this.downloadStart = downloadStart;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public int getDownloadTimes() {
        return downloadTimes;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getSize() {
        return size;
    }

    public String toEncodedString() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("title", title);
            json.put("icon", icon);
            json.put("appId", appId);
            json.put("url", url);
            json.put("filePath", filePath);
            json.put("status", status);
            json.put("size", size);
            json.put("received", received);
            json.put("downloadStart", downloadStart);
            json.put("downloadTimes", downloadTimes);
            json.put("isUpdate", update);
            // Uri.encode percent-escapes the whole JSON text, so the result is not plain JSON
            // until it is decoded again.
            return Uri.encode(json.toString());
        } catch (JSONException e) {
            // A failed put yields an empty string instead of an exception.
            return "";
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public long getDownloadStart() {
        return downloadStart;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setReceived(long received) {
        this.received = received;
    }

    public long getReceived() {
        return received;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isUpdate() {
        return update;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public String getIcon() {
        return icon;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    /**
     * True once the apk is downloaded, and after it is installed.
     */
    public boolean isDone() {
        // Compares the raw status with the codes DownloadStatus.statusOf returns for 3, 4 and 5. A
        // stored status only counts as done if it comes from that same mapping.
        return status == DownloadStatus.statusOf(3) || status == DownloadStatus.statusOf(4)
                || status == DownloadStatus.statusOf(5);
    }
}
