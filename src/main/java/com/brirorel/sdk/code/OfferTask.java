/*
 * Builds an offer record from one JSON object, keeping its ids, currency, the nested "data" object
 * and a list of reward steps parsed from the "is" array. The static parse is the only place fields
 * are set. It delegates each array element to RewardStep.parse and returns null, never a partial
 * object, if anything throws.
 */
package com.brirorel.sdk.code;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferTask {

    private String pid;
    private int cid;
    private String appId;
    private String currency;
    /**
     * Stays null when "is" is absent or empty; otherwise holds RewardStep objects, which may be
     * none if every element fails to parse.
     */
    private List items;

    private JSONObject data;

    /**
     * Missing keys fall back to org.json defaults rather than failing, so a sparse object still
     * yields an OfferTask.
     */
    public static OfferTask parse(JSONObject json) {
        try {
            String pid = json.optString("pid");
            OfferTask offerTask = new OfferTask();
            offerTask.pid = pid;

            String tid = json.optString("tid");
            offerTask.currency = json.optString("cur");
            offerTask.cid = json.optInt("cid");
            offerTask.appId = json.optString("appId");
            String iconUrl = json.optString("icon");
            String title = json.optString("title");
            String appName = json.optString("name");
            String desc = json.optString("descn");
            int coinReward = json.optInt("price", -1);
            int remainCount = json.optInt("ot", -1);
            String openUrl = json.optString("link");
            JSONArray iss = json.optJSONArray("is");
            // An empty array leaves items null instead of an empty list, so callers of getItems
            // must handle null.
            if (iss != null && iss.length() > 0) {
                List<RewardStep> list = new ArrayList<>();
                int len = iss.length();
                for (int i = 0; i < len; i++) {
                    // optJSONObject gives null for a non-object element and RewardStep.parse
                    // returns null for it, so such elements are skipped; for example,
                    // is=[{"step":1,"min":5}, 3] yields one step.
                    RewardStep step = RewardStep.parse(iss.optJSONObject(i));
                    if (step != null) {
                        list.add(step);
                    }
                }
                offerTask.items = list;
            }
            // Null when "data" is absent or not an object.
            offerTask.data = json.optJSONObject("data");
            return offerTask;
        } catch (Exception e) {
            return null;
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getCurrency() {
        return currency;
    }

    public List getItems() {
        return items;
    }

    public int getCid() {
        return cid;
    }

    public String getPid() {
        return pid;
    }

    public JSONObject getData() {
        return data;
    }

    public static class RewardStep {

        private int step;
        private int min;

        public int getMin() {
            return min;
        }

        public int getStep() {
            return step;
        }

        /**
         * Returns null for null input; a missing step or min becomes -1, so {"step":2} gives step
         * 2 and min -1.
         */
        public static RewardStep parse(JSONObject json) {
            if (json == null) {
                return null;
            }
            try {
                RewardStep rewardStep = new RewardStep();
                rewardStep.step = json.optInt("step", -1);
                rewardStep.min = json.optInt("min", -1);
                json.optInt("price", -1);
                json.optInt("status", -1);
                json.optInt("rs", -1);
                return rewardStep;
            } catch (Throwable throwable) {

            }
            return null;
        }

    }
}
