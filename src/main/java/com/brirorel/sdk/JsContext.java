package com.brirorel.sdk;

import android.webkit.WebView;

import com.brirorel.sdk.code.JsProxy;

import org.json.JSONObject;

public class JsContext {
    private final WebView mWebView;
    private final String  mCallbackId;
    private final String  mParams;

    public JsContext(WebView webView, String callbackId, String params) {
        mWebView = webView;
        mCallbackId = callbackId;
        mParams = params;
    }

    public String getParams() {
        return mParams;
    }


    /**
     * A null result still fires the callback, but with an empty string rather than the text
     * "null".
     */
    public void setResult(JSONObject result) {
        JsProxy.evaluateCallback(mWebView, mCallbackId, result != null ? result.toString() : "");
    }
}
