/*
 * Owns one AdWebView per placement and connects it to the rest of the SDK. The constructor
 * attaches a JS interface and registers the controller as a DownloadTasks listener.
 * loadPlacementAsync posts loadPlacement to the main thread, which chooses the link or the
 * template URL and loads the local bundle file when it exists, otherwise the URL. Download
 * callbacks and lifecycle events reach the page as sdk.onMessage scripts through runJavascript,
 * also on the main thread. Lifecycle events that arrive before the page has loaded are held and
 * later sent by flushPendingEvents. resetState and release clear the loaded and ready flags, and
 * destroy stops events and frees the view.
 */
package com.brirorel.sdk.code;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebController implements DownloadListener {
    private AdWebView webView;
    private String placementId;
    private PlacementConfig config;
    private OfferJsInterface jsInterface;

    /**
     * When true, loadPlacement loads the config's link instead of its template URL.
     */
    private boolean offline;
    private boolean pageLoaded;
    /**
     * ORed with the web view's own flag in isLoaded, and cleared by onConnectivityChanged and
     * resetState.
     */
    private boolean webLoaded;
    /**
     * While true, onConnectivityChanged does nothing. resetState sets it back to false.
     */
    private boolean reportsDisabled;
    private boolean cacheEnabled;
    /**
     * Set by destroy; each download callback checks it first and returns without running script.
     */
    private boolean destroyed;
    private boolean closeVisible = true;

    private AtomicBoolean resumed;
    /**
     * True once a wv.resume has been delivered for the current resume, so flushPendingEvents sends
     * it at most once.
     */
    private AtomicBoolean resumePending;
    /**
     * Once true, resetState returns immediately. release sets it only after its own resetState
     * call, so a repeat release skips the reset but still reports the close.
     */
    private AtomicBoolean released;
    /**
     * Records an app.fragment event that arrived before the page loaded, for flushPendingEvents to
     * send later.
     */
    private AtomicBoolean fragmentPending;

    /**
     * Registers with DownloadTasks here; only destroy removes the registration.
     */
    public WebController(Context context, String placementId) {
        config = null;
        offline = false;
        pageLoaded = false;
        webLoaded = false;
        reportsDisabled = false;
        cacheEnabled = true;
        destroyed = false;
        resumed = new AtomicBoolean(false);
        resumePending = new AtomicBoolean(false);
        released = new AtomicBoolean(false);
        fragmentPending = new AtomicBoolean(false);
        webView = new AdWebView(context);
        jsInterface = new OfferJsInterface(webView, this);
        webView.setJsInterface(jsInterface);
        DownloadTasks.addListener(this);
        this.placementId = placementId;
    }

    /**
     * Skips a null view or an empty script. Evaluation is posted to the main thread, so the
     * caller's thread does not matter.
     */
    public static synchronized void runJavascript(WebView webView, String javascript) {
        if (webView != null && !TextUtils.isEmpty(javascript))
        {
            final SpinEnvironment environment = SpinEnvironment.Singleton;
            environment.postOnMainThread(() -> evaluateJavascript(webView, javascript));
        }
    }

    private static void evaluateJavascript(WebView webView, String javascript)
    {
        // Before KitKat there is no evaluateJavascript, so the script is run as a javascript: URL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl("javascript:" + javascript);
        } else {
            webView.evaluateJavascript(javascript, null);
        }
    }

    @Override
    public void onDownloadInstalled(DownloadInfo downloadInfo) {
        if (destroyed) {
            return;
        }

        // Locale.ROOT keeps the digits ASCII. For app id "com.x" and status 3 the script is
        // sdk.onMessage({ type: "dl.installed", app: { id: "", appId: "com.x", status: 3 } }).
        String javascript = String.format(Locale.ROOT,
                "sdk.onMessage({ type: \"dl.installed\", app: { id: \"\", appId: \"%1s\", status: %2d } })",
                downloadInfo.getAppId(), downloadInfo.getStatus());
        runJavascript(webView, javascript);
    }

    public void setPlacementCallback(BundleListener callback) {
        jsInterface.setListener(callback);
    }

    public void dispatchJsEvent(JsEvent event){
        webView.sendEvent(event);
    }

    public void reportPlacementEvent(String event){
        AdListenerDispatcher.reportUserInteraction(this.placementId,event);

    }
    public void destroy() {
        this.destroyed = true;
        DownloadTasks.removeListener(this);
        if (jsInterface != null) {
            jsInterface.cleanListeners();
        }

        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onDownloadFailed(DownloadInfo downloadInfo) {
        if (destroyed) {
            return;
        }

        String javascript = String.format(Locale.ROOT,
                "sdk.onMessage({ type: \"dl.failed\", app: { id: \"\", appId: \"%1s\", status: %2d } })",
                downloadInfo.getAppId(), downloadInfo.getStatus());
        runJavascript(webView, javascript);
        // Removing the key from the map's key set view also drops the task entry, so a failed
        // download is no longer tracked.
        if(DownloadTasks.getTasks().keySet()!=null && DownloadTasks.getTasks().keySet().contains(downloadInfo.getAppId())){
            DownloadTasks.getTasks().keySet().remove(downloadInfo.getAppId());
        }
    }

    public void loadUrl(String url,boolean isForceUseWebView){
        BriroRelLog.logDebug("LoadUrl:"+url+ ", retry: "+isForceUseWebView);
        if (webView != null) {
            webView.loadPage(url,isForceUseWebView);
        }
    }

    @Override
    public void onDownloadCompleted(DownloadInfo downloadInfo) {
        // Unlike the other download callbacks, failures here are caught and reported.
        try{
            if (destroyed) {
                return;
            }

            String javascript = String.format(Locale.ROOT,
                    "sdk.onMessage({ type: \"dl.success\", app: { id: \"\", appId: \"%1s\", status: %2d } })",
                    downloadInfo.getAppId(), downloadInfo.getStatus());
            runJavascript(webView, javascript);
            if(DownloadTasks.getTasks().keySet()!=null && DownloadTasks.getTasks().keySet().contains(downloadInfo.getAppId())){
                DownloadTasks.getTasks().keySet().remove(downloadInfo.getAppId());
            }
        }catch(Exception e){
            ErrorLogger.getInstance().report(e);
        }

    }

    @Override
    public void onDownloadProgress(DownloadInfo downloadInfo) {
        if (destroyed) {
            return;
        }

        // Progress also carries the received and size counts, each formatted as an integer.
        String javascript = String.format(Locale.ROOT,
                "sdk.onMessage({ type: \"dl.progress\", app: { id: \"\", appId: \"%1s\", received: %2d, size: %3d, status: %4d } })",
                downloadInfo.getAppId(), downloadInfo.getReceived(), downloadInfo.getSize(), downloadInfo.getStatus());
        runJavascript(webView, javascript);
    }

    @Override
    public void onDownloadStart(DownloadInfo downloadInfo) {
        if (destroyed) {
            return;
        }

        String javascript = String.format(Locale.ROOT,
                "sdk.onMessage({ type: \"dl.start\", app: { id: \"\", appId: \"%1s\", status: %2d } })",
                downloadInfo.getAppId(), downloadInfo.getStatus());
        runJavascript(webView, javascript);
    }

    /**
     * Does nothing if there is no view. The actual load runs later on the main thread.
     */
    public void loadPlacementAsync(final String placementId, final boolean isForceUseWebView) {
        if (webView == null) {
            return;
        }

        SpinEnvironment environment = SpinEnvironment.Singleton;
        environment.postOnMainThread(() -> WebController.this.loadPlacement(placementId,isForceUseWebView));
    }

    /**
     * Fetches the config fresh from the global config on every call and stores it for release,
     * resetState and onConnectivityChanged. A missing placement is logged, and the previous config
     * is replaced by null.
     */
    private void loadPlacement(String placementId,boolean isForceUseWebView){
        try{
            config = SpinEnvironment.Singleton.adConfig.getPlacements().get(placementId);
            if (config == null) {
                SdkLogger.logError("loadPlacement error, placementId not exists: " + placementId);
                return;
            }

            webView.setLoaded(false);
            webView.setConfig(config);
            //set bg transparent if has priority
            if(this.config.getPriority() == 1)
            {
                if(webView!=null)
                {
                    webView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            // Offline mode loads the link. Otherwise the template URL is loaded.
            String url = offline?config.getLink():config.getTemplateUrl();

            File bundleFile = BundleUtils.getBundleFile(url);
            // If the bundle file cannot be read into a string, the code falls back to loading the
            // URL. Otherwise the HTML is loaded with the URL as its base, so relative resources
            // resolve against it.
            if (bundleFile.exists()) {
                String data = IoUtil.readFileToString(bundleFile);
                if (data == null) {
                    loadUrl(url,isForceUseWebView);
                } else {
                    webView.loadDataWithBaseURL(url, data, "text/html", "UTF-8", null);
                }
            } else {
                loadUrl(url,isForceUseWebView);
            }


        }catch(Exception e){
            SdkLogger.logException("loadPlacement error", e);
            ErrorLogger.getInstance().report(e);
        }

    }

    public boolean isOffline()
    {
        return offline;
    }

    public void setOffline(boolean offline)
    {
        this.offline = offline;
    }

    public boolean isPageLoaded()
    {
        return pageLoaded;
    }

    public void setPageLoaded(boolean pageLoaded)
    {
        this.pageLoaded = pageLoaded;
    }

    public void setWebLoaded(boolean webLoaded)
    {
        this.webLoaded = webLoaded;
    }

    public boolean isReportsDisabled()
    {
        return reportsDisabled;
    }

    public void setReportsDisabled(boolean reportsDisabled)
    {
        this.reportsDisabled = reportsDisabled;
    }

    public boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled)
    {
        this.cacheEnabled = cacheEnabled;
    }

    public boolean isResumed()
    {
        return resumed.get();
    }

    public void setReleased(boolean released)
    {
        this.released.set(released);
    }

    public String getPlacementId()
    {
        return placementId;
    }

    public AdWebView getWebView()
    {
        return webView;
    }

    /**
     * Sends a message that carries only a type, for example sdk.onMessage({ type: "wv.pause"}).
     */
    public void reportWvEvent(String eventType) {
        String javascript = String.format("sdk.onMessage({ type: \"%1s\"})", eventType);
        runJavascript(webView, javascript);
        BriroRelLog.logInfo("WebController, reportWvEvent: "+eventType);
    }

    /**
     * Sends any deferred fragment event, then a resume if the controller is resumed and no resume
     * has been sent yet. For example, after onResume before the page loads, resumePending is
     * false, so the first flush sends wv.resume and the second sends nothing.
     */
    public void flushPendingEvents() {
        if (fragmentPending.get()) {
            reportWvEvent("app.fragment");
            fragmentPending.set(false);
        }

        if (resumed.get() && !resumePending.get()) {
            reportWvEvent("wv.resume");
            resumePending.set(true);
        }
    }

    public void onFragmentShown() {
        if (pageLoaded) {
            reportWvEvent("app.fragment");
        } else {
            fragmentPending.set(true);
        }
    }

    public void onBackPressed() {
        if (pageLoaded) {
            reportWvEvent("wv.onBackPress");
        }
    }

    /**
     * Clearing resumed also stops a later flush from sending a stale resume.
     */
    public void onPause() {
        resumed.set(false);
        if (pageLoaded) {
            reportWvEvent("wv.pause");
        }
    }

    /**
     * If the page has not loaded, resumePending stays false so that flushPendingEvents delivers
     * the resume later.
     */
    public void onResume(){
        resumed.set(true);
        boolean hasSent = pageLoaded;
        if(hasSent){
            reportWvEvent("wv.resume");
        }

        resumePending.set(hasSent);
    }

    /**
     * Whether the page wants the host's close control shown; the host reads it when the page
     * changes it.
     */
    public void setCloseVisible(boolean closeVisible) {
        this.closeVisible = closeVisible;
    }

    public boolean isCloseVisible() {
        return closeVisible;
    }

    /**
     * True if either this controller's flag or the view's own flag says the page loaded.
     */
    public boolean isLoaded(){
        return webLoaded || webView.isLoaded();
    }

    public void onConnectivityChanged(boolean connected) {
        if (reportsDisabled) {
            return;
        }

        // When connectivity returns after a load, webLoaded is cleared and the placement is marked
        // as reported.
        if (isLoaded() && connected) {
            webLoaded = false;
            PlacementLoader.Reporter.INSTANCE.setReported(config.getPlacementName(),true);
        }
    }

    /**
     * Clears the state, then reports a close matching the type: 0 interactive, 1 offer wall, 2
     * GSpace; any other type reports nothing. Finally it marks the controller released.
     */
    public void release(){
        resetState();
        if(config!=null){
            if(config.getType() == 0){
                AdListenerDispatcher.reportInteractiveClose(config.getPlacementName());
            }else if(config.getType() == 1){
                AdListenerDispatcher.reportOfferWallClose(config.getPlacementName());
            }else if(config.getType() == 2){
                AdListenerDispatcher.reportGSpaceClose(config.getPlacementName());
            }
        }
        released.set(true);
    }

    /**
     * Does nothing once released. Otherwise it clears the load flags, marks the placement not
     * ready for its type, and clears its reported flag.
     */
    public void resetState(){
        if (released.get()) {
            return;
        }

        reportsDisabled = false;
        webLoaded = false;
        pageLoaded = false;
        if (webView != null) {
            webView.setLoaded(false);
        }

        if (config != null)
        {
            if(config.getType()==0)
            {
                PlacementInfo.Singleton.setInteractiveReady(config.getPlacementName(),false);
            }
            else if(config.getType()==1)
            {
                PlacementInfo.Singleton.setOfferWallReady(config.getPlacementName(),false);
            }
            else if(config.getType()==2)
            {
                PlacementInfo.Singleton.setGSpaceReady(config.getPlacementName(),false);
            }

            //clear the reported flag
            PlacementLoader.Reporter.INSTANCE.setReported(config.getPlacementName(), false);
        }
    }

    /**
     * Returns the placement's callback tag, or an empty string when there is no global config or
     * id, or when the lookup throws, as it does for an id with no placement.
     */
    public String getPlacementName(){
        if(SpinEnvironment.Singleton.adConfig!=null && !TextUtils.isEmpty(placementId)){
            try {
                return SpinEnvironment.Singleton.adConfig.getPlacements().get(placementId).getCallbackTag();
            }catch (Exception e){
                return "";
            }
        }else{
            return "";
        }
    }
}
