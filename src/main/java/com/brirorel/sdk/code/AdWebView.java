/*
 * A WebView with JavaScript, DOM storage and file access enabled, whose client sends every
 * navigation through handleUrl. handleUrl lets ordinary web pages load in the view and passes
 * everything else on. loadPage applies the same routing to direct loads unless it is forced. A
 * finished page sets the loaded flag, and events reach the page as scripts run through
 * WebController.runJavascript.
 */
package com.brirorel.sdk.code;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of a placement's page. Links the web view can't show go to the system (market,
 * intent and app links), and apk links and downloads go to DownloadTasks.
 */
public class AdWebView extends WebView {

    /**
     * The name the page reaches the SDK's bridge by.
     */
    public static final String BRIDGE_NAME = "BriroRelBridge";

    /**
     * Set true by onPageFinished or by a caller, and set false only by an explicit
     * setLoaded(false).
     */
    private boolean loaded;
    /**
     * Used here only to add the placement name to the page-loaded log line.
     */
    private PlacementConfig config;

    public AdWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        setWebViewClient(new PageClient());
        // Every download goes to DownloadTasks, whatever its MIME type or size.
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                DownloadTasks.startDownload(Uri.parse(url)));
    }

    public void setJsInterface(OfferJsInterface jsInterface) {
        // The interface object becomes reachable under BRIDGE_NAME from any page loaded in this
        // view. On API 17 and later, only its methods annotated with @JavascriptInterface are
        // exposed.
        addJavascriptInterface(jsInterface, BRIDGE_NAME);
    }

    /**
     * Unless force is set, a link the web view can't show is handed on instead of loaded.
     */
    public void loadPage(String url, boolean force) {
        if (!force && handleUrl(Uri.parse(url))) {
            return;
        }
        loadUrl(url);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setConfig(PlacementConfig config) {
        this.config = config;
    }

    public void sendEvent(JsEvent event) {
        WebController.runJavascript(this, event.toScript());
    }

    /**
     * Returns false for an http(s) page the web view loads itself.
     */
    boolean handleUrl(Uri uri) {
        // A URI without a scheme becomes an empty scheme, which falls through to openIntentByUri
        // and is reported as handled.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("file") || scheme.equals("about") || scheme.equals("data") || scheme.equals("javascript")) {
            return false;
        }
        if (scheme.equals("http") || scheme.equals("https")) {
            String path = uri.getPath();
            if (path != null && path.endsWith(".apk")) {
                DownloadTasks.startDownload(uri);
                return true;
            }
            return false;
        }
        if (scheme.equals("market")) {
            IntentUtil.openMarket(uri);
        } else if (scheme.equals("intent")) {
            // An intent: link is passed on as its full string, not as the parsed Uri.
            IntentUtil.openUrl(uri.toString());
        } else {
            IntentUtil.openIntentByUri(uri);
        }
        return true;
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true stops the web view from loading the URL. The two overloads cover the
            // request-based and the string-based callback.
            return handleUrl(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(Uri.parse(url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setLoaded(true);
            BriroRelLog.logDebug("Page loaded: " + url + (config != null ? ", placement " + config.getPlacementName() : ""));
        }
    }
}
