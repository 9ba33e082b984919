/*
 * Owns the single WebController session. start registers a lifecycle listener and loads the
 * configured URL on the main thread, replacing any earlier container. The listener drives onResume
 * and onPause, which report app.resume and app.pause into the page. dispatchToWeb and
 * onScreenStateChanged run JavaScript in the same WebView.
 */
package com.brirorel.sdk.web;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.brirorel.sdk.code.AdConfigBuilder;
import com.brirorel.sdk.code.SpinEnvironment;
import com.brirorel.sdk.code.ScheduleTaskUtil;
import com.brirorel.sdk.code.SpinKeyValueProvider;
import com.brirorel.sdk.code.WebController;

import java.util.HashSet;

public class WebSessionManager {

  private WebController webContainer = null;
  private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

  final HashSet<String> activeActivities = new HashSet<>();

  static String activityKey(WebSessionManager manager, Activity activity) {
    // Class name plus identity hash, for example "com.x.MainActivity@12345", so two instances of
    // the same activity class count separately.
    return activity.getClass().getName() + "@" + System.identityHashCode(activity);
  }

  /**
   * Destroys the old container and shuts down scheduled tasks before a new container loads the
   * URL, so only one session runs at a time.
   */
  private void startSession(final String url) {
    if (webContainer != null) {
      webContainer.destroy();
    }
    ScheduleTaskUtil.getInstance().shutdown();
    Application app = SpinEnvironment.Singleton.getApplication();
    webContainer = new WebController(app, null);
    webContainer.loadUrl(url, true);
  }

  public void start(AdConfigBuilder builder) {
    final String url = builder.getCustomUrl();
    
    // An empty custom URL leaves any existing session and listener untouched.
    if (TextUtils.isEmpty(url)) {
      return;
    }

    Application app = SpinEnvironment.Singleton.getApplication();
    // Unregistering the earlier listener stops repeated start calls from reporting every lifecycle
    // event twice.
    if (lifecycleCallbacks != null) {
      app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }
    lifecycleCallbacks = new ActivityLifecycleListener(this);
    app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    
    startSessionAsync(url);
  }

  public static WebSessionManager getInstance() {
    return SingletonHolder.instance;
  }

  private WebSessionManager() {}

  public void dispatchToWeb(String message) {
    // message is inserted as-is, so it must already be a JavaScript expression such as a JSON
    // object literal. A session must have been started first, since webContainer is null until
    // then.
    final String jsMessage = String.format("window.executeM(%s)", message);
    WebController.runJavascript(webContainer.getWebView(), jsMessage);
  }
  
  public void onScreenStateChanged() {
    if (webContainer != null && webContainer.getWebView() != null) {
      WebController.runJavascript(webContainer.getWebView(), "window.adj.screenStateChanged()");
    }
  }

  public void startSessionAsync(final String url) {
    SpinEnvironment.Singleton.postOnMainThread(() -> startSession(url));
  }

  public void onResume() {
    if (webContainer != null && webContainer.getWebView() != null) {
      webContainer.reportWvEvent("app.resume");
    }
  }

  public void onPause() {
    if (webContainer != null && webContainer.getWebView() != null) {
      webContainer.reportWvEvent("app.pause");
      // The pause time is stored as milliseconds since the epoch.
      SpinKeyValueProvider.getInstance().putValue(
          "last_session_time",
          String.valueOf(System.currentTimeMillis()));
    }
  }

  static class SingletonHolder {
    static final WebSessionManager instance = new WebSessionManager();
  }
}
