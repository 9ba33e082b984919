/*
 * Mutable settings for one ad placement, looked up by key and read when the placement is opened.
 * No setter checks its argument, so negative counts, zero delays or null strings are stored as
 * given.
 */
package com.brirorel.sdk.code;

import java.util.LinkedList;

/**
 * Builder-style config: each setter returns this so calls can chain. type is matched against 0, 1
 * and 2 by PlacementInfo. clickUrl is used as the URL for the preload GET. cached starts false,
 * other numbers start at 0, and strings and tasks start null until set.
 */
public class PlacementConfig {

    private String placementName;
    private String link;
    private String callbackTag;
    private boolean enabled;
    /**
     * In the shown code this changes only through PlacementInfo's ready setters, which store it
     * here under the placement's key.
     */
    private boolean cached = false;
    private int type;
    private int priority;
    private int retryCount;
    private int delay;
    /**
     * Raw LinkedList with no element type. setTasks keeps the caller's list itself, so changes the
     * caller makes later show up through getTasks.
     */
    private LinkedList tasks;
    private int maxCount;
    private int capWindowHours;
    /**
     * Target of the background GET that PlacementInfo issues before every open that passes the
     * type check, whether or not the show is then capped.
     */
    private String clickUrl;
    private String templateUrl;

    public PlacementConfig setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public PlacementConfig setTasks(LinkedList tasks) {
        this.tasks = tasks;
        return this;
    }

    public PlacementConfig setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
        return this;
    }

    public PlacementConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public PlacementConfig setCapWindowHours(int capWindowHours) {
        this.capWindowHours = capWindowHours;
        return this;
    }

    public PlacementConfig setLink(String link) {
        this.link = link;
        return this;
    }

    public String getLink() {
        return link;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public int getCapWindowHours() {
        return capWindowHours;
    }

    public PlacementConfig setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
        return this;
    }

    public PlacementConfig setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getCallbackTag() {
        return callbackTag;
    }

    public LinkedList getTasks() {
        return tasks;
    }

    public PlacementConfig setPlacementName(String placementName) {
        this.placementName = placementName;
        return this;
    }

    public PlacementConfig setCached(boolean cached) {
        this.cached = cached;
        return this;
    }

    public PlacementConfig setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public String getPlacementName() {
        return placementName;
    }

    public PlacementConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * The shown open paths never call this; banner readiness comes from BannerAd instead.
     */
    public boolean isCached() {
        return cached;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getDelay() {
        return delay;
    }

    public PlacementConfig setCallbackTag(String callbackTag) {
        this.callbackTag = callbackTag;
        return this;
    }

    /**
     * PlacementInfo opens only types 0, 1 and 2. A placement stored with any other value fails
     * every open with error 111, since no caller asks for a matching type.
     */
    public PlacementConfig setType(int type) {
        this.type = type;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public int getType() {
        return type;
    }
}
