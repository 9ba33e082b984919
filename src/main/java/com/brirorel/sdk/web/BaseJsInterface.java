package com.brirorel.sdk.web;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.brirorel.sdk.code.BriroRelLog;
import com.brirorel.sdk.code.BundleListener;
import com.brirorel.sdk.code.JsProxy;
import com.brirorel.sdk.code.ScheduleTaskUtil;
import com.brirorel.sdk.code.SpinEnvironment;
import com.brirorel.sdk.utils.provider.BriroRelProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's bridge. Besides its own methods, the page calls functions by name through invoke:
 * JsProxy.dispatchMethod finds the public static method of that name here, taking the web view,
 * the message's "data" (whose "param" holds the arguments) and the callback name. A name not found
 * here goes to the app's functions registered with BriroRel.addJsMethod.
 */
public abstract class BaseJsInterface {

    protected final WebView webView;

    public BaseJsInterface(WebView webView) {
        this.webView = webView;
    }

    public abstract void cleanListeners();

    public abstract void setListener(BundleListener listener);

    public abstract void forwardPermission(String permission);

    /**
     * message is {"cb": callback function name, "data": {"param": ...}}.
     */
    @JavascriptInterface
    public void invoke(String function, String message) {
        try {
            JsProxy.dispatchMethod(webView, function, new JSONObject(message));
        } catch (JSONException e) {
            BriroRelLog.logWarning("JsBridge invoke error: " + e.getMessage());
        }
    }

    /**
     * param: {"sql": statement}, run through BriroRelProvider; the page gets {code:0,data:0}.
     */
    public static void execSQL(WebView view, JSONObject data, String cb) {
        SpinEnvironment.Singleton.getExecutor().execute(() -> {
            Bundle result = null;
            try {
                Context context = SpinEnvironment.Singleton.getApplication();
                Uri uri = BriroRelProvider.buildUri(context, "sql");
                result = context.getContentResolver().call(uri, "execSQL", data.optJSONObject("param").optString("sql"), null);
            } catch (Exception e) {
                BriroRelLog.logWarning("JsBridge execSQL error: " + e.getMessage());
            }
            if (result != null) {
                JsProxy.invokeJSCallback(view, cb, result.getInt("code"));
            } else {
                JsProxy.invokeJSCallbackError(view, cb);
            }
        });
    }

    public static void insertOrUpdate(WebView view, JSONObject data, String cb) {
        JsProxy.insertOrUpdateAsync(view, data, cb);
    }

    public static void querySql(WebView view, JSONObject data, String cb) {
        JsProxy.querySql(view, data, cb);
    }

    public static void pickFiles(WebView view, JSONObject data, String cb) {
        JsProxy.pickFiles(view, data, cb);
    }

    public static void scheduleTask(WebView view, JSONObject data, String cb) {
        JsProxy.scheduleTask(view, data, cb);
    }

    public static void cancelTask(WebView view, JSONObject data, String cb) {
        ScheduleTaskUtil.getInstance().cancelTask(data.optJSONObject("param").optString("func"));
        JsProxy.invokeJSCallback(view, cb, true);
    }

    /**
     * param is the request: {url, method, header, body, gzip, redirect}.
     */
    public static void sendRequest(WebView view, JSONObject data, String cb) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("cb", cb);
        request.put("req", data.optJSONObject("param"));
        JsProxy.sendRequestAsync(view, request.toString());
    }

    public static void getUsageEventTime(WebView view, JSONObject data, String cb) {
        JsProxy.getUsageEventTimeAsync(view, cb);
    }

    public static void share(WebView view, JSONObject data, String cb) {
        SpinEnvironment.Singleton.getExecutor().execute(new ShareTask(data, view, cb));
    }

    public static void executeMow(WebView view, JSONObject data, String cb) throws JSONException {
        WebBridge.SingletonHolder.instance.execute(view, data, cb);
    }

    public static void mowResponse(WebView view, JSONObject data, String cb) {
        WebBridge.SingletonHolder.instance.handleResponse(data);
    }
}
