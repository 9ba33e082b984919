package com.brirorel.sdk.model;

import org.json.JSONObject;

/**
 * The user's rewards as the server reports them to queryRewards.
 */
public class SpinReward {

    private final String userId;
    private final int amount;

    public SpinReward(JSONObject data) {
        userId = data.optString("uid");
        amount = data.optInt("amount");
    }

    public String getUserId() {
        return userId;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "SpinReward{userId='" + userId + "', amount=" + amount + "}";
    }
}
