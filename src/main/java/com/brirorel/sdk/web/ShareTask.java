/*
 * Handles a share request from a WebView page. It reads fields from the "param" object and turns
 * base64 image data or a downloaded file into a Uri. It then hands that Uri, with the subject and
 * text, to IntentUtil.shareContent. The finally block always fires the JavaScript callback with an
 * empty result, whether the share happened, failed or was abandoned.
 */
package com.brirorel.sdk.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.brirorel.sdk.code.ErrorLogger;
import com.brirorel.sdk.code.ImageUtil;
import com.brirorel.sdk.code.IntentUtil;
import com.brirorel.sdk.code.JsProxy;
import com.brirorel.sdk.code.BriroRelLog;

import org.json.JSONObject;

class ShareTask implements Runnable {

  final JSONObject params;
  final WebView webView;
  final String callbackId;

  ShareTask(JSONObject params, WebView webView, String callbackId) {
    this.params = params;
    this.webView = webView;
    this.callbackId = callbackId;
  }

  @Override
  public void run() {
    try {
      // A missing "param" object leaves p null and throws on the next line; the exception is
      // reported and the callback still runs.
      JSONObject p = params.optJSONObject("param");
      String title = p.optString("subject");
      String mimeType = p.optString("mt");
      String dataType = p.optString("type");
      String content = p.optString("url");
      String text = p.optString("text");
      String filename = p.optString("name");

      // With no "type", the share carries only text and no attachment.
      if (TextUtils.isEmpty(dataType)) {
        IntentUtil.shareContent(mimeType, null, title, text);
      } else {
        Uri uri;
        if ("base64".equalsIgnoreCase(dataType)) {
          p.remove("url");
          Bitmap bitmap = ImageUtil.decodeBase64Bitmap(content);
          // A decode failure returns early; the finally block still invokes the callback.
          if (bitmap == null) {
            BriroRelLog.logError("ImageUtil base64 decode bitmap failed: " + filename);
            return;
          }
          uri = ImageUtil.saveBitmap(bitmap, filename);
        } else {
          uri = ImageUtil.downloadFile(filename, content);
        }

        // A null Uri from saving or downloading skips the share without any log.
        if (uri != null) {
          IntentUtil.shareContent(mimeType, uri, title, text);
        }
      }
    } catch (Exception e) {
      ErrorLogger.getInstance().report(e);
    } finally {
      JsProxy.invokeJSCallback(webView, callbackId, "");
    }
  }
}
