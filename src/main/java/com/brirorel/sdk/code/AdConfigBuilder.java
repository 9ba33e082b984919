/*
 * Collects the init config through setters that each return the same object, so calls can be
 * chained. Only the placements, the event address and the custom URL can be read back directly.
 * The session settings leave only through build(), which turns them into the JSON that the page
 * reads.
 */
package com.brirorel.sdk.code;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;

/**
 * The init config as JsonHelper.parseInitConfig reads it: placements by id, the server's addresses
 * and the web session's settings.
 */
public class AdConfigBuilder {

    /**
     * A field that is never set stays 0 or null, and build() writes it out in that state.
     */
    private int duration;
    private int refreshInterval;
    private String loadUrl;
    private String additionalUrl;
    private String customUrl;
    /**
     * Placements keyed by placement id. The map may be null, and getOfferWallPlacement treats null
     * as having no placements.
     */
    private Map<String, PlacementConfig> placements;
    private Set<String> events;
    private String imageUrl;
    private JSONObject mowConfig;

    public AdConfigBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public AdConfigBuilder setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
        return this;
    }

    public AdConfigBuilder setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
        return this;
    }

    public AdConfigBuilder setAdditionalUrl(String additionalUrl) {
        this.additionalUrl = additionalUrl;
        return this;
    }

    public AdConfigBuilder setCustomUrl(String customUrl) {
        this.customUrl = customUrl;
        return this;
    }

    public AdConfigBuilder setPlacements(Map<String, PlacementConfig> placements) {
        // The map is stored as passed, so later changes made through the caller's reference are
        // visible here.
        this.placements = placements;
        return this;
    }

    public AdConfigBuilder setEvents(Set<String> events) {
        this.events = events;
        return this;
    }

    public AdConfigBuilder setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public AdConfigBuilder setMowConfig(JSONObject mowConfig) {
        this.mowConfig = mowConfig;
        return this;
    }

    public Map<String, PlacementConfig> getPlacements() {
        return placements;
    }

    /**
     * The address events are sent to (the config's "lad").
     */
    public String getLoadUrl() {
        return loadUrl;
    }

    /**
     * The page the background web session loads (the config's "cud").
     */
    public String getCustomUrl() {
        return customUrl;
    }

    /**
     * The first placement of type 1 (offer wall), or null.
     */
    public PlacementConfig getOfferWallPlacement() {
        if (placements != null) {
            // The search follows the map's own iteration order, so when several placements have
            // type 1, the map implementation decides which one is returned.
            for (PlacementConfig config : placements.values()) {
                if (config.getType() == 1) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * The web session's configuration as the page reads it.
     */
    public JSONObject build() {
        JSONObject result = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a missing mow config, image,
            // additional URL or custom URL is absent rather than null. d and ri are always
            // present, as 0 when never set.
            result.put("mow", mowConfig);
            result.put("d", duration);
            result.put("ri", refreshInterval);
            result.put("img", imageUrl);
            result.put("al", additionalUrl);
            result.put("cud", customUrl);
        } catch (JSONException e) {
            // If a put fails, the error is reported and the partly filled object is still
            // returned.
            ErrorLogger.getInstance().report(e);
        }
        return result;
    }
}
