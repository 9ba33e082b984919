/*
 * Singleton entry point for showing placements of three kinds, passed as type 0 (interactive), 1
 * (offer wall) and 2 (GSpace). Each kind can open as an activity through openPlacement or as a
 * WebFragment through openFragment. Both paths validate the key, look up its PlacementConfig in
 * SpinEnvironment, check the type and post a GET to the click URL. They then ask CapController
 * whether the show is capped and record it if not, and failures go to AdListenerDispatcher with a
 * numeric code. Per-key flags let the activity openers return early, the ready setters write the
 * config's cached flag, and banner calls pass straight to BannerAd.
 */
package com.brirorel.sdk.code;

import android.view.View;

import com.brirorel.sdk.activity.WebFragment;
import com.brirorel.sdk.utils.Error;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;


public enum PlacementInfo {

    Singleton;

    /**
     * Each map holds one AtomicBoolean per placement key, created on the first set call and reused
     * after that. It is checked only by the matching activity opener, never by the fragment
     * openers.
     */
    private final Map interactiveFlags = new HashMap();
    private final Map offerWallFlags = new HashMap();
    private final Map gSpaceFlags = new HashMap();

    public void init(String appKey) {
        BriroRelInitializer.InstanceHolder.instance.initWithAppKey(appKey);
    }

    /**
     * The event is sent before any check, so it goes out even when the open fails. The result is
     * null on failure.
     */
    public WebFragment openGSpaceFragment(String key) {
        ApiClient.sendEvent(key, ApiClient.buildEvent("showGSpaceInFragment", null, null));
        return openFragment(key, 2);
    }

    public void openInteractive(String key) {
        try {
            AtomicBoolean interactiveFlag = (AtomicBoolean) interactiveFlags.get(key);
            // A true flag makes the call return silently, with no event, no open and no failure
            // callback. An absent or false flag lets the open go on.
            if (interactiveFlag != null && interactiveFlag.get()) {
                return;
            }
            ApiClient.sendEvent(key, ApiClient.buildEvent("openInteractive", null, null));
            openPlacement(key, 0);
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
            AdListenerDispatcher.reportInteractiveOpenFailed(key,
                    new com.brirorel.sdk.utils.Error(302, String.format("Interactive %1s show failed ", key) + e.getMessage()));
        }
    }

    public WebFragment openInteractiveFragment(String key) {
        ApiClient.sendEvent(key, ApiClient.buildEvent("showInteractiveInFragment", null, null));
        return openFragment(key, 0);
    }

    public void openOfferWall(String key) {
        try {
            AtomicBoolean offerWallFlag = (AtomicBoolean) offerWallFlags.get(key);
            if (offerWallFlag != null && offerWallFlag.get()) {
                return;
            }
            ApiClient.sendEvent(key, ApiClient.buildEvent("openOfferWall", null, null));
            openPlacement(key, 1);
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
            // Same pattern as openInteractive, with code 402 for offer walls.
            AdListenerDispatcher.reportOfferWallOpenFailed(key,
                    new com.brirorel.sdk.utils.Error(402, String.format("OfferWall %1s show failed ", key) + e.getMessage()));
        }
    }

    public WebFragment openOfferWallFragment(String key) {
        ApiClient.sendEvent(key, ApiClient.buildEvent("showOfferWallInFragment", null, null));
        return openFragment(key, 1);
    }

    public void openGSpace(String key) {
        try {
            AtomicBoolean gspaceFlag = (AtomicBoolean) gSpaceFlags.get(key);
            if (gspaceFlag != null && gspaceFlag.get()) {
                return;
            }
            ApiClient.sendEvent(key, ApiClient.buildEvent("openGSpace", null, null));
            openPlacement(key, 2);
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
            // GSpace uses 602 here, while the code is 601 when the cap refuses the show.
            AdListenerDispatcher.reportGSpaceFailed(key,
                    new com.brirorel.sdk.utils.Error(602, String.format("GSpace %1s show failed ", key) + e.getMessage()));
        }
    }

    // Issues a GET to the placement URL and ignores the response.
    private static void preloadUrl(PlacementConfig placementConfig) {
        try {
            String url = placementConfig.getClickUrl();
            HttpURLConnection conn = null;
            try {
                conn = ApiClient.openConnection(url);
                conn.setRequestMethod("GET");
                // Reading the response code makes the request actually go out, and the body is
                // never read.
                conn.getResponseCode();
            } finally {
                // Disconnect runs even when the request throws. The outer catch then reports the
                // failure without rethrowing.
                IoUtil.disconnectQuietly(conn);
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
        }
    }

    private WebFragment openFragment(String key, int type) {
        // When validatePlacement returns an error, this method returns null without calling any
        // listener, because the reporting below sits inside the validated branch. openPlacement
        // does report the same error.
        Error error = PlacementValidator.validatePlacement(key);
        WebFragment webFragment = null;
        if (error == null) {
            PlacementConfig placementConfig = SpinEnvironment.Singleton.adConfig.getPlacements().get(key);
            if (placementConfig == null) {
                // Code 112 means there is no config for the key, and 111 means the config's type
                // differs from the one asked for.
                error = new Error(112, String.format("Get Placement %1s Empty", key));
            } else if (placementConfig.getType() != type) {
                error = new Error(111, String.format("This placement %1s is missing match the specified type", key));
            } else {
                // The preload is posted before the cap check, so the GET goes out even when the
                // show is then refused.
                postPreload(placementConfig);
                // A false result from isShowCapped lets the show proceed and records it. A true result
                // refuses it with 301, 401 or 601 by type.
                if (!CapController.isShowCapped(placementConfig)) {
                    CapController.recordShow(placementConfig);
                    webFragment = WebFragment.newInstance(key);
                } else {
                    if (type == 0) {
                        error = new Error(301, String.format("Interactive %1s show failed ", key));
                    } else if (type == 1) {
                        error = new Error(401, String.format("OfferWall %1s show failed ", key));
                    } else if (type == 2) {
                        error = new Error(601, String.format("GSpace %1s show failed ", key));
                    }
                }
            }
            if (error != null) {
                if (type == 0) {
                    AdListenerDispatcher.reportInteractiveOpenFailed(key, error);
                } else if (type == 1) {
                    AdListenerDispatcher.reportOfferWallOpenFailed(key, error);
                } else if (type == 2) {
                    AdListenerDispatcher.reportGSpaceFailed(key, error);
                }
            }
            if (webFragment != null) {
                // Tracking is sent only once a fragment was created, not for refused or failed
                // opens.
                NetworkState.getInstance().track(key).send();
            }
        }
        // Null on every failure, so a caller has to check it before adding the fragment.
        return webFragment;
    }

    private void postPreload(PlacementConfig placementConfig) {
        // Hands the GET to SpinEnvironment's executor instead of running it in the caller.
        SpinEnvironment.Singleton.getExecutor().execute(() -> preloadUrl(placementConfig));
    }

    /**
     * Activity counterpart of openFragment, with the same checks and codes. A passing show opens
     * the web activity through IntentUtil, and nothing is returned.
     */
    private void openPlacement(String key, int type) {
        Error error = PlacementValidator.validatePlacement(key);
        if (error == null) {
            PlacementConfig placementConfig = SpinEnvironment.Singleton.adConfig.getPlacements().get(key);
            if (placementConfig == null) {
                error = new Error(112, String.format("Get Placement %1s Empty", key));
            } else if (placementConfig.getType() != type) {
                error = new Error(111, String.format("This placement %1s is missing match the specified type", key));
            } else {
                postPreload(placementConfig);
                if (!CapController.isShowCapped(placementConfig)) {
                    CapController.recordShow(placementConfig);
                    IntentUtil.openWebActivity(placementConfig);
                } else {
                    if (type == 0) {
                        error = new Error(301, String.format("Interactive %1s show failed ", key));
                    } else if (type == 1) {
                        error = new Error(401, String.format("OfferWall %1s show failed ", key));
                    } else if (type == 2) {
                        error = new Error(601, String.format("GSpace %1s show failed ", key));
                    }
                }
            }
        }
        // This block sits outside the validation branch, so validation errors also reach the
        // listener. A type other than 0, 1 or 2 would get no callback, but only those three are
        // passed in.
        if (error != null) {
            if (type == 0) {
                AdListenerDispatcher.reportInteractiveOpenFailed(key, error);
            } else if (type == 1) {
                AdListenerDispatcher.reportOfferWallOpenFailed(key, error);
            } else if (type == 2) {
                AdListenerDispatcher.reportGSpaceFailed(key, error);
            }
        }
    }

    public void setGSpaceFlag(String key, boolean flag) {
        AtomicBoolean atomicBoolean = (AtomicBoolean) gSpaceFlags.get(key);
        // The first call for a key creates the entry even when flag is false. For example,
        // setGSpaceFlag("k", true) makes openGSpace("k") a no-op until setGSpaceFlag("k", false)
        // is called.
        if (atomicBoolean == null) {
            atomicBoolean = new AtomicBoolean(false);
        }
        atomicBoolean.set(flag);
        gSpaceFlags.put(key, atomicBoolean);
    }

    public void loadBanner(String key) {
        BannerAd.loadBanner(key);
    }

    public void setOfferWallFlag(String key, boolean flag) {
        AtomicBoolean atomicBoolean = (AtomicBoolean) offerWallFlags.get(key);
        if (atomicBoolean == null) {
            atomicBoolean = new AtomicBoolean(false);
        }
        atomicBoolean.set(flag);
        offerWallFlags.put(key, atomicBoolean);
    }

    public void setInteractiveFlag(String key, boolean flag) {
        AtomicBoolean atomicBoolean = (AtomicBoolean) interactiveFlags.get(key);
        if (atomicBoolean == null) {
            atomicBoolean = new AtomicBoolean(false);
        }
        atomicBoolean.set(flag);
        interactiveFlags.put(key, atomicBoolean);
    }

    /**
     * Readiness is the placement's cached flag: set once its resources are loaded, cleared when a
     * show uses them up.
     */
    public void setInteractiveReady(String key, boolean ready) {
        setReady(key, ready);
    }

    public void setOfferWallReady(String key, boolean ready) {
        setReady(key, ready);
    }

    public void setGSpaceReady(String key, boolean ready) {
        setReady(key, ready);
    }

    /**
     * All three ready setters land here, and the placement's type is not checked, so
     * setOfferWallReady on an interactive key still changes it. A null adConfig or an unknown key
     * is a silent no-op.
     */
    private void setReady(String key, boolean ready) {
        AdConfigBuilder adConfig = SpinEnvironment.Singleton.adConfig;
        PlacementConfig config = adConfig == null ? null : adConfig.getPlacements().get(key);
        if (config != null) {
            config.setCached(ready);
        }
    }

    public boolean isReady(String key) {
        // Answers from BannerAd, not from the cached flag that setReady writes.
        return BannerAd.isReady(key);
    }

    public View showBanner(String placementKey) {
        return BannerAd.showBanner(placementKey);
    }

}
