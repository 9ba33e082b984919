/*
 * Builds one placement screen from launch extras or fragment arguments, lays a close control over
 * the placement's web view, and forwards the host's lifecycle, back presses and activity results
 * to a WebController. setup must run before any other method, because every later call uses the
 * controller and views it creates. The open event is reported once, on the first onStart, and is
 * chosen by the placement's type in the global ad config. The released flag makes the close side
 * happen once, whichever of the close control, the page, a back press or destroy comes first.
 * Bridge callbacks switch to the UI thread before they touch views or request permissions, and a
 * pending permission name is kept until its result is passed back to the page.
 */
package com.brirorel.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brirorel.sdk.code.AdConfigBuilder;
import com.brirorel.sdk.code.AdListenerDispatcher;
import com.brirorel.sdk.code.BundleListener;
import com.brirorel.sdk.code.ErrorLogger;
import com.brirorel.sdk.code.JsEvent;
import com.brirorel.sdk.code.PermissionChecker;
import com.brirorel.sdk.code.PlacementConfig;
import com.brirorel.sdk.code.SpinEnvironment;
import com.brirorel.sdk.code.WebController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One placement screen, hosted by WebActivity or WebFragment: the placement's web view under a close
 * control. It reports the placement's open and close, and it is the listener the page's bridge
 * calls back.
 */
public class SpinWebController implements BundleListener {

    /**
     * The same request code is used for the usage settings screen and for runtime requests, and
     * handleActivityResult ignores results carrying any other code.
     */
    static final int PERMISSION_REQUEST = 4701;
    /**
     * Usage access cannot be granted through requestPermissions, so requestPermission opens the
     * system's usage access settings for it instead.
     */
    private static final String USAGE_PERMISSION = "android.permission.PACKAGE_USAGE_STATS";

    private final Activity activity;
    private final boolean isFragment;
    private WebController controller;
    private FrameLayout rootView;
    private TextView closeView;
    private String placementId;
    /**
     * When true, the screen shows a plain URL rather than the placement's page, and onStart
     * reports no open event for it.
     */
    private boolean newWebView;
    /**
     * Set on the first onStart, so a screen that is stopped and started again reports only one
     * open.
     */
    private boolean opened;
    private boolean released;
    /**
     * Holds the outcome of the last handleBackPressed, and canClose reads it, so the two must be
     * called in that order.
     */
    private boolean backHandled;
    /**
     * Null when no request is outstanding, which turns handleActivityResult into a no-op.
     */
    private String pendingPermission;

    public SpinWebController(Activity activity, boolean isFragment) {
        this.activity = activity;
        this.isFragment = isFragment;
    }

    /**
     * A missing extra gives a null id or URL, and newWv defaults to false, so the placement's page
     * is loaded.
     */
    public void init(Intent intent) {
        setup(intent.getStringExtra("PlacementId"), intent.getBooleanExtra("newWv", false), intent.getStringExtra("Url"));
    }

    public void initWithArguments(Bundle arguments) {
        setup(arguments.getString("PlacementId"), arguments.getBoolean("newWv", false), arguments.getString("Url"));
    }

    /**
     * With newWv the screen shows the given URL in a plain web view of the placement; otherwise the
     * placement's page.
     */
    private void setup(String placementId, boolean newWebView, String url) {
        this.placementId = placementId;
        this.newWebView = newWebView;
        // The controller is created first because the root view holds its web view, and
        // registering this object as its callback is what routes the page's close, permission and
        // visibility calls to the methods below.
        controller = new WebController(activity, placementId);
        controller.setPlacementCallback(this);
        rootView = new FrameLayout(activity);
        rootView.addView(controller.getWebView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        closeView = new TextView(activity);
        closeView.setText("Close");
        closeView.setTextColor(Color.WHITE);
        closeView.setBackgroundColor(Color.argb(160, 0, 0, 0));
        closeView.setPadding(24, 16, 24, 16);
        closeView.setOnClickListener(v -> close());
        // The close control is added after the web view, so it is drawn above it in the top end
        // corner.
        rootView.addView(closeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        if (newWebView) {
            controller.loadUrl(url, true);
        } else {
            controller.loadPlacementAsync(placementId, false);
        }
        if (isFragment) {
            controller.onFragmentShown();
        }
    }

    public View getView() {
        return rootView;
    }

    /**
     * The guard comes before the type lookup, so a placement of unknown type is still marked as
     * opened and is never looked up again.
     */
    public void onStart() {
        if (opened || newWebView) {
            return;
        }
        opened = true;
        int type = placementType();
        // For example, a placement whose config type is 1 reports an offer wall open, while -1 (no
        // config, or an unknown id) reports nothing.
        if (type == 0) {
            AdListenerDispatcher.reportInteractiveOpen(placementId);
        } else if (type == 1) {
            AdListenerDispatcher.reportOfferWallOpen(placementId);
        } else if (type == 2) {
            AdListenerDispatcher.reportGSpaceOpen(placementId);
        }
    }

    /**
     * Returns -1 when no ad config is loaded or the placement has no entry in it. This value
     * matches none of the three open reports.
     */
    private int placementType() {
        AdConfigBuilder adConfig = SpinEnvironment.Singleton.adConfig;
        PlacementConfig config = adConfig == null ? null : adConfig.getPlacements().get(placementId);
        return config == null ? -1 : config.getType();
    }

    public void onResume() {
        // The web view is resumed before the controller, and onPause pauses them in the reverse
        // order.
        controller.getWebView().onResume();
        controller.onResume();
    }

    public void onPause() {
        controller.onPause();
        controller.getWebView().onPause();
    }

    public void onDestroy() {
        // The release runs before destroy, so the close is reported while the controller still
        // exists. If close already ran, it does nothing here.
        release();
        controller.destroy();
    }

    /**
     * A plain web view goes back in its history; a loaded page is told of the back press and closes
     * itself when it wants to.
     */
    public void handleBackPressed() {
        // For example, a plain web view with history goes back one page and leaves backHandled
        // true, so canClose returns false. A placement page never takes the history branch.
        backHandled = newWebView && controller.getWebView().canGoBack();
        if (backHandled) {
            controller.getWebView().goBack();
        } else {
            controller.onBackPressed();
        }
    }

    /**
     * True when the back press may close the screen: nothing above handled it.
     */
    public boolean canClose() {
        // A loaded page also keeps the screen open, because such a page closes itself through
        // onClose. The host may close the screen only when the press went unhandled and no page is
        // loaded.
        return !backHandled && !controller.isPageLoaded();
    }

    public void closeOnBack() {
        // This only releases the controller. Finishing the activity or removing the fragment is
        // left to the host.
        release();
    }

    private void close() {
        // The release comes first, so the close is reported even for a fragment, where the view is
        // only hidden and nothing is finished.
        release();
        if (isFragment) {
            rootView.setVisibility(View.GONE);
        } else {
            activity.finish();
        }
    }

    /**
     * Once only: WebController.release() reports the placement's close.
     */
    private void release() {
        if (released) {
            return;
        }
        released = true;
        controller.release();
    }

    private void updateCloseView() {
        // The controller's current close visibility is read each time, so the last call from the
        // page decides what is shown.
        closeView.setVisibility(controller.isCloseVisible() ? View.VISIBLE : View.GONE);
    }

    private void requestPermission(String permission) {
        // The name is stored before anything is requested. Below API 23 a runtime permission
        // starts no request, but its name still stays pending.
        pendingPermission = permission;
        if (USAGE_PERMISSION.equals(permission)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), PERMISSION_REQUEST);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{permission}, PERMISSION_REQUEST);
        }
    }

    /**
     * Back from the settings screen: the page is told whether the permission is now granted.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that is for another request, or that arrives with nothing pending, is dropped
        // without telling the page anything.
        if (requestCode != PERMISSION_REQUEST || pendingPermission == null) {
            return;
        }
        // For example, after the user enables usage access in settings and returns, the page
        // receives the wv.permission event with permission set to the usage stats permission and
        // granted set to true.
        boolean granted = USAGE_PERMISSION.equals(pendingPermission)
                ? PermissionChecker.hasUsageStatsPermission(activity)
                : PermissionChecker.isPermissionGranted(activity, pendingPermission);
        try {
            JSONObject result = new JSONObject();
            result.put("permission", pendingPermission);
            result.put("granted", granted);
            controller.dispatchJsEvent(new JsEvent("wv.permission", result));
        } catch (JSONException e) {
            ErrorLogger.getInstance().report(e);
        }
        // Cleared even when building the event failed, so a second result for the same request
        // code is ignored.
        pendingPermission = null;
    }

    /**
     * The page's close().
     */
    @Override
    public void onClose() {
        // close changes the view tree and may finish the activity, so it is always run on the UI
        // thread, whatever thread the page calls from.
        activity.runOnUiThread(this::close);
    }

    /**
     * The page's onUserInteraction(deepLink).
     */
    @Override
    public void onUserInteraction(String deepLink) {
        // The deep link is passed on unchanged, and it may be null.
        controller.reportPlacementEvent(deepLink);
    }

    /**
     * The page's grantPermission(permission).
     */
    @Override
    public void onGrantPermission(String permission) {
        activity.runOnUiThread(() -> requestPermission(permission));
    }

    /**
     * The page's setCloseVisible.
     */
    @Override
    public void onCloseVisibleChanged() {
        activity.runOnUiThread(this::updateCloseView);
    }

    /**
     * The page's pageError: the close control is shown so the user can leave.
     */
    @Override
    public void onPageError(String message) {
        // The close control is shown even if the page had hidden it. A later setCloseVisible or
        // jsLoaded can hide it again through updateCloseView.
        activity.runOnUiThread(() -> closeView.setVisibility(View.VISIBLE));
    }

    /**
     * A permission the bridge forwards.
     */
    @Override
    public void onForwardPermission(String permission) {
        activity.runOnUiThread(() -> requestPermission(permission));
    }

    /**
     * The page's jsLoaded: from now on the page's own choice of close control holds.
     */
    @Override
    public void onJsLoaded() {
        activity.runOnUiThread(this::updateCloseView);
    }
}
