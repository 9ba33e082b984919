package com.brirorel.sdk.code;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.WebView;

import com.brirorel.sdk.JsConsumer;
import com.brirorel.sdk.JsContext;
import com.brirorel.sdk.utils.provider.BriroRelProvider;
import com.brirorel.sdk.web.BaseJsInterface;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsProxy {
    public static final int SUCCESS = 0;
    private static final Map<String, JsConsumer> consumers = new HashMap<>();

    public static void dispatchMethod(WebView view, String fun, JSONObject data) {
        String cb = null;
        JSONObject param = null;
        try {
            cb = data.optString("cb");
            param = data.optJSONObject("data");
            Method method = BaseJsInterface.class.getMethod(fun, WebView.class, JSONObject.class, String.class);
            method.invoke(null, view, param, cb);
        } catch (NoSuchMethodException e1) {
            JsConsumer consumer = consumers.get(fun);
            if (consumer == null) {
                BriroRelLog.logWarning("JsProxy onDispatchMethod error: " + e1.getMessage());
                invokeJSCallbackError(view, cb);
                return;
            }
            if (param == null) {
                invokeJSCallbackError(view, cb);
                return;
            }

            String body = param.optString("param");
            consumer.apply(new JsContext(view, cb, body));
        } catch (Throwable e2) {
            BriroRelLog.logWarning("JsProxy onDispatchMethod error: " + e2.getMessage());
            invokeJSCallbackError(view, cb);
        }
    }

    public static void registerConsumer(String fun, JsConsumer consumer) {
        consumers.put(fun, consumer);
    }

    public static void sendRequestAsync(WebView view, String requestJson) {
        SpinEnvironment.Singleton.getExecutor().execute(() -> handleSendRequest(requestJson, view));
    }

    private static void handleSendRequest(String requestJson, WebView view) {
        BriroRelLog.logInfo("JsProxy, sendRequest: " + requestJson);

        String cb = null;
        JSONObject response = null;
        try {
            JSONObject json = new JSONObject(requestJson);
            cb = json.optString("cb");

            JSONObject req = json.optJSONObject("req");
            String url = req.optString("url");
            if (TextUtils.isEmpty(url)) {
                BriroRelLog.logWarning("JsProxy, sendRequest error: url is empty!");
                evaluateCallback(view, cb, "");
                return;
            }

            String method = req.optString("method");
            if (TextUtils.isEmpty(method)) {
                BriroRelLog.logWarning("JsProxy, sendRequest method is empty!");
                evaluateCallback(view, cb, "");
                return;
            }

            HashMap<String,String> headerMap = null;
            String header = req.optString("header");
            if (!TextUtils.isEmpty(header)) {
                headerMap = new HashMap<>();
                JSONObject object = new JSONObject(header);
                Iterator<String> keys =  object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!TextUtils.isEmpty(key)) {
                        headerMap.put(key, object.optString(key));
                    }
                }
            }

            HttpResponse resp = null;
            if ("GET".equalsIgnoreCase(method)) {
                if (req.has("redirect")) {
                    boolean redirect = req.optBoolean("redirect");
                    resp = ApiClient.get(url, headerMap, redirect);
                } else {
                    resp = ApiClient.get(url, headerMap, true);
                }
            } else if ("POST".equalsIgnoreCase(method)) {
                String body = req.optString("body", "");
                boolean gzip = req.optBoolean("gzip");
                byte[] bytes = body.getBytes(Charset.forName("UTF-8"));
                resp = ApiClient.post(url, headerMap, gzip ? GzipUtil.compress(bytes) : bytes);
            }

            if (resp == null) {
                invokeJSCallbackError(view, cb);
                return;
            }

            response = new JSONObject();
            response.put("code", resp.getCode());

            byte[] body = new byte[0];
            if (resp.getBody() != null) {
                body = resp.getBody();
            } else if (!TextUtils.isEmpty(resp.getMessage())) {
                body = resp.getMessage().getBytes();
            }

            if (body != null && body.length > 0) {
                // gzip data starts with the magic bytes 0x1f 0x8b
                boolean isGzipped = false;
                if (body.length >= 2) {
                    int signature = (body[1] & 0xFF) | ((body[0] << 8) & 0xFFFF);
                    isGzipped = (signature == 8075);
                }

                String content;
                if (isGzipped) {
                    content = new String(GzipUtil.decompress(body));
                } else {
                    content = new String(body);
                }
                response.put("response", content);
            }

            if (resp.getHeaders() != null && !resp.getHeaders().isEmpty()) {
                JSONObject headers = new JSONObject();
                for (Map.Entry<String, String> entry : resp.getHeaders().entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    headers.put(key, value);
                }
                response.put("header", headers);
            }

            invokeJSCallback(view, cb, response);
        } catch (Throwable oe) {
            BriroRelLog.logWarning("JsProxy sendRequest error: " + oe.getMessage());
            invokeJSCallbackError(view, cb);
        }
    }

    public static void insertOrUpdateAsync(WebView view, JSONObject data, String cb) {
        SpinEnvironment.Singleton.getExecutor().execute(() -> handleSqlInsertOrUpdate(data, view, cb));
    }

    private static void handleSqlInsertOrUpdate(JSONObject data, WebView view, String callbackId) {
        JSONObject param = data.optJSONObject("param");
        String table = param.optString("table");
        String values = param.optString("contentValue");
        if (!TextUtils.isEmpty(values)) {
            JSONObject resp = null;
            try {
                Context context = SpinEnvironment.Singleton.getApplication();
                Bundle bundle = JsonHelper.toBundle(new JSONObject(values));
                Uri uri = BriroRelProvider.buildUri(context, table);
                final Bundle res = context.getContentResolver().call(uri, "insertOrUpdate", table, bundle);
                if (res != null) {
                    JSONObject result = new JSONObject();
                    for (String key : res.keySet()) {
                        result.put(key, res.get(key));
                    }
                    resp = result;
                }
            } catch (Exception e) {
                BriroRelLog.logWarning("SqlUtil insertOrUpdate error: " + e.getMessage());
            }

            if (resp != null) {
                invokeJSCallback(view, callbackId, resp);
            } else {
                invokeJSCallbackError(view, callbackId);
            }
            return;
        }

        values = param.optString("contentValues");
        boolean result = false;
        try {
            Context context = SpinEnvironment.Singleton.getApplication();
            JSONArray rows = new JSONArray(values);
            int length = rows.length();
            Bundle contents = new Bundle(length);
            for (int i = 0; i < length; i++) {
                Bundle bundle = JsonHelper.toBundle(rows.optJSONObject(i));
                contents.putBundle(String.valueOf(i), bundle);
            }

            Uri uri = BriroRelProvider.buildUri(context, table);
            final Bundle res = context.getContentResolver().call(uri, "insertOrUpdateMultiple", table, contents);
            result = res != null;

        } catch (Exception e) {
            BriroRelLog.logWarning("SqlUtil insertOrUpdateMultiple error: " + e.getMessage());
        }

        if (result) {
            invokeJSCallback(view, callbackId, "");
        } else {
            invokeJSCallbackError(view, callbackId);
        }
    }

    public static void querySql(WebView view, JSONObject data, String cb) {
        SpinEnvironment.Singleton.getExecutor().execute(() -> handleSqlQuery(data, view, cb));
    }

    private static void handleSqlQuery(JSONObject data, WebView view, String callbackId) {
        JSONObject param = data.optJSONObject("param");
        String table = param.optString("table");
        JSONArray pro = param.optJSONArray("projection");

        JSONArray args = param.optJSONArray("selectionArgs");
        String[] columns = JsonHelper.toStringArray(pro);

        String selection = param.optString("selection");
        String[] selectionArgs = JsonHelper.toStringArray(args);
        String sort = param.optString("order");

        Cursor cursor = null;
        JSONArray result = null;
        try {
            Context context = SpinEnvironment.Singleton.getApplication();
            Uri uri = BriroRelProvider.buildUri(context, table);
            cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, sort);

            if (cursor != null) {
                columns = cursor.getColumnNames();

                int[] types = new int[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    types[i] = cursor.getColumnIndexOrThrow(columns[i]);
                }

                int col = 0;
                int type;
                Object value;
                result = new JSONArray();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject();
                    for (int i = 0; i < columns.length; i++) {
                        col = types[i];
                        type = cursor.getType(col);
                        value = BundleUtil.getCursorValue(type, cursor, col);
                        item.putOpt(columns[i], value);
                    }
                    result.put(item);
                }
            }
        } catch (Exception e) {
            result = null;
        } finally {
            IoUtil.closeQuietly(cursor);
        }

        if (result == null) {
            invokeJSCallbackError(view, callbackId);
        } else {
            invokeJSCallback(view, callbackId, result);
        }
    }


    public static void pickFiles(WebView webView, JSONObject data, String cb) {
        JSONObject param = data.optJSONObject("param");
        JSONArray params = param.optJSONArray("files");
        ImageUtil.downloadImagesAsync(params, r -> invokeJSCallbackOrFail(webView, cb, r));
    }

    public static void scheduleTask(WebView view, JSONObject data, String cb) {
        JSONObject param = data.optJSONObject("param");
        long delay = param.optLong("delay");
        boolean repeat = param.optBoolean("repeat", false);
        String func = param.optString("func");

        Runnable runnable = () -> onTaskComplete(func, repeat, view);
        ScheduleTaskUtil.getInstance().addTask(runnable, repeat, delay, delay, func);

        invokeJSCallback(view, cb, true);
    }

    private static void onTaskComplete(String type, boolean repeat, WebView webView) {
        BriroRelLog.logWarning("JsProxy scheduleTask complete: " + type);
        if (!repeat) {
            ScheduleTaskUtil.getInstance().removeTask(type);
        }
        evaluateCallback(webView, type, "");
    }

    private static void invokeJSCallbackOrFail(WebView webView, String callbackId, JSONObject result) {
        if (result == null) {
            invokeJSCallbackError(webView, callbackId);
        } else {
            invokeJSCallback(webView, callbackId, result);
        }
    }

    public static void getUsageEventTimeAsync(WebView view, String cb) {
        SpinEnvironment.Singleton.getExecutor().execute(() -> sendUsageEventTime(view, cb));
    }

    private static void sendUsageEventTime(WebView view, String cb) {
        long gmt = NtpClock.now();
        BriroRelLog.logDebug("JsProxy, getUsageEventTime: " + gmt);
        BriroRelLog.logDebug("JsProxy, getUsageEventTime time: " + (SystemClock.elapsedRealtime() + gmt));
        invokeJSCallback(view, cb, String.valueOf(gmt));
    }

    public static void invokeJSCallback(WebView view, String callbackId, Object response) {
        if (TextUtils.isEmpty(callbackId)) {
            BriroRelLog.logInfo("JsProxy invokeJSCallback -- no callbackId provided");
            return;
        }

        try {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("data", response);
            evaluateCallback(view, callbackId, result.toString());
        } catch (Exception e) {
            BriroRelLog.logWarning("JsProxy Exception in callback to JS: " + e);
        }
    }

    public static void evaluateCallback(WebView webView, String callbackId, String javascriptString) {
        final String jsToEvaluate = String.format("%s(%s)", callbackId, javascriptString);
        if (webView != null) {
            WebController.runJavascript(webView, jsToEvaluate);
        } else {
            BriroRelLog.logWarning("JsProxy No available WebView to execute js");
        }
    }

    public static void invokeJSCallbackError(WebView view, String callbackId) {
        if (TextUtils.isEmpty(callbackId)) {
            BriroRelLog.logInfo("JsProxy invokeJSCallback -- no callbackId provided");
            return;
        }

        try {
            JSONObject result = new JSONObject();
            result.put("code", -1);
            String jsToEvaluate = String.format("%s(%s)", callbackId, result);
            if (view != null) {
                WebController.runJavascript(view, jsToEvaluate);
            } else {
                BriroRelLog.logWarning("JsProxy No available WebView to execute js");
            }
        } catch (Exception e) {
            BriroRelLog.logWarning("JsProxy Exception in callback to JS: " + e);
        }
    }
}
