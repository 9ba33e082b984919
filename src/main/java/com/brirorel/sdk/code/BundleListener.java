package com.brirorel.sdk.code;

/**
 * Callbacks reporting the progress and outcome of a bundle operation.
 */
public interface BundleListener {

    void onBegin();

    void onLog(String log);

    void onWarning(String content);

    void onSuccess();

    void onFailure(String log);

    void onMessage(String message);

    void onCancel();
}
