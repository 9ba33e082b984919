package com.brirorel.sdk.code;

/**
 * Calls a placement page makes through the bridge, handed on to the screen that shows it.
 */
public interface BundleListener {

    void onClose();

    void onUserInteraction(String deepLink);

    void onGrantPermission(String permission);

    void onCloseVisibleChanged();

    void onPageError(String message);

    void onForwardPermission(String permission);

    void onJsLoaded();
}
