/*
 * Counts the app's started activities so that WebSessionManager gets onResume when the first one
 * starts and onPause when the last one stops. The keys from activityKey are kept in the manager's
 * activeActivities set, so each activity instance counts only once.
 */
package com.brirorel.sdk.web;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.brirorel.sdk.code.BriroRelLog;
import com.brirorel.sdk.code.StringBuilderUtil;

class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

  /**
   * Owns the activeActivities set; resume and pause go through WebSessionManager.getInstance()
   * instead.
   */
  final WebSessionManager manager;

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

  @Override
  public void onActivityStarted(Activity activity) {
    final String logMessage =
        StringBuilderUtil.builderOf("ActivityLifecycleCallback onActivityStarted: ")
            .append(WebSessionManager.activityKey(manager, activity)).toString();
    BriroRelLog.logDebug(logMessage);
    manager.activeActivities.add(WebSessionManager.activityKey(manager, activity));
    // A size of 1 right after the add means the app moved from no started activities to one.
    // Adding a key that is already present leaves the size unchanged.
    if (manager.activeActivities.size() == 1) {
      WebSessionManager.getInstance().onResume();
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {}

  @Override
  public void onActivityPaused(Activity activity) {}

  @Override
  public void onActivityStopped(Activity activity) {
    final String logMessage =
        StringBuilderUtil.builderOf("ActivityLifecycleCallback onActivityStopped: ")
            .append(WebSessionManager.activityKey(manager, activity)).toString();
    BriroRelLog.logDebug(logMessage);
    manager.activeActivities.remove(WebSessionManager.activityKey(manager, activity));
    // Removing an unknown key leaves the size unchanged, so pause fires only when the set has
    // become empty.
    if (manager.activeActivities.size() <= 0) {
      WebSessionManager.getInstance().onPause();
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  @Override
  public void onActivityDestroyed(Activity activity) {}

  ActivityLifecycleListener(WebSessionManager webSessionManager) {
    this.manager = webSessionManager;
  }
}
