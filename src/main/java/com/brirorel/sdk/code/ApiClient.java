/*
 * Wraps HttpURLConnection for every SDK request. openConnection sets the timeouts, readResponse
 * collects the status, body and headers, and each call disconnects in a finally block. Requests to
 * the SDK's own server carry appHeaders and a body built from basicFields. sendEvent, payout and
 * queryRewards run on the SpinEnvironment executor and deliver their results through
 * AdListenerDispatcher, while get, post and fetchPlacement block the calling thread.
 */
package com.brirorel.sdk.code;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.brirorel.sdk.BriroRel;
import com.brirorel.sdk.model.SpinReward;
import com.brirorel.sdk.utils.Error;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's HTTP calls: telemetry events, placement fetches, payout, rewards, and the plain GET and
 * POST the page's requests use.
 */
public class ApiClient {

    public static final String SDK_VERSION = "2.3.0";
    /**
     * A request that failed before the server answered, or answered with bad data.
     */
    public static final int REQUEST_FAILED = 103;

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds: 10 s to connect and 20 s for each read.
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(20 * 1000);
        return connection;
    }

    public static HttpResponse get(String url, Map<String, String> headers, boolean followRedirects) throws IOException {
        HttpURLConnection connection = openConnection(url);
        try {
            connection.setRequestMethod("GET");
            // With followRedirects false, a 3xx answer is returned as is, with its own code and
            // body.
            connection.setInstanceFollowRedirects(followRedirects);
            setHeaders(connection, headers);
            return readResponse(connection);
        } finally {
            IoUtil.disconnectQuietly(connection);
        }
    }

    /**
     * body must not be null, because it is written directly to the output stream.
     */
    public static HttpResponse post(String url, Map<String, String> headers, byte[] body) throws IOException {
        HttpURLConnection connection = openConnection(url);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            setHeaders(connection, headers);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // The output stream is closed before the response is read, which completes the
                // request body.
                IoUtil.closeQuietly(out);
            }
            return readResponse(connection);
        } finally {
            IoUtil.disconnectQuietly(connection);
        }
    }

    private static void setHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    private static HttpResponse readResponse(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        String message = connection.getResponseMessage();
        // Error codes are read from the error stream. When that stream is null, for example a 404
        // with no body, the response body stays null.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] body = null;
        if (in != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                IoUtil.copyStream(in, out);
                body = out.toByteArray();
            } finally {
                IoUtil.closeQuietly(in);
            }
        }
        return new HttpResponse(code, message, body, AesGcmUtil.flattenParams(connection.getHeaderFields()));
    }

    /**
     * The headers of every request to the SDK's own server.
     */
    static Map<String, String> appHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-appk", SpinEnvironment.Singleton.appKey);
        return headers;
    }

    /**
     * The body of a server request: the basic fields, to which the caller adds its own.
     */
    public static JSONObject createJsonObject() throws JSONException {
        return basicFields();
    }

    /**
     * Rebuilt on every call. The package info and advertising id are fetched again each time, and
     * nothing is cached.
     */
    public static JSONObject basicFields() throws JSONException {
        SpinEnvironment environment = SpinEnvironment.Singleton;
        Application application = environment.getApplication();
        JSONObject fields = new JSONObject();
        fields.put("appk", environment.appKey);
        fields.put("uid", environment.getUserId());
        fields.put("pkg", application.getPackageName());
        fields.put("av", appVersion(application));
        fields.put("sdkv", SDK_VERSION);
        fields.put("os", Build.VERSION.SDK_INT);
        fields.put("brand", Build.MANUFACTURER);
        fields.put("model", Build.MODEL);
        fields.put("lang", Locale.getDefault().toString());
        fields.put("gaid", advertisingId(application));
        fields.put("fot", AppUtils.getFirstOpenTime());
        fields.put("organic", SpinKeyValueProvider.getInstance().getValueAs("organic", int.class));
        return fields;
    }

    /**
     * The basic fields plus what the web session keeps: the config's okid and the last session
     * time.
     */
    public static JSONObject mowBasicFields() throws JSONException {
        JSONObject fields = basicFields();
        fields.put("okid", SpinKeyValueProvider.getInstance().getValueAs("okid", String.class));
        fields.put("lst", SpinKeyValueProvider.getInstance().getValueAs("last_session_time", String.class));
        return fields;
    }

    private static String appVersion(Application application) {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version is sent when the app's own package info cannot be read.
            return "";
        }
    }

    /**
     * Empty where Google Play services are absent.
     */
    private static String advertisingId(Application application) {
        try {
            return AdIdUtil.fetchAdIdInfo(application).getId();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String buildEvent(String name, Error error, JSONObject ext) {
        JSONObject event = new JSONObject();
        try {
            event.put("name", name);
            // The time, in milliseconds since the epoch, is taken when the event is built, not
            // when sendEvent posts it.
            event.put("ts", System.currentTimeMillis());
            if (error != null) {
                event.put("code", error.getCode());
                event.put("msg", error.getMessage());
            }
            // A null ext removes the key, so events without extras have no ext field.
            event.put("ext", ext);
        } catch (JSONException e) {
            ErrorLogger.getInstance().report(e);
        }
        return event.toString();
    }

    /**
     * Posts the event, with the placement id and the basic fields, to the config's event address
     * on the worker. Without a config there is no address and nothing is sent.
     */
    public static void sendEvent(String pid, String event) {
        // The config is read once and captured by the task, so a config replaced while the post is
        // queued does not change the address used.
        AdConfigBuilder config = SpinEnvironment.Singleton.adConfig;
        if (config == null || TextUtils.isEmpty(config.getLoadUrl())) {
            SdkLogger.logInfo("sendEvent skipped, no event address: " + event);
            return;
        }
        SpinEnvironment.Singleton.getExecutor().execute(() -> {
            try {
                JSONObject body;
                try {
                    body = new JSONObject(event);
                } catch (JSONException e) {
                    body = new JSONObject().put("name", event);
                }
                body.put("pid", pid);
                body.put("basic", basicFields());
                // The server's answer is ignored. A failure goes only to ErrorLogger and is not
                // retried.
                post(config.getLoadUrl(), appHeaders(), body.toString().getBytes(SpinEnvironment.utf8Charset));
            } catch (Exception e) {
                ErrorLogger.getInstance().report(e);
            }
        });
    }

    public static void reportInstall(String packageName, int seconds, String source) {
        JSONObject ext = new JSONObject();
        try {
            ext.put("pkg", packageName);
            ext.put("dur", seconds);
            ext.put("src", source);
        } catch (JSONException e) {
            ErrorLogger.getInstance().report(e);
        }
        // Install events are sent with an empty pid, and the duration is given in seconds under
        // dur.
        sendEvent("", buildEvent("install", null, ext));
    }

    /**
     * The server's answer for one placement, which JsonHelper.checkResponse reads.
     */
    public static String fetchPlacement(String placementId) throws IOException {
        // Uri.encode escapes the id for the query string. For example, "a b" is sent as pid=a%20b.
        String url = SpinEnvironment.Singleton.getServerUrl() + "/v1/spin/placement?pid=" + Uri.encode(placementId);
        HttpResponse response = get(url, appHeaders(), true);
        // The HTTP status is not checked here, so an error body is returned like a success. Only a
        // missing body gives null.
        return response.getBody() == null ? null : new String(response.getBody(), SpinEnvironment.utf8Charset);
    }

    /**
     * Posts the basic fields to path and returns the answer's JSON when it says code 0; otherwise
     * throws ServerError with the server's code, or REQUEST_FAILED.
     */
    private static JSONObject callServer(String path) throws ServerError {
        try {
            byte[] body = basicFields().toString().getBytes(SpinEnvironment.utf8Charset);
            HttpResponse response = post(SpinEnvironment.Singleton.getServerUrl() + path, appHeaders(), body);
            if (response.getBody() == null) {
                throw new ServerError(new Error(REQUEST_FAILED, "HTTP " + response.getCode() + " " + response.getMessage()));
            }
            JSONObject json = new JSONObject(new String(response.getBody(), SpinEnvironment.utf8Charset));
            // A missing code counts as REQUEST_FAILED. For example, {"code":0,"data":5} is
            // returned, while {"code":7,"msg":"x"} throws ServerError with code 7 and message "x".
            int code = json.optInt("code", REQUEST_FAILED);
            if (code != 0) {
                throw new ServerError(new Error(code, json.optString("msg")));
            }
            return json;
        } catch (ServerError e) {
            // A ServerError is rethrown as is, so the general catch below does not wrap it again
            // as REQUEST_FAILED.
            throw e;
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
            throw new ServerError(new Error(REQUEST_FAILED, "Request failed: " + e.getMessage()));
        }
    }

    public static void payout(BriroRel.PayoutCallback callback) {
        SpinEnvironment.Singleton.getExecutor().execute(() -> {
            try {
                // A missing or non-numeric data field makes optInt return 0, so the payout
                // callback receives 0.
                AdListenerDispatcher.reportPayout(callback, callServer("/v1/spin/payout").optInt("data"));
            } catch (ServerError e) {
                AdListenerDispatcher.reportPayoutError(callback, e.error);
            }
        });
    }

    public static void queryRewards(BriroRel.QueryRewardsCallback callback) {
        SpinEnvironment.Singleton.getExecutor().execute(() -> {
            try {
                JSONObject data = callServer("/v1/spin/rewards").optJSONObject("data");
                AdListenerDispatcher.reportRewards(callback, new SpinReward(data != null ? data : new JSONObject()));
            } catch (ServerError e) {
                AdListenerDispatcher.reportRewardsError(callback, e.error);
            }
        });
    }

    /**
     * Carries the Error object to the payout and reward callbacks, with the Error's message used
     * as the exception message.
     */
    private static class ServerError extends Exception {
        final Error error;

        ServerError(Error error) {
            super(error.getMessage());
            this.error = error;
        }
    }
}
