package com.brirorel.sdk.code;

import java.util.Map;

/**
 * One HTTP answer: status code and message, body bytes and the flattened headers.
 */
public class HttpResponse {

    private final int code;
    private final String message;
    private final byte[] body;
    private final Map<String, String> headers;

    HttpResponse(int code, String message, byte[] body, Map<String, String> headers) {
        this.code = code;
        this.message = message;
        this.body = body;
        this.headers = headers;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
