package com.brirorel.sdk.code;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to the page: delivered as sdk.onMessage({type, data}).
 */
public class JsEvent {

    private final String type;
    private final JSONObject data;

    public JsEvent(String type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

    String toScript() {
        JSONObject message = new JSONObject();
        try {
            message.put("type", type);
            message.put("data", data);
        } catch (JSONException e) {
            ErrorLogger.getInstance().report(e);
        }
        return "sdk.onMessage(" + message + ")";
    }
}
