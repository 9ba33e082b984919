/*
 * Relays requests from a WebView to the session's web container and routes the answers back.
 * execute stores the requesting WebView under its callback id and forwards the "param" object,
 * tagged with "cb", through WebSessionManager.dispatchToWeb. handleResponse reads "cb" from a
 * reply, removes that WebView from the map and invokes its callback with the reply's "data". Each
 * id is answered at most once.
 */
package com.brirorel.sdk.web;

import android.text.TextUtils;
import android.webkit.WebView;

import com.brirorel.sdk.code.JsProxy;
import com.brirorel.sdk.code.BriroRelLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBridge {

  public static final int ZERO = 0;

  /**
   * Keyed by callback id. A repeated id replaces the earlier WebView, so only the latest request
   * gets the reply.
   */
  private final Map<String, WebView> pendingViews = new ConcurrentHashMap<>();

  private WebBridge() {}

  public void execute(final WebView webView, final JSONObject data, final String callbackId) throws JSONException {
    if (TextUtils.isEmpty(callbackId)) {
      BriroRelLog.logWarning("\u02bc" + ", executeMow return: callbackId is null");
      return;
    }
    if (data == null) {
      BriroRelLog.logWarning("\u02bc" + ", executeMow return: data is null");
      return;
    }
    final JSONObject params = data.optJSONObject("param");
    if (params == null) {
      BriroRelLog.logWarning("\u02bc" + ", executeMow return: params is null");
      return;
    }
    pendingViews.put(callbackId, webView);
    // The id travels through the web side in "cb" so the reply can be matched. This modifies the
    // caller's data object in place.
    params.put("cb", callbackId);
    WebSessionManager.getInstance().dispatchToWeb(params.toString());
  }

  public void handleResponse(final JSONObject data) {
    if (data == null) {
      BriroRelLog.logWarning("\u02bc" + ", mowResponse return: data is null");
      return;
    }
    final JSONObject params = data.optJSONObject("param");
    if (params == null) {
      BriroRelLog.logWarning("\u02bc" + ", mowResponse return: params is null");
      return;
    }
    final String callbackId = params.optString("cb");
    if (TextUtils.isEmpty(callbackId)) {
      BriroRelLog.logWarning("\u02bc" + ", mowResponse return: callbackId is null");
      return;
    }
    final WebView webView = pendingViews.remove(callbackId);
    if (webView == null) {
      BriroRelLog.logWarning("\u02bc" + ", mowResponse return: WebView is null");
      return;
    }
    // When the reply has no "data" object, null is passed as the result.
    JsProxy.invokeJSCallback(webView, callbackId, params.optJSONObject("data"));
  }

  static class SingletonHolder {
    static final WebBridge instance = new WebBridge();
  }
}
