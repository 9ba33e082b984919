package com.brirorel.sdk.code;

/**
 * The device's connected state, placement readiness, and the show events sent for placements in the
 * app's own screens.
 */
public class NetworkState {

    private static final NetworkState instance = new NetworkState();

    private volatile boolean connected = true;

    public static NetworkState getInstance() {
        return instance;
    }

    /**
     * True once the placement's resources are loaded, until a show uses them up.
     */
    public boolean isReady(String placementId) {
        return BannerAd.isReady(placementId);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Keeps the state and tells every live web controller, each of which reacts to a reconnect.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        for (Object listener : DownloadTasks.getListeners().toArray()) {
            if (listener instanceof WebController) {
                try {
                    ((WebController) listener).onConnectivityChanged(connected);
                } catch (Exception e) {
                    ErrorLogger.getInstance().report(e);
                }
            }
        }
    }

    public Tracker track(String placementId) {
        return new Tracker(placementId);
    }

    public static class Tracker {
        private final String placementId;

        Tracker(String placementId) {
            this.placementId = placementId;
        }

        /**
         * Sends the placement's show event.
         */
        public void send() {
            ApiClient.sendEvent(placementId, ApiClient.buildEvent("onFragmentShow", null, null));
        }
    }
}
