/*
 * Loads and shows banner placements, reporting each outcome through AdListenerDispatcher rather
 * than by throwing. loadBanner validates a placement, stops early if it is already cached, applies
 * the show and load caps, then runs finishLoad on the environment executor. finishLoad marks the
 * placement cached only when the template file and every task file exist. showBanner requires that
 * cached flag, clears it, and returns the web view of a per-placement WebController that
 * getController creates on first use. The cached flag on PlacementConfig is the only link between
 * a load and the show that follows it.
 */
package com.brirorel.sdk.code;

import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;


public class BannerAd {

    /**
     * Keyed by placement id and filled only by showBanner, which always stores false, so only
     * whether a key is present matters: it marks a placement that has been shown at least once.
     */
    private static final Map loadedFlags = new HashMap<String,Boolean>();
    /**
     * Created on the first getController call and holds one WebController per placement id, reused
     * for every later show of that placement.
     */
    private static Map<String,WebController> controllers = null;

    /**
     * Runs on the executor task submitted by loadBanner. If checkResponse throws, the file checks
     * are skipped and the catch reports error 204.
     */
    private static void finishLoad(String placementId, PlacementConfig payload) {
        try
        {
            JsonHelper.checkResponse(placementId, ApiClient.fetchPlacement(placementId));

            File file = BundleUtils.getBundleFile(payload.getTemplateUrl());
            // Both the template file and the task files must exist. For example, with the template
            // present but one task file absent, the load fails with 203 and cached stays false.
            if (file.exists() && filesReady(payload)) {
                payload.setCached(true);
                CapController.recordLoad(placementId);
                AdListenerDispatcher.reportBannerReady(placementId);
            }
            else
            {
                AdListenerDispatcher.reportBannerLoadFailed(placementId,new com.brirorel.sdk.utils.Error(203,String.format("Banner %1s load no fill ", placementId)));
            }
        }
        catch(Exception e)
        {
            ErrorLogger.getInstance().report(e);
            AdListenerDispatcher.reportBannerLoadFailed(placementId,new com.brirorel.sdk.utils.Error(204,String.format("Banner %1s load no fill ", placementId)+ e.getMessage()));
        }
    }

    /**
     * Returns false when the task list is null or empty. Empty entries are skipped, so a list made
     * only of empty strings returns true. With tasks ["a", "", "b"], where a exists and b does
     * not, the result is false.
     */
    private static boolean filesReady(PlacementConfig payload) {
        boolean allFilesLoaded = true;

        if (payload.getTasks() != null && !payload.getTasks().isEmpty()) {
            for (String uri : (LinkedList<String>) payload.getTasks()) {
                if (TextUtils.isEmpty(uri)) {
                    continue;
                }
                File file = BundleUtils.getBundleFile(uri);
                if (!file.exists()) {
                    allFilesLoaded = false;
                }
            }
        }
        else
        {
            return false;
        }

        return allFilesLoaded;
    }

    /**
     * Returns true only when validation passes, the placement has a config, and that config is
     * cached. Any exception is reported and the result is false.
     */
    static boolean isReady(String placementId) {
        try {
            com.brirorel.sdk.utils.Error error = PlacementValidator.validatePlacement(placementId);
            if(error == null){
                PlacementConfig config = SpinEnvironment.Singleton.adConfig.getPlacements().get(placementId);
                if(config!=null){
                    return config.isCached();
                }
            }
        }catch (Exception e){
            ErrorLogger.getInstance().report(e);
        }

        return false;
    }

    /**
     * The loadBanner event is sent before validation, so invalid ids are tracked too. After
     * validation the checks run in order: missing config (112), already cached (ready at once),
     * show cap (201), load cap (202), and only then the async load.
     */
    static void loadBanner(String placementId) {
        //check params
        try {
            ApiClient.sendEvent(placementId,ApiClient.buildEvent("loadBanner",null,null));
            com.brirorel.sdk.utils.Error error = PlacementValidator.validatePlacement(placementId);
            if(error == null){
                SpinEnvironment environment = SpinEnvironment.Singleton;
                PlacementConfig payload = environment.adConfig.getPlacements().get(placementId);

                if (payload == null) {
                    AdListenerDispatcher.reportBannerLoadFailed(placementId,new com.brirorel.sdk.utils.Error(112, String.format("Get Placement %1s Empty",placementId)));
                    return;
                }

                // An already cached placement is reported ready again without rechecking caps or
                // files.
                if (payload.isCached()) {
                    AdListenerDispatcher.reportBannerReady(placementId);
                    return;
                }
                //cap checks
                if(CapController.isShowCapped(payload)){
                    AdListenerDispatcher.reportBannerLoadFailed(placementId,new com.brirorel.sdk.utils.Error(201,String.format("Banner %1s load no fill ", placementId)));
                    return;
                }
                if(CapController.isLoadCapped(payload)){
                    AdListenerDispatcher.reportBannerLoadFailed(placementId,new com.brirorel.sdk.utils.Error(202,String.format("Banner %1s load no fill ", placementId)));
                    return;
                }

                // The placement id and payload are captured by the task, so the results of
                // finishLoad are reported from that task and not from this call.
                environment.getExecutor().execute(() -> BannerAd.finishLoad(placementId, payload));
            }else{
                AdListenerDispatcher.reportBannerLoadFailed(placementId,error);
            }
        }catch(Exception e){
            ErrorLogger.getInstance().report(e);
            AdListenerDispatcher.reportBannerLoadFailed(placementId,new com.brirorel.sdk.utils.Error(204,String.format("Banner %1s load no fill ", placementId)+e.getMessage()));
        }
    }

    /**
     * Returns null after reporting a show failure for any rejected or failing case. Only a cached
     * placement yields a view.
     */
    static View showBanner(String placementId) {
        //check params
        try {
            ApiClient.sendEvent(placementId,ApiClient.buildEvent("showBanner",null,null));
            com.brirorel.sdk.utils.Error error = PlacementValidator.validatePlacement(placementId);
            if(error == null){
                SpinEnvironment environment = SpinEnvironment.Singleton;
                PlacementConfig payload = environment.adConfig.getPlacements().get(placementId);

                if (payload == null) {
                    AdListenerDispatcher.reportBannerShowFailed(placementId,new com.brirorel.sdk.utils.Error(112, String.format("Get Placement %1s Empty",placementId)));
                    return null;
                }

                if (!payload.isCached()) {
                    AdListenerDispatcher.reportBannerShowFailed(placementId,new com.brirorel.sdk.utils.Error(205,String.format("Banner %1s show failed ", placementId)+" not Ready."));
                    return null;
                }

                Boolean temp = (Boolean) loadedFlags.get(placementId);
                // On the first show of a placement whose retry count is 2, PlacementLoader is
                // asked to load it. Later shows skip this because the flag entry now exists.
                if(temp==null && payload.getRetryCount() == 2){
                    PlacementLoader.getInstance().load(placementId, false);
                }

                loadedFlags.put(placementId, false);

                WebController controller = BannerAd.getController(placementId);
                // Loading is posted to the main thread, so the returned view may not have its
                // content yet.
                controller.loadPlacementAsync(placementId, false);

                // Showing consumes the cached state: a second showBanner without a new successful
                // load fails with 205, and isReady returns false.
                payload.setCached(false);

                return controller.getWebView();
            }else{
                AdListenerDispatcher.reportBannerShowFailed(placementId,error);
            }
        }catch(Exception e){
            ErrorLogger.getInstance().report(e);
            AdListenerDispatcher.reportBannerShowFailed(placementId,new com.brirorel.sdk.utils.Error(206,String.format("Banner %1s show failed ", placementId) + e.getMessage()));
        }
        return null;
    }

    /**
     * Lazily builds the controller for a placement from the environment's application context.
     * Repeated calls with the same id return the same instance.
     */
    public static WebController getController(String placementId) {
        if (controllers == null) {
            controllers = new HashMap<>();
        }

        if (!controllers.containsKey(placementId)) {
            WebController controller = new WebController(SpinEnvironment.Singleton.getApplication(), placementId);
            controllers.put(placementId, controller);
        }

        return controllers.get(placementId);
    }


}
