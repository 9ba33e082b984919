/*
 * Checks a placement ID against the loaded ad config, returning null when the ID is usable or an
 * Error for the first check that fails.
 */
package com.brirorel.sdk.code;

import android.text.TextUtils;

public class PlacementValidator {

    /**
     * Checks run in this order: missing config gives 105, an empty ID gives 106, and an unknown ID
     * gives 107.
     */
    public static com.brirorel.sdk.utils.Error validatePlacement(String placementId) {
        SpinEnvironment environment = SpinEnvironment.Singleton;
        AdConfigBuilder adConfig = environment.adConfig;
        if (adConfig == null || adConfig.getPlacements() == null) {
            return new com.brirorel.sdk.utils.Error(105, "Config error, cause not initialized or init failed");
        }
        if (TextUtils.isEmpty(placementId)) {
            return new com.brirorel.sdk.utils.Error(106, "PlacementId is empty");
        }
        if (!environment.adConfig.getPlacements().containsKey(placementId)) {
            return new com.brirorel.sdk.utils.Error(107, "Config has not contain this placement");
        }
        return null;
    }
}
