/*
 * Static entry points that turn SDK events into three effects: placement open flags in
 * PlacementInfo.Singleton, telemetry through ApiClient, and callbacks to the app. Open, close and
 * open-failed reports for interactive, offer wall and GSpace placements set or clear the matching
 * flag. Init, banner, click and interaction reports touch no flags. The class keeps no state of
 * its own and reads the listener, the main-thread poster and the config from
 * SpinEnvironment.Singleton on every call. Payout and reward results go to the callback passed for
 * that call rather than to the global listener.
 */
package com.brirorel.sdk.code;

import com.brirorel.sdk.BriroRel;
import com.brirorel.sdk.model.SpinReward;
import com.brirorel.sdk.utils.Error;

import org.json.JSONObject;

/**
 * Fans SDK lifecycle events out to telemetry and to the app's listener. Placement state is updated
 * first, then the event is sent, then the listener is called on the main thread.
 */
public class AdListenerDispatcher {

    /**
     * Only the first HttpResponse is used; any further varargs are ignored. With none, or a null
     * first one, the event carries no HTTP extras.
     */
    public static void reportInitFailed(final Error error, HttpResponse... httpResponse) {
        // A null error is passed through unchanged, and buildEvent then leaves the code and msg
        // fields out of the event.
        if (SpinEnvironment.Singleton.spinListener != null) {

            JSONObject ext = null;

            if (httpResponse.length > 0 && httpResponse[0] != null) {
                try {
                    JSONObject responseInfo = new JSONObject();

                    // For example, a 500 answer with the message Internal Server Error gives ext
                    // {"hcode":500,"hmsg":"Internal Server Error"}.
                    responseInfo.put("hcode", httpResponse[0].getCode());
                    responseInfo.put("hmsg", httpResponse[0].getMessage());

                    // ext is assigned only after both fields are put. A failure part-way leaves it
                    // null, so the event is still sent, just without extras.
                    ext = responseInfo;
                } catch (Exception e) {
                }
            }

            // Init events are not tied to a placement, so they are sent with an empty pid.
            ApiClient.sendEvent("", ApiClient.buildEvent("onInitFailed", error, ext));

            // The listener is read again when the posted task runs, not captured here.
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeInitFailed(error));
        } else {

            // Without a listener nothing goes to ApiClient either; telemetry for this event is
            // lost, not just the callback.
            SdkLogger.logError("AdListener is null.");
        }
    }

    /**
     * The open flag is cleared before the listener check, so state stays correct even when no
     * listener is set.
     */
    public static void reportOfferWallClose(String pid) {

        PlacementInfo.Singleton.setOfferWallFlag(pid, false);

        // sendEvent drops the event itself when the config has no event address, so the listener
        // can be called even when no telemetry leaves the device.
        if (SpinEnvironment.Singleton.spinListener != null) {
            ApiClient.sendEvent(pid, ApiClient.buildEvent("onOfferWallClose", null, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeOfferWallClose(pid));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }

    public static void reportInteractiveClose(String pid) {

        // Cleared whether or not a listener exists, matching the other close and failure reports.
        PlacementInfo.Singleton.setInteractiveFlag(pid, false);

        if (SpinEnvironment.Singleton.spinListener != null) {
            ApiClient.sendEvent(pid, ApiClient.buildEvent("onInteractiveClose", null, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeInteractiveClose(pid));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }

    public static void reportGSpaceClose(String pid) {

        PlacementInfo.Singleton.setGSpaceFlag(pid, false);

        if (SpinEnvironment.Singleton.spinListener != null) {
            ApiClient.sendEvent(pid, ApiClient.buildEvent("onGSpaceClose", null, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeGSpaceClose(pid));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }

    public static void reportInitSuccess() {
        // Init results change no placement flag. Only the event, sent with an empty pid, and the
        // callback follow.
        if (SpinEnvironment.Singleton.spinListener != null) {
            ApiClient.sendEvent("", ApiClient.buildEvent("onInitSuccess", null, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeInitSuccess());
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }

    public static void reportInteractiveOpen(String pid) {

        // Marked open before any callback, so code reacting to onInteractiveOpen already sees the
        // placement as open.
        PlacementInfo.Singleton.setInteractiveFlag(pid, true);

        if (SpinEnvironment.Singleton.spinListener != null) {
            ApiClient.sendEvent(pid, ApiClient.buildEvent("onInteractiveOpen", null, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeInteractiveOpen(pid));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }

    public static void reportGSpaceOpen(String pid) {

        PlacementInfo.Singleton.setGSpaceFlag(pid, true);

        if (SpinEnvironment.Singleton.spinListener != null) {
            ApiClient.sendEvent(pid, ApiClient.buildEvent("onGSpaceOpen", null, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeGSpaceOpen(pid));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }

    /**
     * Banner events are reported to the app through the icon callbacks (onIconReady,
     * onIconLoadFailed, onIconShowFailed).
     */
    public static void reportBannerReady(String pid) {
        if (SpinEnvironment.Singleton.spinListener != null) {
            // Banner reports also leave the placement flags as they are, and the telemetry name
            // differs from the callback name.
            ApiClient.sendEvent(pid, ApiClient.buildEvent("onBannerReady", null, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeIconReady(pid));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }

    public static void reportOfferWallOpen(String pid) {

        PlacementInfo.Singleton.setOfferWallFlag(pid, true);

        if (SpinEnvironment.Singleton.spinListener != null) {
            ApiClient.sendEvent(pid, ApiClient.buildEvent("onOfferWallOpen", null, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeOfferWallOpen(pid));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }


    /**
     * The invoke methods run on the main thread via postOnMainThread. They read spinListener at
     * that moment and do not check it for null again.
     */
    private static void invokeInitSuccess() {
        SpinEnvironment.Singleton.spinListener.onInitSuccess();
    }

    private static void invokePayout(BriroRel.PayoutCallback callback, int amount) {
        // The callback is captured when the task is posted, unlike the global listener, which the
        // other invoke methods read when they run.
        callback.onPayout(amount);
    }

    private static void invokePayoutError(BriroRel.PayoutCallback callback, Error error) {
        callback.onPayoutError(error);
    }

    private static void invokeGetRewards(BriroRel.QueryRewardsCallback callback, SpinReward rewards) {
        callback.onGetRewards(rewards);
    }

    private static void invokeGetRewardsError(BriroRel.QueryRewardsCallback callback, Error error) {
        callback.onGetRewardsError(error);
    }

    private static void invokeInitFailed(final Error error) {
        SpinEnvironment.Singleton.spinListener.onInitFailed(error);
    }

    private static void invokeGSpaceClose(String pid) {
        SpinEnvironment.Singleton.spinListener.onGSpaceClose(pid);
    }

    private static void invokeGSpaceOpenFailed(String pid, Error error) {
        SpinEnvironment.Singleton.spinListener.onGSpaceOpenFailed(pid, error);
    }

    private static void invokeUserInteraction(String pid, String deepLink) {
        SpinEnvironment.Singleton.spinListener.onUserInteraction(pid, deepLink);
    }

    private static void invokeIconClick(String pid) {
        SpinEnvironment.Singleton.spinListener.onIconClick(pid);
    }

    private static void invokeIconShowFailed(String pid, Error error) {
        SpinEnvironment.Singleton.spinListener.onIconShowFailed(pid, error);
    }

    private static void invokeOfferWallClose(String pid) {
        SpinEnvironment.Singleton.spinListener.onOfferWallClose(pid);
    }

    /**
     * A load failure carries the error in both the event's code and msg fields and in the
     * callback.
     */
    public static void reportBannerLoadFailed(String pid, Error error) {

        if (SpinEnvironment.Singleton.spinListener != null) {
            ApiClient.sendEvent(pid, ApiClient.buildEvent("onBannerLoadFailed", error, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeIconLoadFailed(pid, error));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }

    /**
     * Click is delivered to the listener only; no ApiClient event is sent for it.
     */
    public static void postIconClick(String pid) {
        if (SpinEnvironment.Singleton.spinListener != null) {
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeIconClick(pid));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }

    private static void invokeInteractiveClose(String pid) {
        SpinEnvironment.Singleton.spinListener.onInteractiveClose(pid);
    }

    private static void invokeOfferWallOpenFailed(String pid, Error error) {
        SpinEnvironment.Singleton.spinListener.onOfferWallOpenFailed(pid, error);
    }

    /**
     * A failed open clears the interactive flag, so a later open attempt starts from the closed
     * state.
     */
    public static void reportInteractiveOpenFailed(String pid, Error error) {

        PlacementInfo.Singleton.setInteractiveFlag(pid, false);

        if (SpinEnvironment.Singleton.spinListener != null) {
            ApiClient.sendEvent(pid, ApiClient.buildEvent("onInteractiveOpenFailed", error, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeInteractiveOpenFailed(pid, error));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }

    /**
     * Payout and reward results go to the per-call callback, not the global listener, and send no
     * ApiClient event.
     */
    public static void reportPayout(final BriroRel.PayoutCallback callback, final int amount) {
        // Without a callback, the amount is logged as missing and then dropped, with no telemetry
        // sent.
        if (callback != null) {
            SpinEnvironment.Singleton.postOnMainThread(() -> invokePayout(callback, amount));
        } else {

            // The message names QueryRewardsCallback although this path handles a PayoutCallback.
            SdkLogger.logError("Payout BriroRel.QueryRewardsCallback is null.");
        }
    }

    public static void reportPayoutError(final BriroRel.PayoutCallback callback, final Error error) {

        // Logged before the null check, so the error is recorded even when no callback receives
        // it.
        SdkLogger.logError("Payout error: " + error);

        if (callback != null) {
            SpinEnvironment.Singleton.postOnMainThread(() -> invokePayoutError(callback, error));
        } else {

            SdkLogger.logError("Payout BriroRel.QueryRewardsCallback is null.");
        }
    }

    /**
     * ApiClient.queryRewards always passes a SpinReward, built from an empty object when the
     * server sent no data. A null reward reaches the callback only if another caller passes one.
     */
    public static void reportRewards(final BriroRel.QueryRewardsCallback callback, final SpinReward rewards) {
        if (callback != null) {
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeGetRewards(callback, rewards));
        } else {

            SdkLogger.logError("GetRewards BriroRel.QueryRewardsCallback is null.");
        }
    }

    public static void reportRewardsError(final BriroRel.QueryRewardsCallback callback, final Error error) {

        SdkLogger.logError("QueryRewards error: " + error);

        if (callback != null) {
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeGetRewardsError(callback, error));
        } else {

            SdkLogger.logError("GetRewardsError BriroRel.QueryRewardsCallback is null.");
        }
    }

    private static void invokeGSpaceOpen(String pid) {
        SpinEnvironment.Singleton.spinListener.onGSpaceOpen(pid);
    }

    private static void invokeIconLoadFailed(String pid, Error error) {
        SpinEnvironment.Singleton.spinListener.onIconLoadFailed(pid, error);
    }

    /**
     * Like postIconClick, this only reaches the listener; no telemetry event is sent.
     */
    public static void reportUserInteraction(String pid, String deepLink) {

        // The deep link reaches the listener as given, and it may be null.
        if (SpinEnvironment.Singleton.spinListener != null) {
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeUserInteraction(pid, deepLink));
        } else {

            SdkLogger.logError("UserInteraction return: AdListener is null.");
        }
    }

    private static void invokeInteractiveOpen(String pid) {
        SpinEnvironment.Singleton.spinListener.onInteractiveOpen(pid);
    }

    /**
     * Sent as "onGSpaceFailed" but delivered to the listener as onGSpaceOpenFailed.
     */
    public static void reportGSpaceFailed(String pid, Error error) {

        // Clearing the flag first means the placement already counts as closed when the failure
        // callback runs.
        PlacementInfo.Singleton.setGSpaceFlag(pid, false);

        if (SpinEnvironment.Singleton.spinListener != null) {
            ApiClient.sendEvent(pid, ApiClient.buildEvent("onGSpaceFailed", error, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeGSpaceOpenFailed(pid, error));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }

    public static void reportOfferWallOpenFailed(String pid, Error error) {

        // A failed offer wall open leaves the flag false, the same as a close.
        PlacementInfo.Singleton.setOfferWallFlag(pid, false);

        if (SpinEnvironment.Singleton.spinListener != null) {
            ApiClient.sendEvent(pid, ApiClient.buildEvent("onOfferWallOpenFailed", error, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeOfferWallOpenFailed(pid, error));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }

    private static void invokeIconReady(String pid) {
        SpinEnvironment.Singleton.spinListener.onIconReady(pid);
    }

    private static void invokeInteractiveOpenFailed(String pid, Error error) {
        SpinEnvironment.Singleton.spinListener.onInteractiveOpenFailed(pid, error);
    }

    private static void invokeOfferWallOpen(String pid) {
        SpinEnvironment.Singleton.spinListener.onOfferWallOpen(pid);
    }

    public static void reportBannerShowFailed(String pid, Error error) {

        // A show failure is sent with its error, and no placement flag is changed.
        if (SpinEnvironment.Singleton.spinListener != null) {
            ApiClient.sendEvent(pid, ApiClient.buildEvent("onBannerShowFailed", error, null));
            SpinEnvironment.Singleton.postOnMainThread(() -> invokeIconShowFailed(pid, error));
        } else {

            SdkLogger.logError("AdListener is null.");
        }
    }
}
