package com.brirorel.sdk;

import android.view.View;

import com.brirorel.sdk.activity.WebFragment;
import com.brirorel.sdk.code.AdListenerDispatcher;
import com.brirorel.sdk.code.ApiClient;
import com.brirorel.sdk.code.JsProxy;
import com.brirorel.sdk.code.NetworkState;
import com.brirorel.sdk.code.PlacementInfo;
import com.brirorel.sdk.code.SpinEnvironment;
import com.brirorel.sdk.model.SpinReward;
import com.brirorel.sdk.utils.Error;

public class BriroRel {


    /**
     * All three readiness checks share one lookup by placement id, so the placement type is never
     * checked here.
     */
    public static boolean isInteractiveReady(String placementId) {
        return NetworkState.getInstance().isReady(placementId);
    }

    public static boolean isOfferWallReady(String placementId) {
        return NetworkState.getInstance().isReady(placementId);
    }

    public static boolean isGSpaceReady(String placementId) {
        return NetworkState.getInstance().isReady(placementId);
    }

    public static void payout(PayoutCallback callback) {
        // Before a successful init, the callback gets error 105 and the API client is not called.
        if(!SpinEnvironment.Singleton.isInit){
            AdListenerDispatcher.reportPayoutError(callback, new Error(105, "Config error, cause not initialized or init failed"));
            return;
        }
        ApiClient.payout(callback);
    }

    public static void queryRewards(QueryRewardsCallback callback) {
        // Same init guard and error code 105 as payout.
        if(!SpinEnvironment.Singleton.isInit){
            AdListenerDispatcher.reportRewardsError(callback, new Error(105, "Config error, cause not initialized or init failed"));
            return;
        }
        ApiClient.queryRewards(callback);
    }

    public static void addJsMethod(String methodName, JsConsumer consumer) {
        // Registration goes through JsProxy for every web view, not for one placement.
        JsProxy.registerConsumer(methodName, consumer);
    }



    public static void debug(boolean debug) {
        SpinEnvironment.Singleton.setForced(debug);
    }

    public static String getUserId() {
        return SpinEnvironment.Singleton.getUserId();
    }

    public static boolean isForegroundEnable() {
        return SpinEnvironment.Singleton.isForegroundEnable();
    }

    public static boolean isIconReady(String placementId) {
        return PlacementInfo.Singleton.isReady(placementId);
    }

    public static boolean isInit() {
        return SpinEnvironment.Singleton.isInit;
    }

    public static void loadIcon(String placementId) {
        PlacementInfo.Singleton.loadBanner(placementId);
    }

    public static void openGSpace(String placementId) {
        PlacementInfo.Singleton.openGSpace(placementId);
    }

    public static void openInteractive(String placementId) {
        PlacementInfo.Singleton.openInteractive(placementId);
    }

    public static void openOfferWall(String placementId) {
        PlacementInfo.Singleton.openOfferWall(placementId);
    }

    public static void setForegroundEnable(boolean enable) {
        SpinEnvironment.Singleton.setForegroundEnable(enable);
    }

    public static void setListener(SpinListener listener) {
        // Only one listener is held, so a later call replaces the earlier one.
        SpinEnvironment.Singleton.spinListener = listener;
    }

    public static void setUserId(String userId) {
        SpinEnvironment.Singleton.setUserId(userId);
    }

    public static WebFragment showGSpaceInFragment(String placementId) {
        return PlacementInfo.Singleton.openGSpaceFragment(placementId);
    }

    public static View showIcon(String placementId) {
        return PlacementInfo.Singleton.showBanner(placementId);
    }

    public static WebFragment showInteractiveInFragment(String placementId) {
        return PlacementInfo.Singleton.openInteractiveFragment(placementId);
    }

    public static WebFragment showOfferWallInFragment(String placementId) {
        return PlacementInfo.Singleton.openOfferWallFragment(placementId);
    }

    public static void initSDK(final String appId) {
        // A repeat call after a successful init reports success again instead of initializing
        // twice.
        if (SpinEnvironment.Singleton.isInit){
            AdListenerDispatcher.reportInitSuccess();
            return;
        }
        // Setting the app id is handed to the worker's main-thread post rather than run on the
        // caller's thread.
        SpinEnvironment.Singleton.postOnMainThread(() -> PlacementInfo.Singleton.init(appId));
    }

    public interface PayoutCallback {
        void onPayout(int amount);

        void onPayoutError(Error error);
    }

    public interface QueryRewardsCallback {
        void onGetRewards(SpinReward result);

        void onGetRewardsError(Error error);
    }

    public interface SpinListener {

        void onInitFailed(Error error);

        void onInitSuccess();

        void onIconClick(String placementId);

        void onIconLoadFailed(String placementId, Error error);

        void onIconReady(String placementId);

        void onIconShowFailed(String placementId, Error error);

        void onInteractiveClose(String placementId);

        void onInteractiveOpen(String placementId);

        void onInteractiveOpenFailed(String placementId, Error error);

        void onOfferWallClose(String placementId);

        void onOfferWallOpen(String placementId);

        void onOfferWallOpenFailed(String placementId, Error error);

        void onGSpaceClose(String placementId);

        void onGSpaceOpen(String placementId);

        void onGSpaceOpenFailed(String placementId, Error error);

        void onUserInteraction(String placementId,  String deepLink);
    }
}
